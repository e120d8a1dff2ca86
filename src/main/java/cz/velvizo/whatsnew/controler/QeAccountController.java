/*
 * Wraps the server's account endpoints as static methods. Each method may build a JSON body, then
 * creates a request on the shared QeWebApiClient for SERVER_BASE_URL and reports the outcome
 * through an IQeRemoteActionListener. Methods that send data follow one error policy: a 400
 * response is decoded by processBadRequestModel into newline-separated validation messages, and
 * any other failure is logged through logLoadServerError and reported with the HTTP status
 * message. getUser and getUsers parse the response into model objects instead. No state is kept
 * between calls, so the methods can be called in any order.
 */
package cz.velvizo.whatsnew.controler;

import cz.velvizo.webapi.QeContentType;
import cz.velvizo.webapi.QeWebApiClient;
import cz.velvizo.webapi.Request.QeRequest;
import cz.velvizo.webapi.Request.QeRequestMethod;
import cz.velvizo.webapi.Request.QeRequestResponseListener;
import cz.velvizo.whatsnew.QeCommonConsts;
import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.controler.webapi.QeWhatsnewUrls;
import cz.velvizo.whatsnew.model.QeServerUserInfos;
import cz.velvizo.whatsnew.model.QeUserInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide account handling part of API
 */
public class QeAccountController extends QeBaseController {

    /**
     * Process JSON with problem details
     * @param aResponse Server response
     * @return Processed error message
     */
    private static String processBadRequestModel(String aResponse) throws JSONException {
        // The body must be a JSON object with a "ModelState" object inside it. If either is
        // missing, the JSONException reaches the calling listener code, which then reports the
        // generic receive_data_error text.
        JSONObject content = new JSONObject(aResponse);
        JSONObject modelState = content.getJSONObject("ModelState");
        StringBuilder contentBuilder = new StringBuilder();
        // Produces one line per field key, using only that field's first message. For example,
        // {"ModelState":{"a":["Too short","Other"],"b":["Taken"]}} yields "Too short\n" and
        // "Taken\n", concatenated in whatever key order names() returns.
        for (int i = 0; i < modelState.names().length(); i++) {
            JSONArray problems = modelState.getJSONArray(modelState.names().getString(i));
            // getString(0) throws JSONException when a field's array is empty or its first entry
            // cannot be read as a string, so one malformed field turns the whole result into the
            // generic error.
            contentBuilder.append(problems.getString(0));
            contentBuilder.append("\n");
        }

        // Every line, including the last, ends with "\n", so the text handed to the listener
        // always ends with a newline unless it is empty.
        return contentBuilder.toString();
    }

