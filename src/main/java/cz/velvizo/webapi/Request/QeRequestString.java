/*
 * Text request type that sends its string body and returns response and error bodies as strings.
 * It marks each request as text/plain when created.
 */
package cz.velvizo.webapi.Request;

import cz.velvizo.webapi.QeContentType;
import cz.velvizo.webapi.QeWebApiClient;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class QeRequestString extends QeRequest<String,String,String> {

	public QeRequestString(QeWebApiClient aService, String aUrl, QeRequestMethod aMethod, String aBody, QeRequestResponseListener<String, String> aResponseListener) {
		super(aService, aUrl,  aMethod, aBody, aResponseListener);	
		// Callers may override this after construction with setContentType.
		setContentType(QeContentType.TEXT_PLAIN);
	}

	public QeRequestString(QeWebApiClient aService, String aUrl, QeRequestMethod aMethod, String aBody, QeRequestResponseListener<String, String> aResponseListener, int aRequestTimeout) {
		super(aService, aUrl,  aMethod, aBody, aResponseListener, aRequestTimeout );	
		setContentType(QeContentType.TEXT_PLAIN);
	}
	
	@Override
	public String processResponse( InputStream body ) throws IOException{
		return readStream( body );
	}

	
	@Override
	public void processRequestBody( OutputStream body, String out) throws IOException{
		// Encodes with the platform default charset. The writer is flushed but not closed, which
		// leaves the connection stream for the feed task to close.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(body));
    	// copy request body to stream
    	writer.write(out);
    	writer.flush();
	}
	

	
	@Override
	public String processErrorResponse( InputStream err ) throws IOException{
		return readStream( err );
	}
}
