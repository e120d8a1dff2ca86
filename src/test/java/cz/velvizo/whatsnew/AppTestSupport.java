package cz.velvizo.whatsnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import org.junit.Before;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.function.BooleanSupplier;

import cz.velvizo.webapi.QeWebApiClient;
import cz.velvizo.whatsnew.controler.QeAccountController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.model.QeLocalUser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the server replacement (started once per JVM, outside Robolectric's
 * class loader), waiting for background work while the main looper runs, users set up by the app's
 * own requests, and a restart of the app's process state.
 */
public abstract class AppTestSupport {

    private static int sUsers = 0;

    @Before
    public void freshProcess() throws Exception {
        restartApp();
    }

    /** An e-mail no earlier test of this JVM has used on the server. */
    public static String newEmail(String aName) {
        return aName.toLowerCase().replace(" ", "") + "." + System.nanoTime() + "." + (++sUsers) + "@mail.example";
    }

    private static Class<?> server() {
        try {
            Class<?> lServer = Class.forName("whatsnewserver.WhatsnewServer", true, ClassLoader.getSystemClassLoader());
            lServer.getMethod("start", int.class).invoke(null, URI.create(Constants.SERVER_BASE_URL).getPort());
            return lServer;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static helper of the server replacement, e.g. lastMail(email). */
    public static Object onServer(String aMethod, Object... aArgs) {
        try {
            for (Method lMethod : server().getMethods()) {
                if (lMethod.getName().equals(aMethod) && lMethod.getParameterCount() == aArgs.length) {
                    return lMethod.invoke(null, aArgs);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(aMethod);
    }

    /** Follows a link that the server printed in a mail and returns the page. */
    public static String followMailLink(String aEmail, String aPath) throws Exception {
        String lMail = (String) onServer("lastMail", aEmail);
        int lStart = lMail.indexOf(Constants.SERVER_BASE_URL + aPath);
        String lLink = lMail.substring(lStart).split("\\s")[0];
        try (java.io.InputStream lIn = new java.net.URL(lLink).openStream()) {
            return new String(lIn.readAllBytes(), "UTF-8");
        }
    }

    public static void waitUntil(BooleanSupplier aCondition) {
        long lEnd = System.currentTimeMillis() + 20000;
        while (!aCondition.getAsBoolean()) {
            if (System.currentTimeMillis() > lEnd) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers a user through the app's controller; the server answers when it is done. */
    public static void register(String aName, String aEmail, String aPassword) {
        server();
        final boolean[] lDone = {false};
        QeAccountController.registerUser(aName, aPassword, aPassword, aEmail, listener(lDone));
        waitUntil(() -> lDone[0]);
    }

    /** Logs in through the app's data context, as QeLoginActivity does. */
    public static void logIn(String aEmail, String aPassword) {
        server();
        final boolean[] lDone = {false};
        QeApplication.getDataContext().logIn(aEmail, aPassword, listener(lDone));
        waitUntil(() -> lDone[0] && QeLocalUser.getInstance().getAuthorizationToken() != null);
    }

    private static <T> IQeRemoteActionListener<T, String> listener(final boolean[] aDone) {
        return new IQeRemoteActionListener<T, String>() {
            @Override
            public void onSuccess(T aResult) {
                aDone[0] = true;
            }

            @Override
            public void onError(String aError) {
                throw new AssertionError(aError);
            }
        };
    }

    /** Starts the launcher activity of the manifest, as the host does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        server();
        Intent lIntent = QeApplication.getAppContext().getPackageManager()
                .getLaunchIntentForPackage(QeApplication.getAppContext().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> lClass = (Class<? extends Activity>) Class.forName(lIntent.getComponent().getClassName());
        return Robolectric.buildActivity(lClass, lIntent).setup();
    }

    /** The next activity the app started, built and shown. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A next(Class<A> aClass) {
        Intent lIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (lIntent != null && (lIntent.getComponent() == null || !lIntent.getComponent().getClassName().equals(aClass.getName()))) {
            lIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (lIntent == null) {
            fail("not started: " + aClass.getSimpleName());
        }
        return Robolectric.buildActivity(aClass, lIntent).setup().get();
    }

    /** Draws what the activity's window shows into target/screens/NAME.png and returns the file. */
    public static java.io.File screenshot(Activity aActivity, String aName) throws Exception {
        View lDecor = aActivity.getWindow().getDecorView();
        android.graphics.Bitmap lBitmap = android.graphics.Bitmap.createBitmap(lDecor.getWidth(), lDecor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        lDecor.draw(new android.graphics.Canvas(lBitmap));
        java.io.File lFile = new java.io.File("target/screens/" + aName + ".png").getAbsoluteFile();
        lFile.getParentFile().mkdirs();
        try (java.io.FileOutputStream lOut = new java.io.FileOutputStream(lFile)) {
            lBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, lOut);
        }
        return lFile;
    }

    /**
     * A finger's tap (down, up) on a view whose clicks come through OnSwipeTouchListener; the
     * finger then rests, so the next tap is not taken as the second half of a double tap.
     */
    public static void tap(View aView) {
        long lTime = android.os.SystemClock.uptimeMillis();
        aView.dispatchTouchEvent(android.view.MotionEvent.obtain(lTime, lTime, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        aView.dispatchTouchEvent(android.view.MotionEvent.obtain(lTime, lTime + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getDoubleTapTimeout()));
    }

    /** The button an action bar or action mode under that view shows for that menu item. */
    public static View actionItem(View aView, int aItemId) {
        if (aView instanceof android.support.v7.view.menu.ActionMenuItemView
                && ((android.support.v7.view.menu.ActionMenuItemView) aView).getItemData().getItemId() == aItemId) {
            return aView;
        }
        for (int i = 0; aView instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) aView).getChildCount(); i++) {
            View lFound = actionItem(((android.view.ViewGroup) aView).getChildAt(i), aItemId);
            if (lFound != null) {
                return lFound;
            }
        }
        return null;
    }

    public static void click(Activity aActivity, int aId) {
        View lView = aActivity.findViewById(aId);
        lView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Forgets what the process keeps in memory (the local user, the data context, the web clients,
     * the database helper, the activity in front and the support library's job schedulers bound to
     * an earlier application), as a restart of the app does; stored data stays.
     */
    public static void restartApp() throws Exception {
        QeApplication.setCurrentActivity(null);
        Field lEnqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        lEnqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) lEnqueuers.get(null)).clear();
        setStatic(QeLocalUser.class, "fLocalUser", null);
        setStatic(QeApplication.class, "sDataContext", null);
        setStatic(QeWebApiClient.class, "instances", null);
        Field lHelper = OpenHelperManager.class.getDeclaredField("helper");
        lHelper.setAccessible(true);
        if (lHelper.get(null) != null) {
            ((OrmLiteSqliteOpenHelper) lHelper.get(null)).close();
        }
        OpenHelperManager.setHelper(null);
        QeApplication.blockedSelection = -1;
    }

    /** The listeners an app-wide list of the data context holds now. */
    public static java.util.List<?> listeners(cz.velvizo.whatsnew.model.QeObservableDatabaseList<?, ?> aList) throws Exception {
        Field lField = cz.velvizo.whatsnew.model.QeObservableDatabaseList.class.getDeclaredField("fListeners");
        lField.setAccessible(true);
        return (java.util.List<?>) lField.get(aList);
    }

    private static void setStatic(Class<?> aClass, String aField, Object aValue) throws Exception {
        Field lField = aClass.getDeclaredField(aField);
        lField.setAccessible(true);
        lField.set(null, aValue);
    }
}
