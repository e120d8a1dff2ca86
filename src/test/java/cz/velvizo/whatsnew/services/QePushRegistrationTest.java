/*
 * These tests bring the app to a logged-in state, either through the login screen or through a
 * restart with a stored login. Then runJobs plays the system's part by running the services the
 * app started and its pending JobScheduler jobs, each of which must belong to
 * QeRegistrationIntentService. After that the tests poll the server until it holds a push handle
 * for the user. The first test also checks that the handle equals the Firebase token, that the
 * SENT_TOKEN_TO_SERVER preference is set, and that "/topics/global" is subscribed. A new-token
 * start of MyFirebaseMessagingService must then schedule exactly one further job.
 */
package cz.velvizo.whatsnew.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.velvizo.whatsnew.MessagingTestSupport;
import cz.velvizo.whatsnew.QeLoginActivity;
import cz.velvizo.whatsnew.QeStartActivity;
import cz.velvizo.whatsnew.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration (J17): the registration job sends the FCM token to the server (N1), after a
 * login, on the app's start and when FCM hands out a new token.
 */
@RunWith(RobolectricTestRunner.class)
public class QePushRegistrationTest extends MessagingTestSupport {

    @Test
    public void loginRegistersTokenOnServerAndNewTokenRegistersAgain() throws Exception {
        String lEmail = newEmail("carol");
        register("Carol", lEmail, PASSWORD);
        launch();
        click(next(QeStartActivity.class), R.id.start_login);
        QeLoginActivity lLogin = next(QeLoginActivity.class);
        ((EditText) lLogin.findViewById(R.id.login_email)).setText(lEmail);
        ((EditText) lLogin.findViewById(R.id.login_password)).setText(PASSWORD);
        click(lLogin, R.id.login_button);
        // The login activity finishing marks the end of the login, so jobs it scheduled exist
        // before runJobs runs.
        waitUntil(lLogin::isFinishing);

        runJobs();
        String lToken = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The server's handle must equal the exact Firebase token, so a registration with any
        // other value would keep this poll waiting.
        waitUntil(() -> lToken.equals(onServer("pushHandle", lEmail)));
        waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(QeRegistrationIntentService.SENT_TOKEN_TO_SERVER, false));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("/topics/global"));

        // The service is started with the new-token action and the token as the "token" extra;
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", lToken)).create().startCommand(0, 1);
        // runJobs returns the number of jobs it ran, and exactly one must have been scheduled by
        // the new token.
        assertEquals(1, runJobs());
    }

    @Test
    public void startWithStoredLoginRegistersTokenAgain() throws Exception {
        String lEmail = newEmail("erin");
        register("Erin", lEmail, PASSWORD);
        logIn(lEmail, PASSWORD);
        ((JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
        restartApp();

        launch();
        runJobs();

        waitUntil(() -> onServer("pushHandle", lEmail) != null);
    }

    /**
     * Runs what the app handed the system, as the system does: the services it started, then the
     * pending registration jobs. Returns how many jobs there were.
     */
    private static int runJobs() {
        Intent lStarted;
        // Drains every service the app started, and each must be the registration service, before
        // pending jobs are looked at.
        while ((lStarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertEquals(QeRegistrationIntentService.class.getName(), lStarted.getComponent().getClassName());
            Robolectric.buildService(QeRegistrationIntentService.class, lStarted).create().startCommand(0, 1);
        }
        JobScheduler lScheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int lCount = 0;
        for (JobInfo lJob : lScheduler.getAllPendingJobs()) {
            assertEquals(QeRegistrationIntentService.class.getName(), lJob.getService().getClassName());
            // Each job is cancelled first so it stops being pending. Its work then runs directly
            // through onHandleWork with an empty Intent, so no job extras reach it.
            lScheduler.cancel(lJob.getId());
            Robolectric.buildService(QeRegistrationIntentService.class).create().get().onHandleWork(new Intent());
            lCount++;
        }
        waitUntil(() -> true);
        return lCount;
    }
}
