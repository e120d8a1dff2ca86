/*
 * Binary request type. The body is copied from an input stream, a 200 response is read fully into
 * a byte array, and an error response stream is passed on unread.
 */
package cz.velvizo.webapi.Request;

import cz.velvizo.webapi.QeWebApiClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class QeRequestInputStream extends QeRequest<InputStream,byte[],InputStream> {
 
	public QeRequestInputStream(QeWebApiClient aService, String aUrl, QeRequestMethod aMethod, InputStream aBody, QeRequestResponseListener<byte[],InputStream> aResponseListener) {
		super(aService, aUrl,  aMethod, aBody, aResponseListener);
	}

	public QeRequestInputStream(QeWebApiClient aService, String aUrl, QeRequestMethod aMethod, InputStream aBody, QeRequestResponseListener<byte[],InputStream> aResponseListener, int aRequestTimeout) {
		super(aService, aUrl,  aMethod, aBody, aResponseListener, aRequestTimeout);
	}



	@Override
	public byte[] processResponse( InputStream in ) throws IOException{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		int len = 0;
		byte[] buffer = new byte[1024];
		while ((len = in.read(buffer)) != -1) {
		    outputStream.write(buffer, 0, len);
		}
		return outputStream.toByteArray();
	}

	
	@Override
	public void processRequestBody( OutputStream output, InputStream body) throws IOException{
		int sent = 0;
		// znici stream dat !!!
		byte[] buffer = new byte[1024];
		// The body stream is read to its end and closed even if writing fails, so the same stream
		// cannot be sent again.
		try {
		while ((sent = body.read(buffer)) != -1) {
		    output.write(buffer, 0, sent );
		    output.flush();
		}			
		} finally {
		body.close();
		}
	}	
	
	
	@Override
	public InputStream processErrorResponse( InputStream err ) throws IOException{
		// Returned unread; it may be null when the error response has no body.
		return err;
	}

}
