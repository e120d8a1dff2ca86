package cz.velvizo.webapi;

import cz.velvizo.webapi.Request.QeRequest;

/** QeSessionAuthenticator
 *   Doplni do requestu autentizacni udaje (napr. hlavicku Authorization).
 *   
 *   Implementuje se specificka verze pro dany webovy protokol.
 *   
 *
 */

public interface QeSessionAuthenticator {

	/**
	 * Called once per request when the session is bound, before it is sent; it may add headers.
	 */
	void authenticateRequest( QeRequest request );
}
