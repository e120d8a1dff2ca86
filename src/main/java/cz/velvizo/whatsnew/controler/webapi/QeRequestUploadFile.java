/*
 * Request that uploads a stream: the caller's InputStream is the body and its length goes to the
 * superclass. Success and error replies are both read as text.
 */
package cz.velvizo.whatsnew.controler.webapi;

import cz.velvizo.webapi.QeWebApiClient;
import cz.velvizo.webapi.Request.QeRequest;
import cz.velvizo.webapi.Request.QeRequestMethod;
import cz.velvizo.webapi.Request.QeRequestResponseListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class QeRequestUploadFile extends QeRequest<InputStream, String, String> {


    public QeRequestUploadFile(QeWebApiClient aClient, String aUrl, QeRequestMethod aMethod, InputStream aBody,
                               QeRequestResponseListener<String, String> aListener, int aBodyLength) {
        super(aClient, aUrl, aMethod, aBody, aListener, aBodyLength);
    }


    @Override
    public String processResponse(InputStream aStream) throws IOException {
        return readStream(aStream);
    }


    @Override
    public void processRequestBody(OutputStream aStream, InputStream aBody) throws IOException {
        // Copies through a 1 KB buffer and flushes after each chunk. A read may return fewer bytes
        // than the buffer holds, so only the bytes read are written; for example, 2500 bytes can
        // go out as 1024, 1024 and 452.
        byte[] buffer = new byte[1024];
        int read = 0;
        try {
        while ((read = aBody.read(buffer)) != -1) {
            aStream.write(buffer, 0, read);
            aStream.flush();
        }
        } finally {
        // The body stream is closed whether the copy ends or a read or write throws.
        aBody.close();
        }
    }


    @Override
    public String processErrorResponse(InputStream aStream) throws IOException {
        return readStream(aStream);
    }

}
