package cz.velvizo.webapi;

import android.os.AsyncTask;
import android.util.Log;

import cz.velvizo.webapi.Request.QeAsyncResult;
import cz.velvizo.webapi.Request.QeRequest;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Asynchronni provedeni requestu na server
 *
 */
class QeRetrieveFeedTask extends AsyncTask<QeRequest, Object, QeAsyncResult> {

    /**
     * Only the first request is used; the result is built on the background thread and handed to
     * onPostExecute.
     */
    protected QeAsyncResult doInBackground(QeRequest... clientRequests) {
        QeAsyncResult result;            
        QeRequest clientRequest  = clientRequests[0]; 
        
        HttpURLConnection  conn = null;
    	try {
    		QeSession session = clientRequest.getSession();
    		URL url = new URL(clientRequest.getUrl());
    		
    		// The connection comes from the session's OkUrlFactory, so the HTTP/1.1-only client
    		// set in QeSession applies here.
    		conn = session.getUrlFactory().open(url);
    		conn.setConnectTimeout(clientRequest.getRequestTimeout()); 
    		conn.setReadTimeout(clientRequest.getRequestTimeout());
    		
    		//Pokud ma byt udelan https request 
    		if (url.getProtocol().equals("https") && session != null){
    			// The casts to HttpsURLConnection only run for an https URL; a custom verifier or
    			// socket factory set on the session is ignored for plain http.
    			if (session.hasHostNameVerifier()){
    				// Zakazne, jako prevence proti man-in-the-middle utocitnikovi, by
    				// se mela servicni kniznice majici pripojeni pres https omezit jen a jen
    				// na dvere jednoho webserveru.
    				((HttpsURLConnection )conn ).setHostnameVerifier( session.getHostnameVerifier() );
    			}
    			if (session.hasSSLContext()){
    				// Zakazne, jako prevence proti man-in-the-middle utocitnikovi, by
    				// se mela servicni kniznici omezit jen a jen na jeden certifikat, ktery
    				// vlastni (ne)serveru, kam se pripojuje.
    				((HttpsURLConnection )conn ).setSSLSocketFactory( session.getSslContext().getSocketFactory() );
    			}
    		}
    		
    		// Method and headers must be set before the body is written or the response is read,
    		// because the connection is made on first use.
    		conn.setRequestMethod(clientRequest.getMethod().toString());

    		Set<Map.Entry<String, String>> headers = clientRequest.getHeaders().entrySet();
    		for (Map.Entry<String,String> pair : headers) {
    		    conn.addRequestProperty(pair.getKey(), pair.getValue());
    		}

    		// With a null body no output stream is opened, so setDoOutput is never turned on for
    		// that request.
    		if  (clientRequest.getBody()!=null){
    			// nastaveni doOutput na true vdisitele nastavi POST request
    			// na true tedu
    			conn.setDoOutput(true);
    			BufferedOutputStream  bufferedOutputStream = new BufferedOutputStream(conn.getOutputStream());
        		// vola jen v pripade pokud body bylo definovano.
    			clientRequest.processRequestBody( bufferedOutputStream, clientRequest.getBody());   			
    			bufferedOutputStream.flush();
    			bufferedOutputStream.close();
    		}
    		
			// Reading the response code is what finishes sending the request, even when no body
			// was written.
			int responseCode = conn.getResponseCode();
			String responseMessage = conn.getResponseMessage();
	        // Only 200 counts as success; any other status, including 201 or 204, goes down the
	        // error path without headers.
	        if (responseCode == HttpsURLConnection.HTTP_OK) {
	            InputStream in = conn.getInputStream();
	            result = new QeAsyncResult( clientRequest, responseCode, 
	            		   responseMessage, 
	            		   clientRequest.processResponse( in ),
	            		   conn.getHeaderFields() );
	            in.close();
	        } else {
	        	// chybovy stream muze byt null (odpoved bez tela)
	        	InputStream err = conn.getErrorStream();  
	            result = new QeAsyncResult( clientRequest, responseCode, 
	            		   responseMessage, 
	            		   clientRequest.processErrorResponse( err ),
	            		   null );
	            if (err != null) {
	            	err.close();
	            }
	        }
	        
    	} catch (IOException  xe) {
            // A code of -1 marks an I/O failure, where the server gave no status; the message is
            // the exception text and there is no body.
            result = new QeAsyncResult( clientRequest, -1, 
 		   xe.getMessage(), 
 		   null, null );
    	}
    	finally{
    		// Always disconnects, so the streams must be fully consumed before this point.
    		if (conn != null) { conn.disconnect(); }
    	}

        return result;
    }

    @Override
    protected void onPostExecute(QeAsyncResult result) {
    	// UI-thread
    	result.getRequest().processResult(result);
    	Log.d("Dev:OnPostExecute",result.getResponseMessage()); 
    }
   
}
