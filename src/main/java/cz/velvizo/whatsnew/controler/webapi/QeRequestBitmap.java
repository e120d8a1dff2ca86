/*
 * Request that fetches an image: it sends no body and decodes the success stream straight into a
 * Bitmap, while an error stream is read as text for the listener.
 */
package cz.velvizo.whatsnew.controler.webapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cz.velvizo.webapi.QeWebApiClient;
import cz.velvizo.webapi.Request.QeRequest;
import cz.velvizo.webapi.Request.QeRequestMethod;
import cz.velvizo.webapi.Request.QeRequestResponseListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class QeRequestBitmap extends QeRequest<Void, Bitmap, String> {


    public QeRequestBitmap(QeWebApiClient aClient, String aUrl, QeRequestMethod aMethod,
                           QeRequestResponseListener<Bitmap, String> aListener) {
        super(aClient, aUrl, aMethod, null, aListener);
    }


    @Override
    public Bitmap processResponse(InputStream aStream) throws IOException {
        // BitmapFactory returns null when the stream cannot be decoded, so a listener can receive
        // a null Bitmap.
        return BitmapFactory.decodeStream(aStream, null, null);
    }


    @Override
    public void processRequestBody(OutputStream aStream, Void aBody) throws IOException {
    }


    @Override
    public String processErrorResponse(InputStream aStream) throws IOException {
        return readStream(aStream);
    }

}
