/*
 * These tests drive the web-API client library through real HTTP calls against the server, which
 * is started before each test on the port of Constants.SERVER_BASE_URL. Every request goes through
 * Answer.await. It executes the request, polls with waitUntil until one of the listener callbacks
 * has recorded [code, message, body], and checks that the callback ran on the main looper. The
 * tests cover a plain ping, a 400 with its error body, and a refused connection reported as code
 * -1. They also cover a 401 reaching the client's unauthorized listener, JPEG bytes sent and read
 * back through the stream, file and bitmap request types, and SSL context setup. The last test
 * swaps a client in the static "instances" map by reflection and expects the ping controller to
 * pick up the swapped client for the server's URL.
 */
package cz.velvizo.whatsnew;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.Map;

import cz.velvizo.webapi.QeContentType;
import cz.velvizo.webapi.QeSession;
import cz.velvizo.webapi.QeWebApiClient;
import cz.velvizo.webapi.Request.QeRequest;
import cz.velvizo.webapi.Request.QeRequestInputStream;
import cz.velvizo.webapi.Request.QeRequestMethod;
import cz.velvizo.webapi.Request.QeRequestResponseListener;
import cz.velvizo.whatsnew.controler.QePingController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.controler.webapi.QeRequestBitmap;
import cz.velvizo.whatsnew.controler.webapi.QeRequestUploadFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The web-API library as its callers use it, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class QeWebApiTest extends AppTestSupport {

    /** What a listener got: [code, message, body], filled on the thread it ran on. */
    private static class Answer<T, V> implements QeRequestResponseListener<T, V> {
        /**
         * Stays null until a callback fires, and await polls for it. It is never reset, so each
         * Answer serves one request only: a second await would return the first result at once.
         */
        Object[] fGot;
        /**
         * Written by got and checked by await; it is true only when the callback that filled fGot
         * ran on the main looper.
         */
        boolean fOnUiThread;

        @Override
        public void onRequestResponse(int aCode, String aMessage, T aBody, Map<String, List<String>> aHeaders) {
            got(aCode, aMessage, aBody);
        }

        @Override
        public void onErrorResponse(int aCode, String aMessage, V aBody) {
            got(aCode, aMessage, aBody);
        }

        private void got(int aCode, String aMessage, Object aBody) {
            // Set before fGot, because await treats a non-null fGot as the sign that both fields
            // are filled.
            fOnUiThread = Looper.myLooper() == Looper.getMainLooper();
            // Index 0 holds the status code as an Integer. Index 2 holds the body, which is T on
            // success and V on error.
            fGot = new Object[]{aCode, aMessage, aBody};
        }

        /**
         * The same listener must have been passed to the request's constructor or createRequest,
         * or fGot is never filled and waitUntil keeps polling.
         */
        Object[] await(QeRequest<?, T, V> aRequest) {
            aRequest.execute();
            waitUntil(() -> fGot != null);
            assertTrue(fOnUiThread);
            return fGot;
        }
    }

    @Before
    public void serverUp() {
        onServer("start", URI.create(Constants.SERVER_BASE_URL).getPort());
    }

    /** A base URL of this machine where nothing listens. */
    private static String closedPort() throws Exception {
        // Port 0 makes the system pick a free port, bound to loopback with a backlog of 1.
        try (ServerSocket lSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The try-with-resources closes the socket before the URL is returned, so connections
            // to that port are refused.
            return "http://localhost:" + lSocket.getLocalPort() + "/";
        }
    }

    @Test
    public void requestsDeliverTheBodyOrTheStatusAndErrorBodyOnTheUiThread() throws Exception {
        QeWebApiClient lClient = QeWebApiClient.getInstance(Constants.SERVER_BASE_URL);
        Answer<String, String> lPing = new Answer<>();
        // The server answers with a JSON string, so the expected body includes the surrounding
        // quote characters.
        assertEquals("\"pong\"", lPing.await(lClient.createRequest("api/Ping", QeRequestMethod.GET, null, lPing))[2]);

        Answer<String, String> lLogin = new Answer<>();
        // The body is form-encoded, with %40 standing for '@' in the user name; a wrong password
        // must come back as status 400 through the error callback.
        Object[] lGot = lLogin.await(lClient.createRequest("api/Account/Login", QeRequestMethod.POST,
                "grant_type=password&username=nobody%40mail.example&password=wrong1", lLogin));
        assertEquals(400, lGot[0]);
        assertTrue(((String) lGot[2]).contains("The user name or password is incorrect."));

        Answer<String, String> lDown = new Answer<>();
        String lClosed = closedPort();
        // A client for a port nobody listens on; the test expects the failed connection to reach
        // the listener as code -1 with a null body.
        lGot = lDown.await(QeWebApiClient.getInstance(lClosed).createRequest("api/Ping", QeRequestMethod.GET, null, lDown));
        assertEquals(-1, lGot[0]);
        assertNull(lGot[2]);
    }

    @Test
    public void theSessionAuthenticatorSignsRequestsAndA401ReachesTheUnauthorizedListener() throws Exception {
        QeWebApiClient lClient = QeWebApiClient.getInstance(Constants.SERVER_BASE_URL);
        // A one-element array lets the lambda store the request, since a captured local must be
        // effectively final.
        final QeRequest<?, ?, ?>[] lUnauthorized = new QeRequest<?, ?, ?>[1];
        lClient.setUnauthorizedListener(aRequest -> lUnauthorized[0] = aRequest);
        Answer<String, String> lAnonymous = new Answer<>();
        QeRequest<String, String, String> lRequest = lClient.createRequest("api/Account", QeRequestMethod.GET, null, lAnonymous);
        assertEquals(401, lAnonymous.await(lRequest)[0]);
        // The unauthorized listener must receive the very request object that got the 401, not a
        // copy.
        assertSame(lRequest, lUnauthorized[0]);

        // logging in puts the app's authenticator on the shared client's session
        String lEmail = newEmail("Walt");
        // register and logIn come from AppTestSupport; the second request below reuses lClient, so
        // signing has to reach the already created shared client.
        register("Walt", lEmail, "secret1");
        logIn(lEmail, "secret1");
        Answer<String, String> lSigned = new Answer<>();
        Object[] lGot = lSigned.await(lClient.createRequest("api/Account", QeRequestMethod.GET, null, lSigned));
        assertEquals(200, lGot[0]);
        // The account body contains the caller's e-mail, which proves the request was
        // authenticated as the logged-in user.
        assertTrue(((String) lGot[2]).contains(lEmail));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void streamBitmapAndFileRequestsSendAndReadTheirBodies() throws Exception {
        String lEmail = newEmail("Fred");
        register("Fred", lEmail, "secret1");
        logIn(lEmail, "secret1");
        QeWebApiClient lClient = QeWebApiClient.getInstance(Constants.SERVER_BASE_URL);
        ByteArrayOutputStream lJpeg = new ByteArrayOutputStream();
        // A blank 40x30 picture at JPEG quality 90; the same bytes are uploaded twice and compared
        // after download.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, lJpeg);

        Answer<String, String> lUpload = new Answer<>();
        QeRequest<InputStream, String, String> lUploadFile = new QeRequestUploadFile(lClient, "api/Files/UploadSharedFile",
                QeRequestMethod.POST, new ByteArrayInputStream(lJpeg.toByteArray()), lUpload, 60000);
        lUploadFile.setContentType(QeContentType.IMAGE_JPEG);
        // The upload answers with the stored file name as a quoted JSON string; stripping the
        // quotes turns "\"abc.jpg\"" into abc.jpg.
        String lFirst = ((String) lUpload.await(lUploadFile)[2]).replace("\"", "");

        // For QeRequestInputStream the success body arrives as bytes and the error body as a
        // stream.
        Answer<byte[], InputStream> lStream = new Answer<>();
        QeRequestInputStream lUploadStream = new QeRequestInputStream(lClient, "api/Files/UploadSharedFile",
                QeRequestMethod.POST, new ByteArrayInputStream(lJpeg.toByteArray()), lStream);
        lUploadStream.setContentType(QeContentType.IMAGE_JPEG);
        // The byte body is decoded as UTF-8 and unquoted the same way as the first upload's name.
        String lSecond = new String((byte[]) lStream.await(lUploadStream)[2], "UTF-8").replace("\"", "");

        Answer<byte[], InputStream> lDownload = new Answer<>();
        // The download must return exactly the uploaded bytes, byte for byte.
        assertArrayEquals(lJpeg.toByteArray(), (byte[]) lDownload.await(new QeRequestInputStream(lClient,
                "api/Files/DownloadSharedFile?aFileName=" + lSecond, QeRequestMethod.GET, null, lDownload))[2]);

        Answer<Bitmap, String> lPicture = new Answer<>();
        // The bitmap request decodes the first upload. A 40x30 result shows that
        // QeRequestUploadFile also sent the whole image.
        Bitmap lBitmap = (Bitmap) lPicture.await(new QeRequestBitmap(lClient,
                "api/Files/DownloadSharedFile?aFileName=" + lFirst, QeRequestMethod.GET, lPicture))[2];
        assertEquals(40, lBitmap.getWidth());
        assertEquals(30, lBitmap.getHeight());
    }

    @Test
    public void theSslContextTakesTheAppCertificateAndRefusesOtherData() {
        QeSession lPinned = new QeSession(Constants.SERVER_BASE_URL);
        // initSSLContext reports success with its return value, and hasSSLContext confirms the
        // session kept the context.
        assertTrue(lPinned.initSSLContext(QeApplication.getAppContext().getResources().openRawResource(R.raw.korypccert)));
        assertTrue(lPinned.hasSSLContext());

        QeSession lRefused = new QeSession(Constants.SERVER_BASE_URL);
        // Bytes that are not a certificate must make initSSLContext return false and leave the
        // session without a context.
        assertFalse(lRefused.initSSLContext(new ByteArrayInputStream("no certificate".getBytes())));
        assertFalse(lRefused.hasSSLContext());
    }

    @Test
    public void pingSucceedsAgainstTheServerAndFailsWhenItIsDown() throws Exception {
        assertEquals("Successfully pinged", ping());

        // the server's address now leads to a closed port
        Field lInstances = QeWebApiClient.class.getDeclaredField("instances");
        lInstances.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, QeWebApiClient> lClients = (Map<String, QeWebApiClient>) lInstances.get(null);
        // The entry for the server's URL now holds a client for a refused port. The test expects
        // the ping controller to look up its client by that URL and therefore fail.
        lClients.put(Constants.SERVER_BASE_URL, QeWebApiClient.getInstance(closedPort()));
        assertEquals("error: Ping failed", ping());
    }

    private static String ping() {
        // A one-element array carries the result out of the anonymous listener; "error: " is
        // prefixed so one string tells success from failure.
        final String[] lResult = new String[1];
        QePingController.ping(new IQeRemoteActionListener<String, String>() {
            @Override
            public void onSuccess(String aResult) {
                lResult[0] = aResult;
            }

            @Override
            public void onError(String aError) {
                lResult[0] = "error: " + aError;
            }
        });
        // Polls until either callback has written, so a ping that never answers keeps the test
        // waiting here.
        waitUntil(() -> lResult[0] != null);
        return lResult[0];
    }
}
