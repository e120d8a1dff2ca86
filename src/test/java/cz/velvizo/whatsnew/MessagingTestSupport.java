package cz.velvizo.whatsnew;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.squareup.okhttp.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import cz.velvizo.webapi.QeWebApiClient;
import cz.velvizo.whatsnew.controler.QeContactController;
import cz.velvizo.whatsnew.controler.QeNotificationController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeLocalUser;
import cz.velvizo.whatsnew.services.MyFirebaseMessagingService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the poke, answer and conversation job tests share: two users on the server replacement who
 * are each other's authorized contacts (Alice on this device, Bob on another), the device's cameras,
 * a network that can go away, and gestures on the app's views.
 */
public abstract class MessagingTestSupport extends AppTestSupport {

    protected static final String PASSWORD = "secret1";

    protected String fAlice;
    protected String fBob;
    protected String fAliceId;
    protected String fBobId;

    /** Registers Alice and Bob; logged in as Bob at the end. */
    protected void twoUsers() {
        fAlice = newEmail("alice");
        fBob = newEmail("bob");
        register("Alice", fAlice, PASSWORD);
        register("Bob", fBob, PASSWORD);
        fAliceId = switchTo(fAlice, "Alice");
        fBobId = switchTo(fBob, "Bob");
    }

    /** Registers Alice and Bob, and Alice adds Bob through the app's controller; logged in as Bob. */
    protected void aliceAddsBob() {
        twoUsers();
        switchTo(fAlice, "Alice");
        MessagingTestSupport.<QeContact>call(l -> QeContactController.addContact(fBobId, l));
        switchTo(fBob, "Bob");
    }

    /**
     * Alice and Bob made contacts through the app's controllers (Alice adds Bob, Bob authorizes
     * her), their notification queues emptied; logged in as Alice with Bob in her contact list.
     */
    protected void twoContacts() {
        aliceAddsBob();
        MessagingTestSupport.<String>call(l -> QeContactController.authorizeContact(fAliceId, l));
        clearQueue();
        switchTo(fAlice, "Alice");
        waitUntil(() -> bob() != null && bob().isUserAuthorized());
        clearQueue();
    }

    /** Bob pokes Alice (N5) from his device; logged in as Alice again. */
    protected void pokedByBob() {
        switchTo(fBob, "Bob");
        MessagingTestSupport.<String>call(l -> QeNotificationController.sendWhatsNew(fAliceId, l));
        switchTo(fAlice, "Alice");
    }

    /** Logs in on this device as that user and waits until the app has loaded the profile. */
    protected static String switchTo(String aEmail, String aName) {
        logIn(aEmail, PASSWORD);
        waitUntil(() -> aName.equals(QeLocalUser.getInstance().getName()));
        return QeLocalUser.getInstance().getId();
    }

    /** Bob as a contact of the user logged in (Alice). */
    protected QeContact bob() {
        return QeApplication.getDataContext().getContactByID(fBobId);
    }

    /** The logged-in user's notification queue on the server (N3). */
    protected static JSONArray queue() {
        return call(QeNotificationController::getNotifications);
    }

    /** Deletes the logged-in user's queued notifications on the server (N4). */
    protected static void clearQueue() {
        JSONArray lQueue = queue();
        for (int i = 0; i < lQueue.length(); i++) {
            String lId = lQueue.optJSONObject(i).optString("id");
            MessagingTestSupport.<String>call(l -> QeNotificationController.deleteNotification(lId, l));
        }
    }

    /** Runs a controller call and waits for its result; an error fails the test. */
    protected static <T> T call(Consumer<IQeRemoteActionListener<T, String>> aCall) {
        final Object[] lResult = {null, null};
        aCall.accept(new IQeRemoteActionListener<T, String>() {
            @Override
            public void onSuccess(T aValue) {
                lResult[0] = aValue;
                lResult[1] = Boolean.TRUE;
            }

            @Override
            public void onError(String aError) {
                throw new AssertionError(aError);
            }
        });
        waitUntil(() -> lResult[1] != null);
        @SuppressWarnings("unchecked")
        T lValue = (T) lResult[0];
        return lValue;
    }

    /** What FCM hands the device for that queued notification: its data plus alert and sound. */
    protected static Intent push(JSONObject aNotification, String aAlert) throws Exception {
        Intent lIntent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (Iterator<String> lKeys = aNotification.keys(); lKeys.hasNext(); ) {
            String lKey = lKeys.next();
            lIntent.putExtra(lKey, aNotification.getString(lKey));
        }
        lIntent.putExtra("alert", aAlert);
        lIntent.putExtra("sound", "default");
        return lIntent;
    }

    /** FCM delivers that push to the app's messaging service. */
    protected static void deliver(Intent aPush) {
        Robolectric.buildService(MyFirebaseMessagingService.class, aPush).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system notifications the app has posted. */
    protected static List<Notification> notifications() {
        NotificationManager lManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(lManager).getAllNotifications();
    }

    /** Waits until the app starts an activity of that class and returns its intent. */
    protected static Intent awaitStarted(Class<? extends Activity> aClass) {
        final Intent[] lFound = {null};
        waitUntil(() -> {
            Intent lIntent;
            while (lFound[0] == null && (lIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (lIntent.getComponent() != null && lIntent.getComponent().getClassName().equals(aClass.getName())) {
                    lFound[0] = lIntent;
                }
            }
            return lFound[0] != null;
        });
        return lFound[0];
    }

    /** The device has a back and a front camera, and the user allowed the app to use them. */
    protected static void cameras() {
        Camera.CameraInfo lBack = new Camera.CameraInfo();
        lBack.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo lFront = new Camera.CameraInfo();
        lFront.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, lBack);
        ShadowCamera.addCameraInfo(1, lFront);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Taps the photo area of the answer screen, takes the picture on the camera screen it opens
     * and hands the result back, as the system does.
     */
    protected static void takePhoto(QeAnswerActivity aAnswer, int aArea) {
        tap(aAnswer.findViewById(aArea));
        Intent lRequest = shadowOf(aAnswer).getNextStartedActivity();
        QeCameraActivity lCamera = Robolectric.buildActivity(QeCameraActivity.class, lRequest).setup().get();
        click(lCamera, R.id.btn_capture);
        assertTrue(lCamera.isFinishing());
        shadowOf(aAnswer).receiveResult(lRequest, shadowOf(lCamera).getResultCode(), shadowOf(lCamera).getResultIntent());
    }

    /**
     * Takes the device off the network (no active connection, and the app's HTTP client reaches
     * nothing) or puts it back, telling the app as the system does.
     */
    protected static void online(boolean aOnline) throws Exception {
        Proxy lNowhere = Proxy.NO_PROXY;
        if (!aOnline) {
            try (ServerSocket lClosed = new ServerSocket(0)) {
                lNowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", lClosed.getLocalPort()));
            }
        }
        OkHttpClient lClient = QeWebApiClient.getInstance(Constants.SERVER_BASE_URL).getSession().getUrlFactory().client();
        lClient.setProxy(aOnline ? null : lNowhere);
        ConnectivityManager lManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(lManager).setActiveNetworkInfo(aOnline ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown dialog of that class, the latest one. */
    protected static <D extends Dialog> D dialog(Class<D> aClass) {
        D lFound = null;
        for (Dialog lDialog : ShadowDialog.getShownDialogs()) {
            if (aClass.isInstance(lDialog) && lDialog.isShowing()) {
                lFound = aClass.cast(lDialog);
            }
        }
        return lFound;
    }
}
