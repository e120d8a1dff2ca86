/*
 * Wraps the server's contact endpoints as static methods on the shared QeWebApiClient for
 * SERVER_BASE_URL. The listing and detail reads parse the response into QeServerContacts or
 * QeContact. Authorize and re-authorize use PUT, add uses POST and delete uses DELETE. Every error
 * response is logged through logLoadServerError and reported with only its HTTP status message,
 * with no 400 decoding. Contact ids are placed into the path or query string as given.
 */
package cz.velvizo.whatsnew.controler;

import android.util.Log;

import cz.velvizo.webapi.QeWebApiClient;
import cz.velvizo.webapi.Request.QeRequestMethod;
import cz.velvizo.webapi.Request.QeRequestResponseListener;
import cz.velvizo.whatsnew.QeCommonConsts;
import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.controler.webapi.QeWhatsnewUrls;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeServerContacts;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide handling contacts with server
 */
public class QeContactController extends QeBaseController {

    /**
     * Get server contacts details
     *
     * @param aEventListener Contacts details listener
     */
    public static void getContacts(final IQeRemoteActionListener<QeServerContacts, String> aEventListener) {
        // The format string has no placeholders, so the path is exactly "api/Contacts".
        QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest(String.format("api/Contacts"), QeRequestMethod.GET,
                        null, QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                try {
                                    // The response must be a JSON array. A parse failure gives the
                                    // localized generic receive-data error rather than an empty
                                    // list.
                                    QeServerContacts contacts = QeServerContacts.readJSON(new JSONArray(response));
                                    aEventListener.onSuccess(contacts);
                                } catch (JSONException e) {
                                    aEventListener.onError(QeApplication.getAppContext().getResources().getString(R.string.receive_data_error));
                                }
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                logLoadServerError("Load contacts", code, message, body);
                                aEventListener.onError(message);
                            }
                        }).execute();
    }

    /**
     * Get server contact details
     *
     * @param aContactId     Contact identification
     * @param aEventListener Contact details listener
     */
    public static void getContact(String aContactId, final IQeRemoteActionListener<QeContact, String> aEventListener) {
        QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest(String.format("api/Contacts/%s", aContactId), QeRequestMethod.GET,
                        null, QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                try {
                                    // The single contact must arrive as a JSON object. readJSON
                                    // failures share the generic error path.
                                    QeContact contact = QeContact.readJSON(new JSONObject(response));
                                    aEventListener.onSuccess(contact);
                                } catch (JSONException e) {
                                    aEventListener.onError(QeApplication.getAppContext().getResources().getString(R.string.receive_data_error));
                                }
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                // The contact id is appended to the log label so the failing id
                                // can be identified.
                                logLoadServerError("Load contact: " + aContactId, code, message, body);
                                aEventListener.onError(message);
                            }
                        }).execute();
    }

    /**
     * Authorize contact
     *
     * @param contactId      Contact identification
     * @param aEventListener Authorize contact callback listener
     */
    public static void authorizeContact(String contactId, final IQeRemoteActionListener<String, String> aEventListener) {
        QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest(String.format("api/Contacts/Authorize?aContactId=%s", contactId), QeRequestMethod.PUT,
                        null, QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                // Success reports the HTTP status message, not the response body.
                                // This differs from deleteContact, which returns the body.
                                aEventListener.onSuccess(message);
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                logLoadServerError("Authorization contact", code, message, body);
                                aEventListener.onError(message);
                            }
                        }).execute();
    }

    /**
     * Re Authorize contact
     *
     * @param contactId      Contact identification
     * @param aEventListener Authorize contact callback listener
     */
    public static void reAuthorizeContact(String contactId, final IQeRemoteActionListener<String, String> aEventListener) {

        // Writes to the Android log under the tag "API" when the call starts. The response and
        // error handlers below log to the same tag.
        Log.i("API", "Reauthorize");
        QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest(String.format("api/Contacts/ReAuthorize?aContactId=%s", contactId), QeRequestMethod.PUT,
                        null, QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                // Logs the response body, status message and status code before
                                // notifying the listener.
                                Log.i("API", QeWhatsnewUrls.SERVER_BASE_URL + "api/Notification/WhatsNewAnswer?aContactId=%s&aMessage=%s&aFile1=%s&aFile2=%s" + " Request done: " + response + " - " + message + " - " + statusCode );
                                // As in authorizeContact, the listener receives the status message
                                // rather than the body.
                                aEventListener.onSuccess(message);
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                Log.i("API", QeWhatsnewUrls.SERVER_BASE_URL + "api/Notification/WhatsNewAnswer?aContactId=%s&aMessage=%s&aFile1=%s&aFile2=%s" + " Request done: " + body + " - " + message + " - " + code );
                                logLoadServerError("Re-Authorization contact", code, message, body);
                                aEventListener.onError(message);
                            }
                        }).execute();
    }

    public static void addContact(String contactId, final IQeRemoteActionListener<QeContact, String> eventListener) {
        QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest(String.format("api/Contacts/%s", contactId), QeRequestMethod.POST,
                        null, QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                try {
                                    QeContact result = QeContact.readJSON(new JSONObject(response));
                                    eventListener.onSuccess(result);
                                } catch (JSONException e) {
                                    // The parse failure message here is fixed English text, not
                                    // the localized receive_data_error string the other handlers
                                    // use.
                                    eventListener.onError("Cannot parse JSON from response");
                                }
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                logLoadServerError("Add contact", code, message, body);
                                eventListener.onError(message);
                            }
                        }).execute();
    }

    /**
     * Delete contact for current user
     *
     * @param contactId      Contact identification
     * @param aEventListener Delete contact callback listener
     */
    public static void deleteContact(String contactId, final IQeRemoteActionListener<String, String> aEventListener) {
        QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest(String.format("api/Contacts/%s", contactId), QeRequestMethod.DELETE,
                        null, QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                // Passes the raw response body to the listener, unparsed.
                                aEventListener.onSuccess(response);
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                logLoadServerError("Delete contact", code, message, body);
                                aEventListener.onError(message);
                            }
                        }).execute();
    }
}
