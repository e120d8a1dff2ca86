package cz.velvizo.webapi.Request;

import cz.velvizo.webapi.QeContentType;
import cz.velvizo.webapi.QeSession;
import cz.velvizo.webapi.QeUnauthorizedListener;
import cz.velvizo.webapi.QeWebApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

// Trida typizovana ve trech hodnotach 
public abstract class QeRequest<X,T,V> {

	private QeWebApiClient fClient;
	private String fUrl;
	private QeRequestMethod fMethod;
	private X fBody;	
	private Map<String,String> fHeaders;
	private int fRequestTimeout;
	
	
	private QeRequestResponseListener<T,V> fResponseListener;
    private QeUnauthorizedListener fUnauthorizedListener;
	private QeSession fSession;
	private boolean fIgnoreSession;
	
	public QeRequest(QeWebApiClient aClient, String aUrl,  QeRequestMethod aMethod, X aBody, QeRequestResponseListener<T,V> aResponseListener) {
        fClient = aClient;
		// The URL is the client's base URL with aUrl appended directly, so aUrl should be relative
		// and include any needed slash.
		fUrl = aClient.getBaseUrl() + aUrl;
       
		fMethod = aMethod;
		fBody   = aBody;
  
		fResponseListener = aResponseListener;
		fHeaders = new HashMap<String,String>();
		
		// The default is 30 minutes (1,800,000 ms), used for both connect and read timeouts.
		fRequestTimeout = 30 * 60000; //[ms]
	
	}

	public QeRequest(QeWebApiClient aClient, String aUrl,  QeRequestMethod aMethod, X aBody, QeRequestResponseListener<T,V> aResponseListener, int aRequestTimeout) {
		this(aClient, aUrl,  aMethod, aBody, aResponseListener );	
		fRequestTimeout = aRequestTimeout;
	}

	
	public String getUrl() {
		return fUrl;
	}

	public QeRequestMethod getMethod() {
		return fMethod;
	}

	public X getBody() {
		return fBody;
	}

	public int getRequestTimeout(){
		return fRequestTimeout;
	}
	
	
	public QeRequestResponseListener<T, V> getResponseListener() {
		return fResponseListener;
	}

	/**
	 * Returns the previous value for the key, or null; a later call replaces the earlier value.
	 */
	public String addHeader(String aKey, String aValue) {
		return fHeaders.put(aKey, aValue);
	}

	/** setContentType  add content-type of allowed kind  
	 *                        image/jpeg	     JPEG JFIF image	jpeg, jpg, jpe
	 *                        text/plain      text, txt, c, cc, h, pl
	 *                        application/json     JSON files	json
	 *                        
	 *         aContentType null content-type remove from headers list. 
	 * 
	 */
	public void setContentType( QeContentType aContentType ){
		if ( aContentType != null) {
			fHeaders.put("Content-Type", aContentType.toString());
		} else {
			fHeaders.remove("Content-Type");
		}
	}	
	
	public Map<String, String> getHeaders() {
		return fHeaders;
	}
    
	public void setSession(QeSession aSession) {
		// Session se priradi jen tehdy, kdyz URL requestu lezi pod
		// base URL session (nebo session base URL nema).
		if (!fIgnoreSession) {
			// The authenticator runs only when the request URL starts with the session's base URL,
			// so credentials are not added for other hosts.
			if (aSession.getBaseUrl() == null || fUrl.startsWith(aSession.getBaseUrl())){
				fSession = aSession;
				fSession.updateRequest(this);
			}

		}
	}
	
	public QeUnauthorizedListener getUnauthorizedListener() {
		return fUnauthorizedListener;
	}

	
	public void setUnauthorizedListener(QeUnauthorizedListener unauthorizedListener) {
		fUnauthorizedListener = unauthorizedListener;
	}
	
	public QeSession getSession(){
		return fSession;
	}
    

	/** execute   zpracuje request 
	 *   bud metodou execute() nebo metodou s Request jako parametrem z tridy 
	 *   QeWebApiClient jejiz objekt metoda execute() vola.
	 */
	public void execute(QeWebApiClient aClient){
		if (aClient != null) {
		  aClient.executeRequest(this);
		}
	}
	
	/** execute   zpracuje request 
	 *   s pouzijitim service, ktera jej v konstruktoru pridelila.
	 */
	public void execute(){
		if (fClient != null) {
		  fClient.executeRequest(this);
		}
	}
	
    /** metoda processResult   
     *    Volana metodou onPostExecute()  v pritomnosti predchazejici metody 
     *    doInBackground() prave z tridy QeRetrieveFeedTask
     *    tado doInBackground() predstavuje vser konkretnich metod 
     *    ( processResponse(), processRequestBody(), processErrorResponse() ) 
     * 
     */
	public void processResult(QeAsyncResult result){
		// UI-thread
		if (result.getResponseCode()==HttpURLConnection.HTTP_OK) {
			// Unchecked cast; processResponse must return T.
			fResponseListener.onRequestResponse( result.getResponseCode(), result.getResponseMessage(), (T)result.getProcesedStream(), result.getHeaderFields() );	    	
		} else if (result.getResponseCode()==-1){
			fResponseListener.onErrorResponse(result.getResponseCode(), result.getResponseMessage(), null);
		} else {
			fResponseListener.onErrorResponse(result.getResponseCode(), result.getResponseMessage(), (V) result.getProcesedStream());
		}
		
		// Pri odpovedi 401 se navic informuje listener neopravneneho pristupu
		if (result.getResponseCode()==401){
			if (fUnauthorizedListener != null){
				fUnauthorizedListener.onUnauthorizedRequest(this);
			}
		}		
	}
	
	public abstract void processRequestBody( OutputStream out, X body ) throws IOException;
	public abstract T processResponse( InputStream in ) throws IOException;
	
	public abstract V processErrorResponse( InputStream err ) throws IOException;
	

    /** readStream      Precist vstupni proud jako data typy String 
     * 
     */
	public static String readStream( InputStream in ) throws IOException{
		// A null stream, such as an error response without a body, gives "" rather than null.
		if (in == null) {
			return "";
		}
		
		// Uses the platform default charset, not the charset from the response headers.
		InputStreamReader r = new InputStreamReader( in );
		char buffer[] = new char[1024];
		StringBuilder sb = new StringBuilder();
		int length = 0;
        while ((length = r.read(buffer)) != -1)
          sb.append(buffer, 0, length);
		r.close();
		return sb.toString();
	}
}
