/*
 * Logs a user in and out against the account endpoints, and adds the stored token to requests that
 * pass through authenticateRequest. authenticateRequest is the QeSessionAuthenticator hook. It
 * reads the token from the shared QeLocalUser, which logIn fills on success, so requests
 * authenticated after a successful login carry the Authorization header and earlier ones do not.
 * logIn form-encodes the credentials, posts them, parses the JSON token and saves the user before
 * notifying the listener. logOut posts an empty body and passes back the raw reply or status
 * message. Both methods report their outcome only through the listener, after request.execute().
 */
package cz.velvizo.whatsnew.controler.webapi;

import cz.velvizo.logging.Loggly;
import cz.velvizo.webapi.QeSessionAuthenticator;
import cz.velvizo.webapi.QeWebApiClient;
import cz.velvizo.webapi.Request.QeRequest;
import cz.velvizo.webapi.Request.QeRequestMethod;
import cz.velvizo.webapi.Request.QeRequestResponseListener;
import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.model.QeAuthorizationToken;
import cz.velvizo.whatsnew.model.QeLocalUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QeAuthentication implements QeSessionAuthenticator {

    /**
     * Client that creates the login and logout requests.
     */
    private QeWebApiClient fClient;

    /**
     * Shared user state: logIn writes credentials, id and token into it, and authenticateRequest
     * reads the token back.
     */
    private QeLocalUser fLocalUser;


    public QeAuthentication(QeWebApiClient aClient, QeLocalUser aLocalUser) {
        fClient = aClient;
        fLocalUser = aLocalUser;
    }


    @Override
    public void authenticateRequest(QeRequest aRequest) {
        // set authorization header
        if (fLocalUser.getAuthorizationToken() != null) {
            // The header value is the token's getCompleteToken() string; with no token, the
            // request goes out without this header.
            aRequest.addHeader("Authorization", fLocalUser.getAuthorizationToken().getCompleteToken());
        }
    }


    /**
     * Writes a Loggly warning under the tag LoadDataFromServer, using a localized format that
     * takes the request title, HTTP code, status message and error body in that order.
     */
    private void logLoadServerError(String aRequestTitle, int aErrorCode, String aMessage, String aStringError) {
        Loggly.w("LoadDataFromServer", QeApplication.getAppContext().getResources() //
                .getString(R.string.loggly_server_error_format, aRequestTitle, aErrorCode, aMessage, aStringError));
    }


    // form-encode a value of the request body
    private static String encodeFormValue(String aValue) {
        if (aValue == null) {
            return null;
        }
        try {
            // UTF-8 form encoding escapes separators, so a password such as a&b=c is sent as
            // a%26b%3Dc and cannot split the body into extra fields.
            return URLEncoder.encode(aValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback of sending the
            // raw value is not expected to run.
            return aValue;
        }
    }


    /**
     * Sends an OAuth password grant. On success the token, login, password and user id are stored
     * in fLocalUser and saved before onSuccess runs; on failure the listener gets a user-facing
     * message.
     */
    public void logIn(final String aLogin, final String aPassword,
                      final IQeRemoteActionListener<QeAuthorizationToken, String> aEventListener) {
        // Example: login user1 and password p w give the body
        // grant_type=password&username=user1&password=p+w.
        String lBody = "grant_type=password&username=" + encodeFormValue(aLogin) + "&password="
                + encodeFormValue(aPassword);
        final QeRequest<String, String, String> request = fClient.createRequest(QeWhatsnewUrls.ACCOUNT_LOGIN,
                QeRequestMethod.POST, lBody, //
                new QeRequestResponseListener<String, String>() {
                    @Override
                    public void onRequestResponse(int aCode, String aMessage, String aBody,
                                                  Map<String, List<String>> aHeaders) {
                        try {
                            // A body that is not JSON, or a token that readJSON rejects, jumps to
                            // the catch below before any fLocalUser setter runs, so a failed parse
                            // leaves the previous user state as it was.
                            QeAuthorizationToken token = QeAuthorizationToken.readJSON(new JSONObject(aBody));
                            fLocalUser.setEmail(aLogin);
                            fLocalUser.setPassword(aPassword);
                            fLocalUser.setId(token.getUserId());
                            fLocalUser.setAuthorizationToken(token);
                            Loggly.setStickyInfo("UserId", fLocalUser.getId());


                            // save local instace
                            try {
                                // A failure to persist is swallowed, so the in-memory login still
                                // counts and onSuccess is still called.
                                QeLocalUser.saveInstance();
                            } catch (Exception e) { }
                            // notify about successful login
                            aEventListener.onSuccess(token);
                        } catch (JSONException | ParseException e) {
                            // Parse failures are reported with the localized invalid-token
                            // message, not the parser's own text.
                            aEventListener.onError(QeApplication.getAppContext().getResources().getString(R.string.authentication_token_invalid));
                        }
                    }


                    @Override
                    public void onErrorResponse(int aCode, String aMessage, String aBody) {
                        try {
                            // A 400 reply is read as JSON and its error_description is passed on
                            // as is. If that body is not JSON or lacks the key, the catch sends
                            // the generic login-failed message instead.
                            if (aCode == 400) {
                                JSONObject json = new JSONObject(aBody);
                                aEventListener.onError(json.getString("error_description"));
                            } else {
                                // log error
                                logLoadServerError("P\u0159ihl\u00e1\u0161en\u00ed u\u017eivatele", aCode, aMessage, aBody);
                                // Any other code is logged with the request title and reported
                                // with the generic login-failed text.
                                aEventListener.onError(QeApplication.getAppContext().getResources().getString(R.string.authentication_login_failed));
                            }
                        } catch (JSONException e) {
                            aEventListener.onError(QeApplication.getAppContext().getResources().getString(R.string.authentication_login_failed));
                        }
                    }
                });

        // Execute request
        request.execute();
    }


    /**
     * Posts to the logout endpoint with no body. Success hands the raw response body to the
     * listener; failure logs the reply and hands over the HTTP status message. fLocalUser and its
     * token are left untouched here.
     */
    public void logOut(final IQeRemoteActionListener<String, String> aEventListener) {
        final QeRequest<String, String, String> request = fClient.createRequest(QeWhatsnewUrls.ACCOUNT_LOGOUT,
                QeRequestMethod.POST, null, new QeRequestResponseListener<String, String>() {
                    @Override
                    public void onRequestResponse(int aCode, String aMessage, String aBody,
                                                  Map<String, List<String>> aHeaders) {
                        aEventListener.onSuccess(aBody);
                    }


                    @Override
                    public void onErrorResponse(int aCode, String aMessage, String aBody) {
                        // log error
                        logLoadServerError("Odhl\u00e1\u0161en\u00ed u\u017eivatele", aCode, aMessage, aBody);

                        aEventListener.onError(aMessage);
                    }
                });

        // Execute request
        request.execute();
    }
}