    /**
     * Register user to server
     *
     * @param name            User name
     * @param password        User password
     * @param confirmPassword Confirmation password
     * @param email           User email
     */
    public static void registerUser(String name, String password, String confirmPassword, String email, final IQeRemoteActionListener<String, String> aEventListener) {
        // The request body is a JSON object with the keys Name, Password, ConfirmPassword and
        // Email. The two passwords are sent as given and are not compared on the client, so the
        // server decides whether they match.
        JSONObject user = new JSONObject();
        String params;
        try {
            user.put("Name", name);
            user.put("Password", password);
            user.put("ConfirmPassword", confirmPassword);
            user.put("Email", email);
            params = user.toString();
        } catch (JSONException e) {
            // If building the JSON fails, the listener gets a null message and the method returns
            // before any request is created, so listeners must handle a null error text.
            aEventListener.onError(null);
            return;
        }

        // The timeout argument is _DefaultRequestTimeout, ten minutes if the unit is milliseconds. Every request
        // in these controllers uses this same value.
        QeRequest request = QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest("api/Account/Register", QeRequestMethod.POST,
                        params, QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                // Success passes the raw response body string through unparsed, so
                                // the caller must interpret it.
                                aEventListener.onSuccess(response);
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                // A 400 response carries per-field validation problems, which are
                                // turned into readable lines rather than shown as the bare status
                                // message.
                                if (code == 400) {
                                    try {
                                        aEventListener.onError(processBadRequestModel(body));
                                    } catch (JSONException e) {
                                        // Used when the 400 body is not the expected ModelState
                                        // shape. The user sees the localized generic receive-data
                                        // message instead.
                                        aEventListener.onError(QeApplication.getAppContext().getResources().getString(R.string.receive_data_error));
                                    }
                                } else {
                                    // For every status other than 400 only the status message
                                    // reaches the listener. The body is kept just for the log
                                    // entry written on the next line.
                                    aEventListener.onError(message);
                                    logLoadServerError("Registration user", code, message, body);
                                }
                            }
                        });

        // The content type must be set before execute, because execute sends the request as it
        // stands at that moment.
        request.setContentType(QeContentType.APPLICATION_JSON);
        request.execute();
    }

    /**
     * Set password for current user
     *
     * @param newPassword     New password
     * @param confirmPassword Confirmation password
     */
    public static void setPassword(String newPassword, String confirmPassword, final IQeRemoteActionListener<String, String> aEventListener) {
        // Only the new password and its confirmation are sent. Unlike changePassword, no old
        // password is included, so the server identifies the account from the request's session
        // alone.
        JSONObject user = new JSONObject();
        String params;
        try {
            user.put("NewPassword", newPassword);
            user.put("ConfirmPassword", confirmPassword);
            params = user.toString();
        } catch (JSONException e) {
            // Same early exit as registerUser: the listener gets a null message and no request is
            // sent.
            aEventListener.onError(null);
            return;
        }

        QeRequest request = QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest("api/Account/SetPassword", QeRequestMethod.POST,
                        params, QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                aEventListener.onSuccess(response);
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                if (code == 400) {
                                    try {
                                        aEventListener.onError(processBadRequestModel(body));
                                    } catch (JSONException e) {
                                        aEventListener.onError(QeApplication.getAppContext().getResources().getString(R.string.receive_data_error));
                                    }
                                } else {
                                    // Here the failure is logged before the listener runs, so the
                                    // log entry is written even if the listener throws.
                                    logLoadServerError("Set password", code, message, body);
                                    aEventListener.onError(message);
                                }
                            }
                        });

        request.setContentType(QeContentType.APPLICATION_JSON);
        request.execute();
    }

    /**
     * Change password for current user
     *
     * @param oldPassword     Old password
     * @param newPassword     New password
     * @param confirmPassword Confirmation password
     */
    public static void changePassword(String oldPassword, String newPassword, String confirmPassword, final IQeRemoteActionListener<String, String> aEventListener) {
        // Sends OldPassword together with the new pair, so the server can check the current
        // password before replacing it.
        JSONObject user = new JSONObject();
        String params;
        try {
            user.put("OldPassword", oldPassword);
            user.put("NewPassword", newPassword);
            user.put("ConfirmPassword", confirmPassword);
            params = user.toString();
        } catch (JSONException e) {
            aEventListener.onError(null);
            return;
        }

        QeRequest request = QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest("api/Account/ChangePassword", QeRequestMethod.POST,
                        params, QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                aEventListener.onSuccess(response);
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                if (code == 400) {
                                    try {
                                        aEventListener.onError(processBadRequestModel(body));
                                    } catch (JSONException e) {
                                        aEventListener.onError(QeApplication.getAppContext().getResources().getString(R.string.receive_data_error));
                                    }
                                } else {
                                    logLoadServerError("Change password", code, message, body);
                                    // Only the HTTP status message is passed on. The response body
                                    // appears in the log and nowhere else.
                                    aEventListener.onError(message);
                                }
                            }
                        });

        request.setContentType(QeContentType.APPLICATION_JSON);
        request.execute();
    }

    /**
     * Change name
     *
     * @param name User name
     */
    public static void changeName(String name, final IQeRemoteActionListener<String, String> aEventListener) {
        // The body carries a single Name key.
        JSONObject user = new JSONObject();
        String params;
        try {
            user.put("Name", name);
            params = user.toString();
        } catch (JSONException e) {
            aEventListener.onError(null);
            return;
        }

        QeRequest request = QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest("api/Account/ChangeName", QeRequestMethod.POST,
                        params, QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                aEventListener.onSuccess(response);
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                if (code == 400) {
                                    try {
                                        aEventListener.onError(processBadRequestModel(body));
                                    } catch (JSONException e) {
                                        aEventListener.onError(QeApplication.getAppContext().getResources().getString(R.string.receive_data_error));
                                    }
                                } else {
                                    logLoadServerError("Change name", code, message, body);
                                    aEventListener.onError(message);
                                }
                            }
                        });

        request.setContentType(QeContentType.APPLICATION_JSON);
        request.execute();
    }

    /**
     * Change user email
     *
     * @param email    User email
     * @param password User password
     */
    public static void changeEmail(String email, String password, final IQeRemoteActionListener<String, String> aEventListener) {
        JSONObject user = new JSONObject();
        String params;
        try {
            // The email change is sent together with the account password in the same JSON object.
            user.put("Email", email);
            user.put("Password", password);
            params = user.toString();
        } catch (JSONException e) {
            aEventListener.onError(null);
            return;
        }

        QeRequest request = QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest("api/Account/ChangeEmail", QeRequestMethod.POST,
                        params, QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                aEventListener.onSuccess(response);
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                if (code == 400) {
                                    try {
                                        aEventListener.onError(processBadRequestModel(body));
                                    } catch (JSONException e) {
                                        aEventListener.onError(QeApplication.getAppContext().getResources().getString(R.string.receive_data_error));
                                    }
                                } else {
                                    logLoadServerError("Change email", code, message, body);
                                    aEventListener.onError(message);
                                }
                            }
                        });

        request.setContentType(QeContentType.APPLICATION_JSON);
        request.execute();
    }

    /**
     * Resend verification email
     */
    public static void resendVerificationEmail(final IQeRemoteActionListener<String, String> aEventListener) {
        // There are no parameters, so no JSON is built and there is no early-error path. An empty
        // string is posted as the body.
        QeRequest request = QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest("api/Account/ResendVerificationEmail", QeRequestMethod.POST,
                        "", QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                aEventListener.onSuccess(response);
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                if (code == 400) {
                                    try {
                                        aEventListener.onError(processBadRequestModel(body));
                                    } catch (JSONException e) {
                                        aEventListener.onError(QeApplication.getAppContext().getResources().getString(R.string.receive_data_error));
                                    }
                                } else {
                                    logLoadServerError("Resend verification email", code, message, body);
                                    aEventListener.onError(message);
                                }
                            }
                        });

        // The JSON content type is still declared even though the body at this point is the empty
        // string.
        request.setContentType(QeContentType.APPLICATION_JSON);
        request.execute();
    }

    /**
     * Reset a user's password
     *
     * @param aEmail User email
     */
    public static void resetPassword(String aEmail, final IQeRemoteActionListener<String, String> aEventListener) {
        // The initial null is never sent: params is either assigned by toString or the method
        // returns from the catch block.
        JSONObject user = new JSONObject();
        String params = null;
        try {
            user.put("Email", aEmail);
            params = user.toString();
        } catch (JSONException e) {
            aEventListener.onError(null);
            return;
        }

        QeRequest request = QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest("api/Account/ResetPassword", QeRequestMethod.POST,
                        params, QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                aEventListener.onSuccess(response);
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                if (code == 400) {
                                    try {
                                        aEventListener.onError(processBadRequestModel(body));
                                    } catch (JSONException e) {
                                        aEventListener.onError(QeApplication.getAppContext().getResources().getString(R.string.receive_data_error));
                                    }
                                } else {
                                    // The log label here is "ResetPassword" without a space, which
                                    // matters when searching the logs for this action.
                                    logLoadServerError("ResetPassword", code, message, body);
                                    aEventListener.onError(message);
                                }
                            }
                        });

        request.setContentType(QeContentType.APPLICATION_JSON);
        request.execute();
    }

    /**
     * Get current user
     */
    public static void getUser(final IQeRemoteActionListener<QeUserInfo, String> aEventListener) {
        // A GET with a null body and no content type. The request is created and executed in one
        // chained expression because nothing needs to be configured in between.
        QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest("api/Account", QeRequestMethod.GET,
                        null, QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                try {
                                    // The response must parse as a JSON object. Any JSONException,
                                    // whether from JSONObject or from QeUserInfo.readJSON,
                                    // produces the generic receive-data error instead of a partial
                                    // user.
                                    QeUserInfo currentUser = QeUserInfo.readJSON(new JSONObject(response));
                                    aEventListener.onSuccess(currentUser);
                                } catch (JSONException e) {
                                    aEventListener.onError(QeApplication.getAppContext().getResources().getString(R.string.receive_data_error));
                                }
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                // Read calls do not decode 400 bodies: every failure is logged and
                                // reported with only the status message.
                                logLoadServerError("Get current user", code, message, body);
                                aEventListener.onError(message);
                            }
                        }).execute();
    }

    /**
     * Searches users whose name contains aPartOfName. The value is URL-encoded into the query
     * string, so spaces, '&' or '#' stay part of the searched text.
     */
    public static void getUsers(String aPartOfName, final IQeRemoteActionListener<QeServerUserInfos, String> aEventListener) {
        QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest(String.format("api/Account/Users?aPartOfName=%s", URLEncoder.encode(aPartOfName)), QeRequestMethod.GET,
                        null, QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                try {
                                    // The response must be a JSON array, which is parsed into
                                    // QeServerUserInfos. An object or malformed text ends in the
                                    // generic error.
                                    QeServerUserInfos users = QeServerUserInfos.readJSON(new JSONArray(response));
                                    aEventListener.onSuccess(users);
                                } catch (JSONException e) {
                                    aEventListener.onError(QeApplication.getAppContext().getResources().getString(R.string.receive_data_error));
                                }
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                // The search text is included in the log label, so the log entry
                                // shows which query failed.
                                logLoadServerError("Find users with part of name: " + aPartOfName, code, message, body);
                                aEventListener.onError(message);
                            }
                        }).execute();
    }

    /**
     * Asks the server which of the given emails belong to existing accounts and reports a map from
     * email to user id. A null list would throw from the loop before any request is made.
     */
    public static void existUsers(ArrayList<String> emails, final IQeRemoteActionListener<HashMap<String, String>, String> aEventListener) {
        // Each email becomes an object of its own. For example, the emails E1 and E2 become
        // [{"Email":"E1"},{"Email":"E2"}], and an empty list sends "[]".
        JSONArray userList = new JSONArray();
        String params;
        try {
            for (String email : emails) {
                JSONObject user = new JSONObject()
                        .put("Email", email);
                userList.put(user);
            }
            params = userList.toString();
        } catch (JSONException e) {
            aEventListener.onError(null);
            return;
        }

        QeRequest request = QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL)
                .createRequest("api/Account/ExistUsers", QeRequestMethod.POST,
                        params, QeCommonConsts._DefaultRequestTimeout,
                        new QeRequestResponseListener<String, String>() {
                            @Override
                            public void onRequestResponse(int statusCode, String message, String response, Map<String, List<String>> headers) {
                                // The map is filled while parsing. If any entry fails, the partial
                                // map is discarded and only the error message reaches the
                                // listener.
                                HashMap<String, String> returnValue = new HashMap<String, String>();
                                try {
                                    JSONArray usersId = new JSONArray(response);
                                    for (int i = 0; i < usersId.length(); i++) {
                                        JSONObject userId = usersId.getJSONObject(i);
                                        // Each response entry must carry both Email and Id, or the
                                        // whole result becomes the generic error. If an email
                                        // appears twice, the later entry's Id replaces the earlier
                                        // one. Emails the server leaves out simply do not appear
                                        // in the map.
                                        returnValue.put(userId.getString("Email"), userId.getString("Id"));
                                    }
                                    aEventListener.onSuccess(returnValue);
                                } catch (JSONException e) {
                                    // Reads the same receive_data_error resource as the other
                                    // handlers, directly from the context rather than through
                                    // getResources().
                                    aEventListener.onError(QeApplication.getAppContext().getString(R.string.receive_data_error));
                                }
                            }

                            @Override
                            public void onErrorResponse(int code, String message, String body) {
                                // Validation failures on the submitted list are decoded the same
                                // way as for the other write calls.
                                if (code == 400) {
                                    try {
                                        aEventListener.onError(processBadRequestModel(body));
                                    } catch (JSONException e) {
                                        aEventListener.onError(QeApplication.getAppContext().getResources().getString(R.string.receive_data_error));
                                    }
                                } else {
                                    logLoadServerError("ExistUsers", code, message, body);
                                    aEventListener.onError(message);
                                }
                            }
                        });

        request.setContentType(QeContentType.APPLICATION_JSON);
        request.execute();
    }
}
