/*
 * QeRequest.processResult calls this after a request gets HTTP 401.
 */
package cz.velvizo.webapi;

import cz.velvizo.webapi.Request.QeRequest;

/**  Listener na neoprovneny pristup
 *   
 * 
 */
public interface QeUnauthorizedListener {
	public void onUnauthorizedRequest( QeRequest request );	
}
