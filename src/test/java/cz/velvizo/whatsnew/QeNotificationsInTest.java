/*
 * Checks how notifications reach the app: fetched from the server queue when the main screen
 * resumes, or built into pushes from queue entries and handed to deliver as messaging-service
 * intents. Each test sets up accounts, sends through the controllers while switched to the sender,
 * and then checks questions, conversations, shown notifications and dialogs. It finally waits for
 * queue() to be empty, meaning the handled entries were deleted on the server. answer finds an
 * alert by its message and presses one of its buttons.
 */
package cz.velvizo.whatsnew;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cz.velvizo.whatsnew.controler.QeContactController;
import cz.velvizo.whatsnew.controler.QeNotificationController;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeConversation;
import cz.velvizo.whatsnew.model.QeLocalUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notifications in (J9): pulled on resume or pushed through the messaging service, handled by the
 * receiver QeMainActivity registers, and then deleted on the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QeNotificationsInTest extends MessagingTestSupport {

    @Test
    public void pokeFetchedOnResumeRaisesQuestionCountAndIsDeletedOnServer() throws Exception {
        // A third account, added by fAlice and authorized back, pokes fAlice before pokedByBob
        // does, so two questions are waiting.
        twoContacts();
        String lCarol = newEmail("carol");
        register("Carol", lCarol, PASSWORD);
        String lCarolId = switchTo(lCarol, "Carol");
        switchTo(fAlice, "Alice");
        MessagingTestSupport.<QeContact>call(l -> QeContactController.addContact(lCarolId, l));
        switchTo(lCarol, "Carol");
        MessagingTestSupport.<String>call(l -> QeContactController.authorizeContact(fAliceId, l));
        MessagingTestSupport.<String>call(l -> QeNotificationController.sendWhatsNew(fAliceId, l));
        pokedByBob();

        QeMainActivity lMain = (QeMainActivity) launch().get();
        waitUntil(() -> QeApplication.getDataContext().getQuestions().size() == 2);

        // The questions keep their send order, so fBob's poke is second.
        assertEquals(fBobId, QeApplication.getDataContext().getQuestions().get(1).getContact().getId());
        assertEquals("2", ((TextView) lMain.findViewById(R.id.main_tv_questions_count)).getText().toString());
        assertNotNull(dialog(QeQuestionsDialog.class));
        // Draining every started activity shows that pending questions show QeQuestionsDialog and
        // never open the reply-contact picker.
        for (Intent lStarted; (lStarted = shadowOf(lMain).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(lMain, QeSelectReplyContactsActivity.class), lStarted.getComponent());
        }
        waitUntil(() -> queue().length() == 0);
    }

    @Test
    public void pushesInFrontAreHandledGroupedBySenderAndTapOpensConversation() throws Exception {
        twoContacts();
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        launch();
        switchTo(fBob, "Bob");
        MessagingTestSupport.<String>call(l -> QeNotificationController.sendWhatsNew(fAliceId, l));
        MessagingTestSupport.<String>call(l -> QeNotificationController.sendWhatsNewAnswer(fAliceId, "Hi there", "", "", l));
        switchTo(fAlice, "Alice");
        waitUntil(() -> bob() != null);
        // The queue holds the poke and then the answer, in send order, and each entry becomes one
        // push.
        JSONArray lQueue = queue();

        deliver(push(lQueue.getJSONObject(0), "What's new?"));
        deliver(push(lQueue.getJSONObject(1), "Hi there"));
        // Both pushes are handled: the answer becomes a conversation and the poke becomes a
        // question.
        waitUntil(() -> bob().getConversations().size() == 1 && QeApplication.getDataContext().getQuestions().size() == 1);

        QeConversation lAnswer = bob().getConversations().iterator().next();
        assertEquals("Hi there", lAnswer.getMessage());
        // An answer received from a contact is not marked as one of the user's own answers.
        assertFalse(lAnswer.isAnswer());
        assertTrue(shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Both messages from the same sender are grouped into one notification, whose text lists
        // the newest first.
        assertEquals(1, notifications().size());
        Notification lNotification = notifications().get(0);
        assertEquals("Bob ( 2 messages )", lNotification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi there\nWhat's new?", lNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        waitUntil(() -> queue().length() == 0);

        // Starting the main screen with the notification's saved intent forwards to the
        // conversation, naming the sender in the CONTACT extra.
        Robolectric.buildActivity(QeMainActivity.class, shadowOf(lNotification.contentIntent).getSavedIntent()).setup();
        assertEquals(fBobId, awaitStarted(QeConversationActivity.class).getStringExtra("CONTACT"));
    }

    @Test
    public void tappedPokeNotificationOfClosedAppOpensAnswerScreen() throws Exception {
        twoContacts();
        pokedByBob();
        // A push to the "global" topic has no sender, and a data push need not name a sound.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("alert", "News"));
        Intent lPoke = push(queue().getJSONObject(0), "What's new?");
        // Without the sound extra the poke must still be shown.
        lPoke.removeExtra("sound");
        deliver(lPoke);
        // Restarting the app leaves the shown notification in place, tagged with the sender's id
        // and numbered 0.
        restartApp();

        Notification lShown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(fBobId, 0);
        Robolectric.buildActivity(QeMainActivity.class, shadowOf(lShown.contentIntent).getSavedIntent()).setup();

        // The main screen forwards a poke's tap to the answer screen, which is built here from the
        // intent it started.
        QeAnswerActivity lAnswer = Robolectric.buildActivity(QeAnswerActivity.class, awaitStarted(QeAnswerActivity.class)).setup().get();
        assertEquals("Bob", lAnswer.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void contactRequestIsAuthorizedAndAnsweredThroughDialogs() throws Exception {
        aliceAddsBob();
        // fBob's app gets fAlice's request when it launches and asks whether to authorize her.
        ActivityController<?> lBobsApp = launch();

        answer(RuntimeEnvironment.getApplication().getString(R.string.action_authorize_title, "Alice"), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> QeApplication.getDataContext().getContactByID(fAliceId) != null
                && QeApplication.getDataContext().getContactByID(fAliceId).isContactAuthorized());
        lBobsApp.pause().stop().destroy();
        restartApp();
        switchTo(fAlice, "Alice");
        launch();

        // fAlice is then told that fBob authorized her and accepts in turn, after which fBob's
        // record shows her as authorized.
        answer(RuntimeEnvironment.getApplication().getString(R.string.action_authorize_you_as_contact_title, "Bob"), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> bob().isUserAuthorized());
        waitUntil(() -> queue().length() == 0);
    }

    @Test
    public void tappedContactRequestAsksOnceAfterLeavingAndReturningWithOneReceiver() throws Exception {
        aliceAddsBob();
        // The contact request arrives as a push, and its notification's intent opens the main
        // screen as a tap in the tray would.
        deliver(push(queue().getJSONObject(0), "Alice"));
        ActivityController<QeMainActivity> lMain = Robolectric.buildActivity(QeMainActivity.class,
                shadowOf(notifications().get(0).contentIntent).getSavedIntent()).setup();
        String lAsk = RuntimeEnvironment.getApplication().getString(R.string.action_authorize_title, "Alice");
        // Declining still empties the queue.
        answer(lAsk, DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> queue().length() == 0);

        // Leaving and returning runs pause through resume again, and neither the prompt nor the
        // receiver may be added a second time.
        lMain.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // Counting every alert ever shown with that message, not only the latest one, catches a
        // repeated prompt.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && lAsk.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
        // Exactly one receiver for the app's notification action means the resume did not register
        // another.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("cz.velvizo.whatsnew.QeNOTIFICATION")).size());
    }

    @Test
    public void emailConfirmedPushMarksUserVerified() throws Exception {
        String lEmail = newEmail("dana");
        register("Dana", lEmail, PASSWORD);
        switchTo(lEmail, "Dana");
        QeMainActivity lMain = (QeMainActivity) launch().get();
        assertEquals(View.VISIBLE, lMain.findViewById(R.id.main_rl_email_not_verified).getVisibility());

        // Following the confirmation link in the mail makes the server queue the confirmation
        // notification.
        followMailLink(lEmail, "mail/confirm");
        deliver(push(queue().getJSONObject(0), "E-mail confirmed"));

        assertEquals(View.GONE, lMain.findViewById(R.id.main_rl_email_not_verified).getVisibility());
        restartApp();
        // The flag is read after a restart, so it must have been stored, not just shown.
        assertTrue(QeLocalUser.getInstance().isVerified());
    }

    /** Waits for the alert with that message and presses its button. */
    private static void answer(String aMessage, int aButton) {
        // String.valueOf turns a missing message into "null", so a dialog without a message never
        // matches.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && aMessage.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
        lDialog.getButton(aButton).performClick();
    }
}
