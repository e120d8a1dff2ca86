/*
 * Checks when the main screen offers the review prompt and what each answer does. chatsWith
 * records started chats through QeReviewHelper. startApp restarts and launches the app and returns
 * a QeReviewDialog shown by that launch, and nextStarted finds the intent a prompt button started.
 * A fresh account is registered and logged in before each test. Three distinct contacts bring the
 * prompt, rating or asking for improvement stops it for good, and later hides it until the stored
 * remind time has passed.
 */
package cz.velvizo.whatsnew;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cz.velvizo.whatsnew.utils.QeReviewHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The review prompt that the main screen shows once the user has started chats with enough
 * contacts, and what its three answers do.
 */
@RunWith(RobolectricTestRunner.class)
public class QeReviewPromptTest extends AppTestSupport {

    /**
     * The application context, whose shared preferences named QeReviewHelper hold the prompt's
     * state.
     */
    private Context fContext;

    @Before
    public void loggedIn() {
        String lEmail = newEmail("Rita");
        register("Rita", lEmail, "secret1");
        logIn(lEmail, "secret1");
        fContext = QeApplication.getAppContext();
    }

    /** Records started chats as the conversation screen does when it opens. */
    private void chatsWith(String... aContactIds) {
        for (String lId : aContactIds) {
            QeReviewHelper.saveInitiatedChats(fContext, lId);
        }
    }

    /** Starts the app again and returns the review prompt it shows, or null. */
    private static QeReviewDialog startApp() throws Exception {
        restartApp();
        // Dialogs shown before this launch are skipped, so a prompt from an earlier start is not
        // returned again.
        int lShown = ShadowDialog.getShownDialogs().size();
        launch();
        for (Dialog lDialog : ShadowDialog.getShownDialogs().subList(lShown, ShadowDialog.getShownDialogs().size())) {
            // A prompt that was shown and already dismissed does not count.
            if (lDialog instanceof QeReviewDialog && lDialog.isShowing()) {
                return (QeReviewDialog) lDialog;
            }
        }
        return null;
    }

    private static Intent nextStarted(String aAction) {
        Intent lIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Started intents with other actions are skipped, and the assertion fails when none with
        // aAction is left.
        while (lIntent != null && !aAction.equals(lIntent.getAction())) {
            lIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("not started: " + aAction, lIntent);
        return lIntent;
    }

    @Test
    public void enoughStartedChatsBringThePromptAndRatingOpensTheStoreAndStopsIt() throws Exception {
        // the same contact twice counts once
        chatsWith("c1", "c2", "c1");
        // c1 twice plus c2 makes two distinct contacts, below the three needed.
        assertEquals(null, startApp());

        // A third distinct contact reaches three, and the prompt appears.
        chatsWith("c3");
        QeReviewDialog lPrompt = startApp();
        assertNotNull(lPrompt);
        lPrompt.findViewById(R.id.review_awesome_tv).performClick();
        Intent lStore = nextStarted(Intent.ACTION_VIEW);
        assertEquals("market://details?id=" + fContext.getPackageName(), lStore.getData().toString());

        // After a rating the prompt does not come back.
        assertEquals(null, startApp());
    }

    @Test
    public void needsImprovementSendsTheFeedbackMailAndStopsThePrompt() throws Exception {
        chatsWith("c1", "c2", "c3");
        startApp().findViewById(R.id.review_improvement_tv).performClick();
        Intent lMail = nextStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, lMail.getAction());
        assertEquals("feedback@mail.example", lMail.getData().getSchemeSpecificPart());

        assertEquals(null, startApp());
    }

    @Test
    public void laterDismissesThePromptUntilTheIntervalHasPassed() throws Exception {
        chatsWith("c1", "c2", "c3");
        QeReviewDialog lPrompt = startApp();
        lPrompt.findViewById(R.id.review_later_tv).performClick();
        assertFalse(lPrompt.isShowing());
        assertEquals(null, startApp());

        // the prompt waits 100000 s; move the stored time back as if they had passed
        SharedPreferences lPrefs = fContext.getSharedPreferences("QeReviewHelper", Context.MODE_PRIVATE);
        // The remind time is stored as an instant in the future, so its distance from now is a
        // little under 100000 s once the test's own runtime is subtracted.
        long lWait = lPrefs.getLong("RemindLaterTime", 0) - System.currentTimeMillis();
        assertTrue(lWait > 99000 * 1000L && lWait <= 100000 * 1000L);
        // One millisecond in the past makes the next start treat the interval as over.
        lPrefs.edit().putLong("RemindLaterTime", System.currentTimeMillis() - 1).commit();
        assertNotNull(startApp());
    }
}
