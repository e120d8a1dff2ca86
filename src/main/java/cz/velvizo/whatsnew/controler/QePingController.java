/*
 * Checks whether the Web API answers by sending a GET to api/Ping through the shared client for
 * SERVER_BASE_URL. The server's reply body is ignored: the caller's listener gets a fixed success
 * text, or on failure the details are recorded through logLoadServerError and the listener gets a
 * fixed "Ping failed" text.
 */
package cz.velvizo.whatsnew.controler;

import cz.velvizo.webapi.QeWebApiClient;
import cz.velvizo.webapi.Request.QeRequest;
import cz.velvizo.webapi.Request.QeRequestMethod;
import cz.velvizo.webapi.Request.QeRequestResponseListener;
import cz.velvizo.whatsnew.QeCommonConsts;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.controler.webapi.QeWhatsnewUrls;

import java.util.List;
import java.util.Map;

public class QePingController extends QeBaseController {

    // Pings the Web Api
	public static void ping(final IQeRemoteActionListener<String, String> aEventListener) {
		String lUrl = String.format("api/Ping");			
		// _DefaultRequestTimeout (600000 ms) is a ten minute timeout, the same as the other controllers.
		QeRequest<String, String, String> lGetPingReq = QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL).createRequest(lUrl, QeRequestMethod.GET, null, QeCommonConsts._DefaultRequestTimeout,
				new QeRequestResponseListener<String, String>()
				{
					@Override
					public void onRequestResponse(int aResponseCode, String aResponseMessage, String aResponse, Map<String, List<String>> aHeaders) {
						
						// The response body and status are not inspected; reaching this callback
						// counts as success.
						aEventListener.onSuccess("Successfully pinged");
					}

					@Override
					public void onErrorResponse(int aResponseCode, String aResponseMessage, String aErrorResponse) {
						logLoadServerError("Ping failed: ", aResponseCode, aResponseMessage, aErrorResponse);
						// The caller sees only a fixed message, while the code and body go only to
						// the error log above.
						aEventListener.onError("Ping failed");
					}
				});
		lGetPingReq.execute();
	}
}
