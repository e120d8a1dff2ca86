/*
 * Robolectric tests drive answering end to end through the UI: each test seeds contacts with the
 * base class helpers, launches the main activity, clicks through to QeAnswerActivity and sends.
 * Each check then reads the stored conversation on the sender's side and, after switching to the
 * fBob account, the JSON message in queue(). The offline tests cut the network before the answer
 * screen opens, so the answer is stored unsent, and then restore connectivity to see it go out.
 * The download and lens helpers read back what arrived, so that each photo can be matched to the
 * lens that took it.
 */
package cz.velvizo.whatsnew;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import cz.velvizo.whatsnew.controler.QeFilesController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeDonwloadShareImageListener;
import cz.velvizo.whatsnew.model.QeConversation;
import cz.velvizo.whatsnew.model.QeLocalUser;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Answering (J10) from the main screen's questions or to contacts of one's own choice, and
 * answers kept while the server cannot be reached, sent when the network is back (J11).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QeAnswerJobsTest extends MessagingTestSupport {

    @Test
    public void answerWithTextAndBothPhotosReachesTheQuestioner() throws Exception {
        twoContacts();
        cameras();
        pokedByBob();
        // The activity is kept so the question counter on the main screen can be read after the
        // answer is sent.
        QeMainActivity lMain = (QeMainActivity) launch().get();
        // pokedByBob runs before launch so the questions dialog has a row to answer, and the test
        // waits until that dialog is shown.
        waitUntil(() -> dialog(QeQuestionsDialog.class) != null);

        ListView lQuestions = dialog(QeQuestionsDialog.class).findViewById(R.id.dialog_questions_lv);
        // The single-answer button of the first question row opens the answer screen that next()
        // hands back.
        lQuestions.getChildAt(0).findViewById(R.id.row_questions_btn_single_answer).performClick();
        QeAnswerActivity lAnswer = next(QeAnswerActivity.class);
        ((EditText) lAnswer.findViewById(R.id.answer_text_msg)).setText("At the lake");
        takePhoto(lAnswer, R.id.answer_front);
        takePhoto(lAnswer, R.id.answer_back);
        click(lAnswer, R.id.btn_send_answer);
        // The checks below run only once the answer activity is finishing, which happens after
        // sending.
        waitUntil(lAnswer::isFinishing);

        QeConversation lSent = bob().getConversations().iterator().next();
        // The stored conversation must be flagged both as an answer and as sent.
        assertTrue(lSent.isAnswer() && lSent.isfIsSended());
        assertEquals("+", ((TextView) lMain.findViewById(R.id.main_tv_questions_count)).getText().toString());
        switchTo(fBob, "Bob");
        JSONObject lReceived = queue().getJSONObject(0);
        assertEquals("WhatsNewAnswer", lReceived.getString("category"));
        assertEquals("At the lake", lReceived.getString("message"));
        // The file names in the received message must match the stored ones, so the recipient
        // fetches exactly the files that were sent.
        assertEquals(lSent.getFile1(), lReceived.getString("file1"));
        assertEquals(lSent.getFile2(), lReceived.getString("file2"));
        // Each photo must land in its own slot: file1 must hold the front picture and file2 the
        // back picture.
        assertEquals("front", lens(download(lReceived.getString("file1"))));
        assertEquals("back", lens(download(lReceived.getString("file2"))));
    }

    @Test
    public void answerToContactOfOwnChoiceGoesThroughReplyContacts() throws Exception {
        twoContacts();
        followMailLink(fAlice, "mail/confirm");
        switchTo(fAlice, "Alice");
        // The main screen is launched only after the local user reads as verified, following the
        // mail confirmation link.
        waitUntil(() -> QeLocalUser.getInstance().isVerified());
        clearQueue();
        QeMainActivity lMain = (QeMainActivity) launch().get();

        click(lMain, R.id.main_rl_questions);
        // Building the chooser from the intent that awaitStarted returns keeps its controller, so
        // the test can later drive its lifecycle itself.
        ActivityController<QeSelectReplyContactsActivity> lChooser = Robolectric.buildActivity(QeSelectReplyContactsActivity.class,
                awaitStarted(QeSelectReplyContactsActivity.class)).setup();
        QeSelectReplyContactsActivity lChoose = lChooser.get();
        RecyclerView lContacts = lChoose.findViewById(R.id.rv_contacts);
        lContacts.getChildAt(0).findViewById(R.id.row_found_contacts).performClick();
        click(lChoose, R.id.conversations_btn_reply);
        QeAnswerActivity lAnswer = next(QeAnswerActivity.class);
        ((EditText) lAnswer.findViewById(R.id.answer_text_msg)).setText("Just saying hi");
        click(lAnswer, R.id.btn_send_answer);
        waitUntil(lAnswer::isFinishing);

        assertEquals("Just saying hi", bob().getConversations().iterator().next().getMessage());
        switchTo(fBob, "Bob");
        assertEquals("Just saying hi", queue().getJSONObject(0).getString("message"));
        lChooser.pause().stop().destroy();
        // After destroy, the chooser must no longer be among the listeners of the questions data,
        // so a finished screen stays unregistered.
        assertFalse(listeners(QeApplication.getDataContext().getQuestions()).contains(lChoose));
    }

    @Test
    public void answerWithoutServerIsKeptAndSentWhenNetworkIsBack() throws Exception {
        twoContacts();
        cameras();
        QeMainActivity lMain = (QeMainActivity) launch().get();
        ListView lContacts = lMain.findViewById(R.id.contacts_lv);
        // answerOffline turns the network off before the screen opens, so sending takes the
        // offline path.
        QeAnswerActivity lAnswer = answerOffline(lContacts);
        ((EditText) lAnswer.findViewById(R.id.answer_text_msg)).setText("No signal here");
        takePhoto(lAnswer, R.id.answer_front);
        click(lAnswer, R.id.btn_send_answer);
        waitUntil(lAnswer::isFinishing);

        // The toast is the only feedback the user gets that the answer was not sent.
        assertEquals("Internet connection missing.", ShadowToast.getTextOfLatestToast());
        QeConversation lKept = bob().getConversations().iterator().next();
        assertFalse(lKept.isfIsSended());
        // The photo bytes are kept with the unsent answer so they can be uploaded later.
        assertNotNull(lKept.getFile1Data());
        lContacts.performItemClick(lContacts.getChildAt(0), 0, 0);
        QeConversationActivity lConversation = next(QeConversationActivity.class);
        View lRow = ((ListView) lConversation.findViewById(R.id.conversations_lv)).getChildAt(1);
        // The row at child index 1 of the conversation list must show the not-sent marker.
        assertEquals(View.VISIBLE, lRow.findViewById(R.id.tWImageTextNoSend).getVisibility());

        // Restoring the network must flip the sent flag and deliver exactly one message with the
        // kept text and photo.
        online(true);
        waitUntil(() -> bob().getConversations().iterator().next().isfIsSended());
        switchTo(fBob, "Bob");
        waitUntil(() -> queue().length() == 1);
        JSONObject lReceived = queue().getJSONObject(0);
        assertEquals("No signal here", lReceived.getString("message"));
        assertNotNull(download(lReceived.getString("file1")));
    }

    /** The answer screen of the first contact, opened while the phone has no network. */
    private static QeAnswerActivity answerOffline(ListView aContacts) throws Exception {
        // The network goes off before the contact is opened, so both the conversation screen and
        // the answer screen start offline.
        online(false);
        aContacts.performItemClick(aContacts.getChildAt(0), 0, 0);
        // Opening a contact shows the conversation screen first, and the answer screen follows it.
        next(QeConversationActivity.class);
        return next(QeAnswerActivity.class);
    }

    @Test
    public void keptAnswerWhoseResendFailsStaysUnsentUntilItIsSent() throws Exception {
        twoContacts();
        QeMainActivity lMain = (QeMainActivity) launch().get();
        ListView lContacts = lMain.findViewById(R.id.contacts_lv);
        QeAnswerActivity lAnswer = answerOffline(lContacts);
        ((EditText) lAnswer.findViewById(R.id.answer_text_msg)).setText("Still no signal");
        click(lAnswer, R.id.btn_send_answer);
        waitUntil(lAnswer::isFinishing);

        // The phone has a network again, but the server is still out of reach: the resend fails.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Reopening the conversation while the server is unreachable makes a resend attempt, and
        // the wait checks the answer is still unsent afterwards.
        lContacts.performItemClick(lContacts.getChildAt(0), 0, 0);
        next(QeConversationActivity.class);
        waitUntil(() -> !bob().getConversations().iterator().next().isfIsSended());

        online(true);
        waitUntil(() -> bob().getConversations().iterator().next().isfIsSended());
        switchTo(fBob, "Bob");
        // Exactly one message must arrive, so the failed attempt must not have delivered a copy.
        waitUntil(() -> queue().length() == 1);
        assertEquals("Still no signal", queue().getJSONObject(0).getString("message"));
    }

    @Test
    public void answerWithoutTextOrPhotoIsNotSent() throws Exception {
        twoContacts();
        cameras();
        QeMainActivity lMain = (QeMainActivity) launch().get();
        ListView lContacts = lMain.findViewById(R.id.contacts_lv);
        lContacts.performItemClick(lContacts.getChildAt(0), 0, 0);
        next(QeConversationActivity.class);
        QeAnswerActivity lAnswer = next(QeAnswerActivity.class);
        // A photo the camera screen could not save (a file holds its folder's name) counts as none.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "HeyYouWhatsUp Images").createNewFile());
        // assertTrue above fails the test early if the file could not be created, for example
        // because it already existed.
        takePhoto(lAnswer, R.id.answer_front);

        click(lAnswer, R.id.btn_send_answer);

        // The validation toast must show, the send button must stay visible, the screen must stay
        // open and nothing may be stored.
        assertEquals("Take at least one photo or choose text reponse", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, lAnswer.findViewById(R.id.btn_send_answer).getVisibility());
        assertFalse(lAnswer.isFinishing());
        assertEquals(0, bob().getConversations().size());
    }

    /** Which lens of the camera stand-in took the JPEG: its front pictures are orange, the back ones blue. */
    private static String lens(byte[] aJpeg) {
        // The pixel at (10, 10) is sampled. A pixel with red 255 and blue 0 yields "front"; any
        // pixel where blue is at least red, ties included, yields "back".
        int lPixel = BitmapFactory.decodeByteArray(aJpeg, 0, aJpeg.length).getPixel(10, 10);
        return Color.red(lPixel) > Color.blue(lPixel) ? "front" : "back";
    }

    /** A shared photo as the server hands it out (F3). */
    private static byte[] download(String aFile) {
        // The one-element array lets the anonymous listener hand its bytes out, since captured
        // locals must be effectively final.
        final byte[][] lData = {null};
        // The conversation argument is null here, and onSuccess ignores the conversation it
        // receives.
        QeFilesController.downloadSharedImage(aFile, null, new IQeDonwloadShareImageListener<byte[], String>() {
            @Override
            public void onSuccess(byte[] aBytes, QeConversation aConversation) {
                lData[0] = aBytes;
            }

            @Override
            public void onError(String aError) {
                // Any download error fails the test at once instead of leaving waitUntil to run
                // on.
                throw new AssertionError(aError);
            }
        });
        // The helper waits until onSuccess has stored non-null bytes; if onSuccess stored null,
        // the wait would go on.
        waitUntil(() -> lData[0] != null);
        return lData[0];
    }
}
