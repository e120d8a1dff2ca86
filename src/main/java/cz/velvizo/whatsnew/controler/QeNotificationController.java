package cz.velvizo.whatsnew.controler;

import android.util.Log;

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

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for working with notifications
 *
 */
public class QeNotificationController extends QeBaseController
{
    /**
     * Downloads notificications for current user
     *
     * @param aEventListener - listener called when request is finish
     */
    public static void getNotifications(final IQeRemoteActionListener<JSONArray, String> aEventListener)
    {
        String lUrl = String.format("api/Notification/Notifications");        
        QeRequest<String, String, String> lGetNotificationsReq = QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL).createRequest(lUrl, QeRequestMethod.GET, null,
                QeCommonConsts._DefaultRequestTimeout, new QeRequestResponseListener<String, String>()
                {
                    @Override
					public void onRequestResponse(int aResponseCode, String aResponseMessage, String aResponse, Map<String, List<String>> aHeaders)
                    {
                        JSONArray lResult = null;
                        try
                        {                            	
                      	    Log.i("NOTIFICATION", "Request response " + aResponseCode + " " + aResponse);
                      	    // The response body must be a JSON array; an object or an empty body
                      	    // throws JSONException and is reported as an error.
                      	    lResult = new JSONArray(aResponse);
                            // onSuccess is inside the try, so a JSONException thrown from the
                            // listener is also turned into the generic error message.
                            aEventListener.onSuccess(lResult);
                        }
                        catch (JSONException e)
                        {
                            // The listener gets a localized generic message, not the parser's
                            // detail.
                            final String lErrorMessage = QeApplication.getAppContext().getResources().getString(R.string.receive_data_error);
                            aEventListener.onError(lErrorMessage);
                        }                        
                    }

                    @Override
					public void onErrorResponse(int aResponseCode, String aResponseMessage, String aErrorResponse)
                    {
                        Log.i("NOTIFICATION", "Request FAILED " + aResponseCode + " " + aErrorResponse);
                        logLoadServerError("Loading user notifications", aResponseCode, aResponseMessage, aErrorResponse);
                        aEventListener.onError(aErrorResponse);
                    }
                });
        lGetNotificationsReq.execute();
    }
    
    /**
     * Deletes notifiaction with given Id
     *
     * @param aNotificationId - id of notification to be deleted
     * @param aEventListener - listener called when request is finish
     */
    public static void deleteNotification(String aNotificationId, final IQeRemoteActionListener<String, String> aEventListener)
    {
        // The id is inserted without URL encoding and sent with DELETE to the same path used for
        // listing.
        String lUrl = String.format("api/Notification/Notifications?aId=%s", aNotificationId);        
        QeRequest<String, String, String> lGetNotificationsReq = QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL).createRequest(lUrl, QeRequestMethod.DELETE, null,
                QeCommonConsts._DefaultRequestTimeout, new QeRequestResponseListener<String, String>()
				{
					@Override
					public void onRequestResponse(int aResponseCode, String aResponseMessage, String aResponse, Map<String, List<String>> aHeaders)
					{
						aEventListener.onSuccess(aResponse);
					}
					
					@Override
					public void onErrorResponse(int aResponseCode, String aResponseMessage, String aErrorResponse)
					{
						logLoadServerError("Delete one notification", aResponseCode, aResponseMessage, aErrorResponse);
						aEventListener.onError(aErrorResponse);
					}
				});
        lGetNotificationsReq.execute();
    }

    /**
     * Send information about new photo making to specified contact
     *
     * @param aContactId - unique id of contact
     * @param aEventListener - listener called when request is finish
     */
	public static void sendWhatsNew(String aContactId, final IQeRemoteActionListener<String, String> aEventListener)
	{
		 QeRequest<String, String, String> lUpdateUserContactsReq =
				 QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL).createRequest(String.format("api/Notification/WhatsNew?aContactId=%s", aContactId), QeRequestMethod.PUT, null, QeCommonConsts._DefaultRequestTimeout,
			                new QeRequestResponseListener<String, String>()
			                {
			                    @Override
								public void onRequestResponse(int aResponseCode, String aResponseMessage, String aResponse, Map<String, List<String>> aHeaders)
			                    {
			                    	aEventListener.onSuccess(aResponse);
			                    }
			
			                    @Override
								public void onErrorResponse(int aResponseCode, String aResponseMessage, String aMessage)
			                    {				                    	
			                       logLoadServerError("Send push", aResponseCode, aResponseMessage, aMessage);
								   aEventListener.onError(aMessage);	
			                    }
			                });
			 lUpdateUserContactsReq.execute();		
	}
	
	/**
	 * Send answer for previous whats new notification
	 *  
	 * @param aContactId - unique id of contact
	 * @param aMessage - text message to send to contact
	 * @param aImage - Image to send to contact
	 * @param aPreviewImage - preview of image to send
	 * @param aEventListener - listener called when request is finish
	 */
	public static void sendWhatsNewAnswer(final String aContactId, final String aMessage, final String aImage, final String aPreviewImage, final IQeRemoteActionListener<String, String> aEventListener)
	{
		// Only the message is URL encoded; the contact id and file names go in as given. Null
		// values become empty parameters. This overload takes no timeout argument, unlike the
		// other calls here.
		QeRequest<String, String, String> lSendAnswerReq = QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL).createRequest(String.format("api/Notification/WhatsNewAnswer?aContactId=%s&aMessage=%s&aFile1=%s&aFile2=%s", aContactId, aMessage == null ? "" : URLEncoder.encode(aMessage), aImage == null ? "" : aImage, aPreviewImage != null ? aPreviewImage : ""), QeRequestMethod.PUT, null, new QeRequestResponseListener<String, String>()
				{
					@Override
					public void onRequestResponse(int aResponseCode, String aResponseMessage, String aResponse, Map<String, List<String>> aHeaders)
					{
						// The URL in this log is the format template, not the filled-in URL, so
						// the real parameters are not logged.
						Log.i("API", QeWhatsnewUrls.SERVER_BASE_URL + "api/Notification/WhatsNewAnswer?aContactId=%s&aMessage=%s&aFile1=%s&aFile2=%s Request done: " + aResponse + " - " + aResponseMessage + " - " + aResponseCode);
						aEventListener.onSuccess(aResponse);
					}

					@Override
					public void onErrorResponse(int aResponseCode, String aResponseMessage, String aMessage)
					{
						Log.i("API", QeWhatsnewUrls.SERVER_BASE_URL + "api/Notification/WhatsNewAnswer?aContactId=%s&aMessage=%s&aFile1=%s&aFile2=%s Request error: " + aMessage + " - " + aResponseMessage + " - " + aResponseCode);
						logLoadServerError("Send answer", aResponseCode, aResponseMessage, aMessage);
						aEventListener.onError(aMessage);
					}
				});
		// The body is logged before execute; PUT is sent with a null body because all data travels
		// in the query string.
		Log.i("API", "Sending PUT request: " + lSendAnswerReq.getBody());
		lSendAnswerReq.execute();
	}
	
	/**
	 * Register device for notification from cloud
	 * 
	 * @param aNetworkNotifyHandle - unique id of device on remote notification network (for Android is the id Registration id [RT] from Google GCM)
	 * @param aEventListener - listener called when request is finish
	 */	
    public static void registerDevice(String aNetworkNotifyHandle, final IQeRemoteActionListener<String, String> aEventListener) {
        // Registration and unregistration send the same JSON body and differ only in HTTP method:
        // POST here, DELETE below.
        sendNotificationRegisterTemplate(aNetworkNotifyHandle, QeRequestMethod.POST, aEventListener);
    }

    /**
	 * Unregister device from notification from cloud
	 * 
     * @param aNetworkNotifyHandle - unique id of device on remote notification network (for Android is the id Registration id [RT] from Google GCM)
     * @param aEventListener - listener called when request is finish
     */
    public static void unregisterDevice(String aNetworkNotifyHandle, final IQeRemoteActionListener<String, String> aEventListener) {
    	sendNotificationRegisterTemplate(aNetworkNotifyHandle, QeRequestMethod.DELETE, aEventListener);
    }
    
    /**
     * Send request for register/unregister device for notification from cloud
     * 
     * @param aNetworkNotifyHandle - unique id of device on remote notification network (for Android is the id Registration id [RT] from Google GCM)
     * @param aMethod - Http method - POST is register device, DELETE is unregister device
     * @param aEventListener - listener called when request is finish
     */
    private static void sendNotificationRegisterTemplate(String aNetworkNotifyHandle, QeRequestMethod aMethod, final IQeRemoteActionListener<String, String> aEventListener) {
        JSONObject lJsonObj = new JSONObject();
        String lBody;
        try {
        	// The platform is always "gcm"; the server reads the handle as an identifier of that
        	// network.
        	lJsonObj.put("Platform", "gcm");
        	lJsonObj.put("Handle", aNetworkNotifyHandle);

            lBody = lJsonObj.toString();
        } catch (JSONException lErr) {        	
        	// If the body cannot be built, the listener gets a null error and no request is sent.
        	aEventListener.onError(null);
            return;
        }

		QeRequest<String, String, String> lSendDeviceRegisterReq = QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL).createRequest("api/Notification", aMethod, lBody, QeCommonConsts._DefaultRequestTimeout,
		        new QeRequestResponseListener<String, String>()
		        {
		            @Override
		            public void onRequestResponse(int aResponseCode, String aResponseMessage, String aResponse, Map<String, List<String>> aHeaders)
		            {
		                aEventListener.onSuccess(aResponse);
		            }

		            @Override
		            public void onErrorResponse(int aResponseCode, String aResponseMessage, String aErrorResponse)
		            {
		            	 logLoadServerError("Registration/unregistration device for notifications", aResponseCode, aResponseMessage, aErrorResponse);
		                 aEventListener.onError(aErrorResponse);
		            }
		        });
		// The body is JSON text, so the content type is set to match it before sending.
		lSendDeviceRegisterReq.setContentType(QeContentType.APPLICATION_JSON);
		lSendDeviceRegisterReq.execute();
	}
}
