/*
 * Drives the conversation screen end to end at a 360dp-wide xhdpi size. conversationWithBob has
 * fBob upload photos and send answers to fAlice, then opens that conversation from fAlice's main
 * screen. Each test then replies, deletes, scrolls or opens a photo viewer. rows, imageRow and
 * spinners read the list's children as laid out at that moment, so they see only visible rows.
 * imageAnswer rereads stored data on each call, so waitUntil conditions built on it notice when
 * background downloads land.
 */
package cz.velvizo.whatsnew;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cz.velvizo.whatsnew.controler.QeFilesController;
import cz.velvizo.whatsnew.controler.QeNotificationController;
import cz.velvizo.whatsnew.model.QeConversation;
import cz.velvizo.whatsnew.rows.QeConversationRowBase;
import cz.velvizo.whatsnew.rows.QeConversationRowImages;
import cz.velvizo.whatsnew.rows.QeConversationSectionHeader;
import cz.velvizo.whatsnew.utils.TouchImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conversation screen of a contact (J12) and the photo viewers it opens (J13).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QeConversationJobsTest extends MessagingTestSupport {

    @Test
    public void conversationListsReceivedAndSentAnswersWithPreviewsAndReplies() throws Exception {
        // One photo answer and one text answer, so before the reply the list is a date header plus
        // two rows.
        QeConversationActivity lScreen = conversationWithBob(1, "At the lake", "Coffee?");
        // The second preview is downloaded in the background, and the size check at the end needs
        // it stored.
        waitUntil(() -> imageAnswer().getThumbnail2Data() != null);

        click(lScreen, R.id.conversations_btn_reply);
        // The reply button starts the answer screen for a result; its intent is replayed here to
        // build that screen, because Robolectric does not start activities by itself.
        Intent lReply = shadowOf(lScreen).getNextStartedActivity();
        QeAnswerActivity lAnswer = Robolectric.buildActivity(QeAnswerActivity.class, lReply).setup().get();
        assertEquals("Bob", lAnswer.getSupportActionBar().getTitle().toString());
        ((EditText) lAnswer.findViewById(R.id.answer_text_msg)).setText("See you");
        click(lAnswer, R.id.btn_send_answer);
        waitUntil(lAnswer::isFinishing);
        // Handing the answer screen's result code back to the conversation screen is what makes it
        // reload and show the sent reply.
        shadowOf(lScreen).receiveResult(lReply, shadowOf(lAnswer).getResultCode(), null);

        List<View> lRows = rows(lScreen);
        // Four rows: the header for today, the reply, the photo answer and the text answer, newest
        // first under the one header.
        assertEquals(4, lRows.size());
        assertEquals(android.text.format.DateFormat.getMediumDateFormat(lScreen).format(new Date()),
                ((TextView) lRows.get(0).findViewById(R.id.row_conversation_section_header_tv_date)).getText().toString());
        assertEquals("See you", ((QeConversationRowBase) lRows.get(1)).getConversation().getMessage());
        assertTrue(((QeConversationRowBase) lRows.get(1)).getConversation().isAnswer());
        assertTrue(imageRow(lScreen).getImgvSecond().getDrawable() instanceof BitmapDrawable);
        byte[] lPreview = imageAnswer().getThumbnail2Data();
        // The preview is scaled to 38% of the screen width, not to the photo's width. 360dp at
        // xhdpi is 720 px, so (int)(0.38 * 720) = (int) 273.6 = 273 px, while the photo itself is
        // 400 px wide.
        assertEquals((int) (0.38 * 720), BitmapFactory.decodeByteArray(lPreview, 0, lPreview.length).getWidth());
    }

    @Test
    public void selectedConversationsAreDeleted() throws Exception {
        // No photo answers, so the rows are the header, "Tea?" (sent last) at index 1 and
        // "Coffee?" at index 2.
        QeConversationActivity lScreen = conversationWithBob(0, null, "Coffee?", "Tea?");
        ListView lList = lScreen.findViewById(R.id.conversations_lv);
        View lCoffee = rows(lScreen).get(2);
        assertEquals("Coffee?", ((QeConversationRowBase) lCoffee).getConversation().getMessage());

        // A long press starts the list's choice mode with that row checked, and the action bar
        // then offers delete.
        lCoffee.performLongClick();
        assertEquals(1, lList.getCheckedItemCount());
        actionItem(lScreen.getWindow().getDecorView(), R.id.menu_conversations_actionbar_delete).performClick();
        // Deletion finishes in the background, so the stored conversations are awaited instead of
        // being read at once.
        waitUntil(() -> bob().getConversations().size() == 1);

        assertEquals("Tea?", bob().getConversations().iterator().next().getMessage());
        // Idling the main looper for a second lets the list refresh after the deletion; the 2
        // items left are the header and "Tea?".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, lList.getAdapter().getCount());
    }

    @Test
    public void rowsScrolledBackToCachedPreviewsShowNoSpinner() throws Exception {
        // Five photo answers make the list longer than the screen, so scrolling recycles rows.
        QeConversationActivity lScreen = conversationWithBob(5, "At the lake");
        ListView lList = lScreen.findViewById(R.id.conversations_lv);
        // Every visible row has its previews before the scroll starts, so any spinner seen later
        // comes from the scroll.
        waitUntil(() -> spinners(lList) == 0);

        // scrolled down, recycled rows start downloading the next previews; scrolled back before
        // those arrive, they show the cached ones of the first answers
        int lDistance = 2 * lList.getChildAt(1).getHeight();
        // Child 1 is an answer row rather than the date header, so twice its height moves by two
        // answer rows.
        lList.scrollListBy(lDistance);
        assertTrue(spinners(lList) > 0);
        lList.scrollListBy(-lDistance);
        // Waiting for both previews of every answer lets the downloads started by the scroll
        // finish before the final count.
        waitUntil(() -> bob().getConversations().stream().allMatch(c -> c.getThumbnail1Data() != null && c.getThumbnail2Data() != null));
        assertEquals(0, spinners(lList));
    }

    @Test
    public void splitViewerShowsBothFullPhotosZoomsSavesAndShares() throws Exception {
        QeConversationActivity lScreen = conversationWithBob(1, "At the lake");
        // Clicking the split-screen option in settings makes the next photo click open
        // QePhotoSplitActivity instead of the turning viewer that turningViewerTurnsPageOnShake
        // gets without it.
        QeSettingsActivity lSettings = Robolectric.buildActivity(QeSettingsActivity.class).setup().get();
        lSettings.findViewById(R.id.photo_viewing_splitscreen).performClick();

        imageRow(lScreen).getImgvFirst().performClick();
        QePhotoSplitActivity lSplit = next(QePhotoSplitActivity.class);
        // The viewer downloads the full photos; both stored files are awaited before its image is
        // checked.
        waitUntil(() -> imageAnswer().getFile1Data() != null && imageAnswer().getFile2Data() != null);
        ImageView lFirst = lSplit.findViewById(R.id.photo_preview_imgv_first);
        // A width of 400 proves that the full 400x300 photo made by picture is shown, not a scaled
        // preview.
        waitUntil(() -> lFirst.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) lFirst.getDrawable()).getBitmap().getWidth() == 400);

        // Tapping a photo in the split viewer opens it alone on a zoomable screen.
        tap(lFirst);
        QePhotoDetailActivity lDetail = next(QePhotoDetailActivity.class);
        TouchImageView lZoom = lDetail.findViewById(R.id.zoomWebView);
        assertNotNull(lZoom.getDrawable());
        // Two quick taps zoom in, and TouchImageView then draws through a matrix.
        doubleTap(lZoom);
        assertEquals(ImageView.ScaleType.MATRIX, lZoom.getScaleType());

        // Context-menu item 0 saves the shown photo and reports it with a toast; item 1 shares it
        // as a JPEG stream through a chooser.
        menu(lFirst, 0);
        assertEquals(lSplit.getString(R.string.saved_image), ShadowToast.getTextOfLatestToast());
        menu(lFirst, 1);
        Intent lChooser = shadowOf(lSplit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, lChooser.getAction());
        Intent lShare = lChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", lShare.getType());
        assertNotNull(lShare.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void turningViewerTurnsPageOnShake() throws Exception {
        // The accelerometer is added to the shadow SensorManager before the viewer starts, so it
        // is present when the viewer registers for it.
        SensorManager lSensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor lAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(lSensors).addSensor(lAccelerometer);
        QeConversationActivity lScreen = conversationWithBob(1, "At the lake");

        imageRow(lScreen).getImgvFirst().performClick();
        QePhotoTurningActivity lTurning = next(QePhotoTurningActivity.class);
        ViewPager lPages = lTurning.findViewById(R.id.photo_preview_vp_main);
        // Two pages, one for each photo of the answer.
        assertEquals(2, lPages.getAdapter().getCount());
        waitUntil(() -> imageAnswer().getFile1Data() != null);

        // A 30 m/s² push along x, on top of gravity along z, counts as a shake and turns the pager
        // from page 0 to page 1.
        shadowOf(lSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(lAccelerometer)
                .setValues(new float[]{30f, 0f, 9.8f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());

        assertEquals(1, lPages.getCurrentItem());
    }

    /**
     * Bob answers Alice: aImages times with a text and two photos, then with each of the texts;
     * Alice's app fetches them and she opens Bob's conversation from the main screen.
     */
    private QeConversationActivity conversationWithBob(int aImages, String aImageText, String... aTexts) throws Exception {
        // Answers are sent while switched to fBob and read while switched to fAlice, so every send
        // happens before fAlice's app starts.
        twoContacts();
        switchTo(fBob, "Bob");
        for (int i = 0; i < aImages; i++) {
            // Each photo answer uploads a red front picture and a blue back picture, and the
            // strings returned by the uploads are passed as the answer's two files.
            String lFront = call(l -> QeFilesController.uploadSharedImage(picture(Color.RED), l));
            String lBack = call(l -> QeFilesController.uploadSharedImage(picture(Color.BLUE), l));
            MessagingTestSupport.<String>call(l -> QeNotificationController.sendWhatsNewAnswer(fAliceId, aImageText, lFront, lBack, l));
        }
        for (String lText : aTexts) {
            // Text-only answers pass empty strings as both photo files.
            MessagingTestSupport.<String>call(l -> QeNotificationController.sendWhatsNewAnswer(fAliceId, lText, "", "", l));
        }
        switchTo(fAlice, "Alice");
        QeMainActivity lMain = (QeMainActivity) launch().get();
        // aImages photo answers plus one per text; for the first test, 1 + 1 = 2 conversations are
        // awaited.
        int lCount = aTexts.length + aImages;
        waitUntil(() -> bob().getConversations().size() == lCount);
        ListView lContacts = lMain.findViewById(R.id.contacts_lv);
        // The contact at position 0 of the main list is clicked and is expected to be fBob.
        lContacts.performItemClick(lContacts.getChildAt(0), 0, 0);
        return next(QeConversationActivity.class);
    }

    /**
     * A plain 400x300 picture in one color; its width is what the split viewer's check looks for.
     */
    private static Bitmap picture(int aColor) {
        Bitmap lBitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        lBitmap.eraseColor(aColor);
        return lBitmap;
    }

    /** Bob's answer with photos, as stored now. */
    private QeConversation imageAnswer() {
        // Only a photo answer has a first file, so the first such conversation is returned, or
        // null until one is stored.
        for (QeConversation lConversation : bob().getConversations()) {
            if (lConversation.getFile1() != null) {
                return lConversation;
            }
        }
        return null;
    }

    /** The list's rows as laid out now. */
    private static List<View> rows(QeConversationActivity aScreen) {
        // Idling the main looper for 100 ms first lets pending layout and adapter updates run, so
        // the children are current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView lList = aScreen.findViewById(R.id.conversations_lv);
        List<View> lRows = new ArrayList<>();
        for (int i = 0; i < lList.getChildCount(); i++) {
            lRows.add(lList.getChildAt(i));
        }
        // Every caller counts on the date header being the first row.
        assertTrue(lRows.get(0) instanceof QeConversationSectionHeader);
        return lRows;
    }

    /**
     * The first photo row laid out now, or null when none is on screen.
     */
    private static QeConversationRowImages imageRow(QeConversationActivity aScreen) {
        for (View lRow : rows(aScreen)) {
            if (lRow instanceof QeConversationRowImages) {
                return (QeConversationRowImages) lRow;
            }
        }
        return null;
    }


    /** The preview spinners the list's rows show now. */
    private static int spinners(ListView aList) {
        int lCount = 0;
        for (int i = 0; i < aList.getChildCount(); i++) {
            // A row may hold a spinner for each of its two photos; rows without them, such as the
            // header or text answers, give null and add nothing.
            for (int lId : new int[]{R.id.row_conversation_pb_imgv_first, R.id.row_conversation_pb_imgv_second}) {
                View lSpinner = aList.getChildAt(i).findViewById(lId);
                lCount += lSpinner != null && lSpinner.getVisibility() == View.VISIBLE ? 1 : 0;
            }
        }
        return lCount;
    }

    /** A long press on the view opens its context menu, where the item at that place is chosen. */
    private static void menu(View aView, int aItem) {
        aView.performLongClick();
        // The context menu is shown as an alert dialog whose items are clicked by position, and
        // idling the looper then runs the chosen action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(aItem);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void doubleTap(View aView) {
        long lTime = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            // Both presses share the first down time, start 100 ms apart, last 30 ms each and land
            // at (50, 50), close enough in time and place to count as a double tap.
            aView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + i * 100, MotionEvent.ACTION_DOWN, 50, 50, 0));
            aView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + i * 100 + 30, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        // Idling runs the gesture callbacks posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
