package cz.velvizo.whatsnew;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import cz.velvizo.logging.Loggly;

import java.lang.ref.WeakReference;

/**
 * The application: keeps the application context, the one shared QeDataContext (made on first
 * use) and the activity in front, and sets up remote logging.
 */
public class QeApplication extends Application {

    /**
     * Selected row of the conversation list that other rows must not take over; -1 means none.
     */
    public static int blockedSelection = -1;

    private static Context sAppContext;
    private static QeDataContext sDataContext;
    private static WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();

        // Log entries go to the log collector beside the web API.
        Loggly.init(Constants.SERVER_BASE_URL + "log");
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static QeDataContext getDataContext() {
        if (sDataContext == null) {
            sDataContext = new QeDataContext();
        }
        return sDataContext;
    }

    public static Activity getCurrentActivity() {
        return sCurrentActivity.get();
    }

    public static void setCurrentActivity(Activity aActivity) {
        sCurrentActivity = new WeakReference<>(aActivity);
    }
}
