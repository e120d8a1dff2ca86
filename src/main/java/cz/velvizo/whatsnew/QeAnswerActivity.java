/*
 * Lets the user reply with text and optional front and back camera photos to one or more
 * questions, whose list is handed over through QeObjectStore under the key passed as the
 * "QUESTIONS" extra. Photos come back from QeCameraActivity through onActivityResult and are kept
 * as bitmaps. On send, the bitmaps are uploaded first with QeFilesController, and the returned
 * filenames go to sendAnswers, which calls QeNotificationController once per question and records
 * a QeConversation on each contact. If a send fails, setMessageToFront stores the answers locally
 * as unsent conversations with their image bytes. sendFromFront later replays such conversations
 * through uploadMessage and sendAnswers.
 */
package cz.velvizo.whatsnew;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;

import cz.velvizo.logging.Loggly;
import cz.velvizo.whatsnew.controler.QeFilesController;
import cz.velvizo.whatsnew.controler.QeNotificationController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeConversation;
import cz.velvizo.whatsnew.model.QeQuestion;
import cz.velvizo.whatsnew.utils.QeCameraUtils;
import cz.velvizo.whatsnew.utils.QeImageUtils;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

public class QeAnswerActivity extends QeBaseActivity {
    private static final String TAG = "QeAnswerActivity";
    /**
     * Each request code serves as both the startActivityForResult code and the permission request
     * code. onActivityResult uses it to pick which photo slot the returned image fills.
     */
    public static final int REQUEST_CODE_FRONT_CAMERA = 1;
    public static final int REQUEST_CODE_BACK_CAMERA = 2;
    public static final int RESULT_MSG_ERROR = 1;
    /**
     * Passed to setResult just before finishing, once the answer for the last question in
     * fQuestions has been recorded.
     */
    public static final int RESULT_MSG_SENT = 10;

    /**
     * Key of the QeObjectStore entry: popped in onCreate, pushed back in onPause and popped again
     * in onDestroy.
     */
    private String fQeustionsKey;
    private Context ctx;
    private GoogleApiClient client;
    /**
     * Replaced in onCreate by the popped list. Every send path loops over it, and the identity of
     * its last element decides when the activity finishes.
     */
    private ArrayList<QeQuestion> fQuestions = new ArrayList<QeQuestion>();
    /**
     * Non-null only between a successful camera result and a cancel tap. Its presence decides
     * whether a front upload happens and whether image bytes get stored.
     */
    private Bitmap fFrontBitmap;
    /**
     * Holds the server name returned by the front upload, so a later back-upload callback can send
     * both names together.
     */
    public String fFrontPhotoFilename = null;
    private Bitmap fBackBitmap;
    public String fBackPhotoFilename = null;
    /**
     * Starts true. While it is true, sendAnswers takes the branch that sends to every question's
     * contact and ignores its contactId argument, unless fromFront marks a replay.
     */
    private boolean fTextMessageViewFlag = true;
    /**
     * Sent to the camera screen as the "flash_mode" extra, 1 when set and 0 otherwise.
     */
    private boolean fAutoFlashFlag = false;
    /**
     * Captured when send is tapped, so upload callbacks and setMessageToFront use the text as it
     * was at that moment.
     */
    private String mTextMessage;
    /**
     * Created fresh on every send tap and dismissed on success, failure or empty input.
     * sendMessageFailed dereferences it without a null check.
     */
    private Dialog fOverlayDialog;
    ImageButton mImageBtnFrontCancel;
    ImageButton mImageBtnBackCancel;
    EditText mEtMessage;


    /**
     * Only "FrontCamera" or "BackCamera" opens a camera immediately after creation. Null or any
     * other value leaves the screen idle.
     */
    private String cameraCode;

    /**
     * Set on the first setMessageToFront call, so unsent copies are stored once even if several
     * callbacks fail.
     */
    boolean areMessagesSent  = false;


    /**
     * Picks each of the length characters uniformly from characters, using a new Random per call.
     * For example, ("ab", 3) may give "bab". A length of 0 gives an empty string. An empty
     * characters string makes nextInt(0) throw IllegalArgumentException.
     */
    public static String generateString(String characters, int length) {
        Random rng = new Random();
        char[] text = new char[length];
        for (int i = 0; i < length; i++) {
            text[i] = characters.charAt(rng.nextInt(characters.length()));
        }
        return new String(text);
    }


    @Override
    protected void onPause(){
        super.onPause();
        // Returns the list to the store so a later onCreate with the same key can pop it again.
        QeObjectStore.getDefault().pushStrong(fQeustionsKey, fQuestions);


    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Removes the entry that onPause pushed, so the list does not outlive the activity in the
        // store.
        QeObjectStore.getDefault().pop(fQeustionsKey);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_answer);
        ctx = this;

        // Requires the launching intent to carry extras, because getExtras() returning null would
        // throw here.
        fQeustionsKey = getIntent().getExtras().getString("QUESTIONS");
        cameraCode = getIntent().getExtras().getString("CAMERA_CODE");
        // pop removes the entry, so from here until onPause this activity is the only holder of
        // the list.
        fQuestions = (ArrayList<QeQuestion>) QeObjectStore.getDefault().pop(fQeustionsKey);

        // Null when the key is unknown or the entry was already popped. The else branch then skips
        // all view setup, since finish() does not stop onCreate by itself.
        if (fQuestions == null){
            Toast.makeText(this, "Error occurred. Please, try again.", Toast.LENGTH_SHORT).show();
            finish();
        }
        else {

            ActionBar ab = getSupportActionBar();

            // More than one question gives a counted title, otherwise the first contact's name.
            // The catch also covers an empty list, where get(0) throws IndexOutOfBoundsException.
            try {
                if (fQuestions.size() > 1) {
                    ab.setTitle(getString(R.string.answer_title_recipients, fQuestions.size()));
                } else {
                    ab.setTitle(fQuestions.get(0).getContact().getName());
                }
                ab.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            RelativeLayout infoList = (RelativeLayout) findViewById(R.id.answer_infolist);

            // A single recipient hides the recipient info list. Its last date is formatted with
            // the device's locale date format.
            if (fQuestions.size() == 1){
                infoList.setVisibility(View.GONE);
                QeQuestion q = fQuestions.get(0);
                DateFormat formatDate = android.text.format.DateFormat.getDateFormat(this);
                DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(this);

                String formattedDate = formatDate.format(q.getLastDate());
                if (formattedDate.lastIndexOf("/") == -1)
                    formattedDate.lastIndexOf(".");
            }
            else if (fQuestions.size() < 1){
                Toast.makeText(this, getString(R.string.answer_select_one_recipient), Toast.LENGTH_SHORT).show();
                finish();
            }

            RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.answer_rl_main);
            final ImageButton sendButton = (ImageButton) findViewById(R.id.btn_send_answer);
            RelativeLayout sendHolder = (RelativeLayout) findViewById(R.id.rl_btn_send_holder);
            final ImageView mImgvFrontImage = (ImageView) findViewById(R.id.answer_front_image);
            final ImageView mImgvBackImage = (ImageView) findViewById(R.id.answer_back_image);
            final RelativeLayout frontLayout = (RelativeLayout) findViewById(R.id.answer_front);
            final RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.answer_back);
            final RelativeLayout textLayout = (RelativeLayout) findViewById(R.id.answer_text);
            mEtMessage = (EditText) findViewById(R.id.answer_text_msg);
            mImageBtnFrontCancel = (ImageButton) findViewById(R.id.answer_front_cancel_btn);
            mImageBtnBackCancel = (ImageButton) findViewById(R.id.answer_back_cancel_btn);

            // A tap on the front photo area opens the front camera. A right swipe on any of these
            // areas closes the screen without sending.
            frontLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
                public void onSwipeRight() {
                    finish();
                }

                @Override
                public void onClick() {
                    openFrontCamera();
                    super.onClick();
                }

            });

            backLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
                public void onSwipeRight() {
                    finish();
                }

                @Override
                public void onClick() {
                    openBackCamera();
                    super.onClick();
                }

            });

            // The main and text areas only react to right swipes, so taps there pass through to
            // their children.
            mainLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
                public void onSwipeRight() {
                finish();
            }

            });

            textLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
                public void onSwipeRight() {
                finish();
            }
            });

            // Clearing the bitmap is what makes the next send skip the front upload. The filename
            // is cleared too, so a later back-only send reports no front name.
            mImageBtnFrontCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mImgvFrontImage.setImageDrawable(null);
                    fFrontBitmap = null;
                    fFrontPhotoFilename = null;
                    mImageBtnFrontCancel.setVisibility(View.GONE);
                }
            });

            mImageBtnBackCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mImgvBackImage.setImageDrawable(null);
                    fBackBitmap = null;
                    fBackPhotoFilename = null;
                    mImageBtnBackCancel.setVisibility(View.GONE);
                }
            });

            // The holder and the button share one handler, so a tap anywhere around the send
            // button also sends.
            sendHolder.setOnClickListener((View view) -> {
                performOnSendClick(sendButton);
            });

            sendButton.setOnClickListener((View view) -> {
                performOnSendClick(sendButton);
            });


            // Asks for camera permission as soon as the screen opens. openFrontCamera and
            // openBackCamera recheck it before launching.
            if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions((Activity) ctx, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CODE_FRONT_CAMERA);

            }

            // Lets the caller jump straight to a camera. This runs after the permission request,
            // so without a grant it shows the permission toast instead.
            if (cameraCode != null) {
                if (cameraCode.equals("FrontCamera")) {
                    openFrontCamera();

                } else if (cameraCode.equals("BackCamera")) {
                    openBackCamera();
                }
            }
        }


    }

    /**
     * Launches the camera screen only when a front camera exists and permission is granted.
     * Otherwise, a missing permission wins over a missing camera: it toasts and asks again. The
     * result arrives in onActivityResult under REQUEST_CODE_FRONT_CAMERA.
     */
    private void openFrontCamera() {
        if (findFrontFacingCamera() != -1 && ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(QeAnswerActivity.this, QeCameraActivity.class);
            // CLEAR_TOP makes a QeCameraActivity already in the task come to the top instead of
            // stacking a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("request_code", REQUEST_CODE_FRONT_CAMERA);
            intent.putExtra("flash_mode", fAutoFlashFlag ? 1 : 0);
            startActivityForResult(intent, REQUEST_CODE_FRONT_CAMERA);
        } else {
            if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Requires camera permission which is currently disallowed. Please allow.", Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions((Activity) ctx, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CODE_FRONT_CAMERA);
            } else {
                Toast.makeText(this, "Front camera not found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Mirrors openFrontCamera with the back camera and REQUEST_CODE_BACK_CAMERA. The permission
     * request here uses REQUEST_CODE_FRONT_CAMERA.
     */
    private void openBackCamera() {
        if (findBackFacingCamera() != -1 && ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(QeAnswerActivity.this, QeCameraActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("request_code", REQUEST_CODE_BACK_CAMERA);
            intent.putExtra("flash_mode", fAutoFlashFlag ? 1 : 0);
            startActivityForResult(intent, REQUEST_CODE_BACK_CAMERA);
        } else {
            if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Requires camera permission which is currently disallowed. Please allow.", Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions((Activity) ctx, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CODE_FRONT_CAMERA);
            } else {
                Toast.makeText(this, "Back camera not found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Chooses one of three exclusive paths by which bitmaps exist. With a front photo, it uploads
     * front, then back if present, then sends. With only a back photo, it uploads back, then
     * sends. With neither, it sends the text directly, or restores the UI when the text is empty
     * too. Uploads are asynchronous, so this method returns before anything is sent.
     */
    private void performOnSendClick(ImageButton sendButton) {

        fOverlayDialog = new Dialog(this, android.R.style.Theme_Panel);

        fOverlayDialog.show();

        // The progress bar replaces the send button until the activity finishes, or until the
        // empty-input case or sendMessageFailed hides it.
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.send_progress);
        sendButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        mTextMessage = mEtMessage.getText().toString();

        if(fFrontBitmap!= null){
            //Send message when front image is not null
            QeFilesController.uploadSharedImage(fFrontBitmap, new IQeRemoteActionListener<String, String>() {
                @Override
                public void onSuccess(String result) {
                    fFrontPhotoFilename = result;

                    if(fBackBitmap != null){
                        QeFilesController.uploadSharedImage(fBackBitmap, new IQeRemoteActionListener<String, String>() {
                            @Override
                            public void onSuccess(String result) {
                                fBackPhotoFilename = result;
                                // An empty text becomes null, so a photo-only answer carries no
                                // message. fromFront false makes sendAnswers treat this as a live
                                // send from this screen.
                                sendAnswers("", mTextMessage.equals("") ? null : mTextMessage, fFrontPhotoFilename, fBackPhotoFilename, false, null);
                                fOverlayDialog.dismiss();;
                                Toast.makeText(QeApplication.getAppContext(), R.string.answer_message_sent, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(String errorInfo) {
                                Loggly.e("UploadDataToServer", "An error has occurred while uploading front image");
                                fOverlayDialog.dismiss();
                                sendMessageFailed();
                            }
                        });
                    }
                    else{
                        // Only a front photo was taken here, so fBackPhotoFilename is null, unless
                        // an earlier send left a name that no cancel tap cleared.
                        sendAnswers("", mTextMessage.equals("") ? null : mTextMessage, fFrontPhotoFilename, fBackPhotoFilename, false, null);
                        fOverlayDialog.dismiss();
                        Toast.makeText(QeApplication.getAppContext(), R.string.answer_message_sent, Toast.LENGTH_SHORT).show();
                    }



                }
                @Override
                public void onError(String errorInfo) {
                    Loggly.e("UploadDataToServer", "An error has occurred while uploading front image");
                    fOverlayDialog.dismiss();
                    sendMessageFailed();
                }

            });
        }
        // The extra fFrontBitmap == null test keeps this from running when both photos exist,
        // because the front callback chain already uploads the back photo.
        if(fBackBitmap != null && fFrontBitmap == null){
            //Send only message with backphoto (frontphoto is null)
            QeFilesController.uploadSharedImage(fBackBitmap, new IQeRemoteActionListener<String, String>() {
                @Override
                public void onSuccess(String result) {
                    fBackPhotoFilename = result;
                    sendAnswers("", mTextMessage.equals("") ? null : mTextMessage, fFrontPhotoFilename, fBackPhotoFilename, false, null);
                    Toast.makeText(QeApplication.getAppContext(), "Message successfully sent", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String errorInfo) {
                    Loggly.e("UploadDataToServer", "An error has occurred while uploading back image");
                    fOverlayDialog.dismiss();
                    sendMessageFailed();
                }
            });
        }
        // The empty case needs all three to be missing. For example, text "hi" with no photos
        // reaches the else branch and calls sendAnswers("", "hi", null, null, false).
        if(mTextMessage .equals("") && fBackBitmap==null && fFrontBitmap == null){
            sendButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            fOverlayDialog.dismiss();
            Toast.makeText(this,
                    "Take at least one photo or choose text reponse", Toast.LENGTH_SHORT).show();
        }
        else {
            //Send only message (both photos are null)
            if (fBackBitmap == null && fFrontBitmap == null)
                sendAnswers("", mTextMessage, null, null, false, null);
        }
    }


    /**
     * Only RESULT_OK results change state. Any other result is just logged, and existing photos
     * stay as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case REQUEST_CODE_FRONT_CAMERA: {
                    ImageView imgv = (ImageView) findViewById(R.id.answer_front_image);

                    // If data or its "filename" extra is missing, the previous front bitmap
                    // (possibly null) is shown again, and the cancel button still becomes visible.
                    if (data != null)
                        if (data.getStringExtra("filename") != null)
                            fFrontBitmap = QeCameraUtils.getResizedRotatedBitmapFromFile(data.getStringExtra("filename"));

                    // The bitmap is loaded resized and rotated from the file the camera screen
                    // wrote, and this in-memory bitmap is what later gets uploaded.
                    imgv.setImageBitmap(fFrontBitmap);
                    mImageBtnFrontCancel.setVisibility(View.VISIBLE);
                    break;
                }
                case REQUEST_CODE_BACK_CAMERA: {

                    ImageView imgv = (ImageView) findViewById(R.id.answer_back_image);


                    // Same missing-data rule as the front case: the old back bitmap stays in
                    // place.
                    if (data != null)
                        if (data.getStringExtra("filename") != null)
                            fBackBitmap = QeCameraUtils.getResizedRotatedBitmapFromFile(data.getStringExtra("filename"));

                    imgv.setImageBitmap(fBackBitmap);
                    mImageBtnBackCancel.setVisibility(View.VISIBLE);

                    break;
                }
                default:{
                    // Permission requests reuse these codes, but they are not delivered here. Only
                    // unexpected activity results land in this branch.
                    Log.e(TAG, "Unknown request code returned from activity");
                    break;
                }
            }

        }
        else{
            Log.e(TAG, "Activity returned error result");
        }

    }

    /**
     * Sends one answer per question and, on each success, records it locally as a shown answer
     * conversation. The contactId argument is used only when fromFront is true (a replay, whose
     * instance has no questions). In every other case, each question's own contact id is used. Filenames
     * must already be server names returned by uploadSharedImage. aReplayed is the stored conversation
     * a replay sends, null for a live send.
     */
    private void sendAnswers(final String contactId, final String aMessage, final String aFrontFilename, final String aBackFilename, boolean fromFront, final QeConversation aReplayed) {

        Log.i("MessageFront", "SendAnswers" + aMessage + " " + aFrontFilename + " " + aBackFilename + " " + fromFront);
        if (fTextMessageViewFlag && !fromFront) {
            Log.i("MessageFront", "Going to send TextMessages");
            for (final QeQuestion question : fQuestions) {
                Loggly.i("UserAction", "Sending text answer to contactId: " + question.getContact().getId());
                QeNotificationController.sendWhatsNewAnswer(question.getContact().getId(), aMessage, aFrontFilename, aBackFilename, new IQeRemoteActionListener<String, String>() {
                    @Override
                    public void onSuccess(String result) {
                        // Each recorded answer gets a fresh random UUID, so repeated sends never
                        // share an id locally.
                        String answerId = UUID.randomUUID().toString();
                        QeConversation conversation = new QeConversation(question.getContact(), answerId, new Date(), aMessage, aFrontFilename, aBackFilename);
                        conversation.setIsAnswer(true);
                        conversation.setShowed(true);
                        question.getContact().getConversations().add(conversation);
                        question.getContact().updateLastInteraction();

                        // Removing the question from the shared data context takes it off the
                        // app-wide list of open questions, even while this activity still holds it
                        // in fQuestions.
                        QeApplication.getDataContext().getQuestions().remove(question);

                        // This is an identity check against the final list element. The activity
                        // finishes when that element's callback succeeds, whether or not earlier
                        // questions' callbacks have arrived.
                        if (QeAnswerActivity.this.fQuestions.get(QeAnswerActivity.this.fQuestions.size()-1) == question){
                            Toast.makeText(QeApplication.getAppContext(), "Message successfully sent", Toast.LENGTH_SHORT).show();
                            setResult(RESULT_MSG_SENT);
                            fOverlayDialog.dismiss();
                            finish();
                        }
                    }

                    @Override
                    public void onError(String errorInfo) {
                            // Any single failure hands off to sendMessageFailed. Its flag-guarded
                            // setMessageToFront stores every question as unsent only once.
                            sendMessageFailed();
                    }
                });


            }
        } else { //ImageView

            // Unlike the text branch, this one also embeds the photos in the local conversation.
            // Each is stored as a quality-100 JPEG plus a thumbnail resized to the preferred
            // preview width.
            if (!fromFront){
                Log.i("MessageFront", "Not in front, going to send");
                for (final QeQuestion question : fQuestions) {
                    Loggly.i("UserAction", "Sending image answer to contactId: " + question.getContact().getId());
                    QeNotificationController.sendWhatsNewAnswer(question.getContact().getId(), aMessage, aFrontFilename, aBackFilename, new IQeRemoteActionListener<String, String>() {
                        @Override
                        public void onSuccess(String result) {
                            String answerId = UUID.randomUUID().toString();
                            QeConversation conversation = new QeConversation(question.getContact(), answerId, new Date(), aMessage, aFrontFilename, aBackFilename);
                            if (fFrontBitmap != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                fFrontBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                byte[] byteArray = stream.toByteArray();
                                conversation.setFile1Data(byteArray);
                                ByteArrayOutputStream streamThumbnail = new ByteArrayOutputStream();
                                Bitmap thumbnailBitmap = QeImageUtils.resizeBitmap(fFrontBitmap, QeDataContext.getPrefferedPreviewWidth());
                                thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamThumbnail);
                                conversation.setThumbnail1Data(streamThumbnail.toByteArray());
                            }

                            if (fBackBitmap != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                fBackBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                byte[] byteArray = stream.toByteArray();
                                conversation.setFile2Data(byteArray);
                                ByteArrayOutputStream streamThumbnail = new ByteArrayOutputStream();
                                Bitmap thumbnailBitmap = QeImageUtils.resizeBitmap(fBackBitmap, QeDataContext.getPrefferedPreviewWidth());
                                thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamThumbnail);
                                conversation.setThumbnail2Data(streamThumbnail.toByteArray());
                            }
                            conversation.setIsAnswer(true);
                            conversation.setShowed(true);
                            question.getContact().getConversations().add(conversation);
                            question.getContact().updateLastInteraction();
                            QeApplication.getDataContext().getQuestions().remove(question);

                            if (QeAnswerActivity.this.fQuestions.get(QeAnswerActivity.this.fQuestions.size()-1) == question){
                                setResult(RESULT_MSG_SENT);
                                fOverlayDialog.dismiss();
                                finish();
                            }



                        }

                        @Override
                        public void onError(String errorInfo) {
                            sendMessageFailed();
                        }
                    });


                }
            } else {
                // The replay case sends once to the given contact. A failed send puts the stored
                // conversation back to unsent, so a later sendFromFront retries it.
                Log.i("MessageFront", "In front");

                Loggly.i("UserAction", "Sending image answer to contactId: " + contactId);
                System.out.println();
                QeNotificationController.sendWhatsNewAnswer(contactId, aMessage, aFrontFilename, aBackFilename, new IQeRemoteActionListener<String, String>() {
                    @Override
                    public void onSuccess(String result) {
                    }

                    @Override
                    public void onError(String errorInfo) {
                        setAsSended(aReplayed, false);
                    }
                });
            }
        }

    }

    /**
     * Restores the UI after a failed send and then stores the answers locally. The toast always
     * blames the connection, whatever errorInfo says.
     */
    private void sendMessageFailed(){
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.send_progress);
        progressBar.setVisibility(View.GONE);
        fOverlayDialog.dismiss();
        Toast.makeText(this, "Internet connection missing.", Toast.LENGTH_SHORT).show();
        setMessageToFront();
    }

    /**
     * Returns the index of the first camera reporting front facing, or -1 when none does,
     * including when the device reports zero cameras.
     */
    private int findFrontFacingCamera() {

        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }

        return cameraId;

    }

    /**
     * Same search as findFrontFacingCamera, but for the first back-facing camera.
     */
    private int findBackFacingCamera() {

        int cameraId = -1;
        // Search for the back facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }

        return cameraId;

    }

    /**
     * Stores one unsent answer conversation per question, at most once per activity instance
     * thanks to synchronized and areMessagesSent. The image bytes are kept so sendFromFront can
     * upload them later. The filenames are generated locally, not returned by the upload server.
     * The activity finishes after the last question.
     */
    public synchronized void setMessageToFront() {


        if(areMessagesSent){
            return;
        }

        areMessagesSent = true;

        String frontPhotoFilename = null;
        String backPhotoFilename = null;

        for (final QeQuestion question : fQuestions) {

            String answerId = UUID.randomUUID().toString();

            System.out.println("TEST CYKLU" + question.getContact().getConversations());

            // A new random name is generated for each question while a bitmap exists. For example,
            // "c3ai1f" becomes "c3ai1f.jpeg", drawn from the 15-character alphabet.
            if (fFrontBitmap != null)
                frontPhotoFilename = generateString("abcdefghi123456", 6) + ".jpeg";

            if (fBackBitmap != null)
                backPhotoFilename = generateString("abcdefghi123456", 6) + ".jpeg";

            QeConversation conversation = new QeConversation(question.getContact(), (answerId), new Date(), mTextMessage, frontPhotoFilename, backPhotoFilename);

            // The bytes stored here are what uploadMessage decodes back into bitmaps during a
            // replay.
            if (fFrontBitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                fFrontBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                conversation.setFile1Data(byteArray);
                ByteArrayOutputStream streamThumbnail = new ByteArrayOutputStream();
                Bitmap thumbnailBitmap = QeImageUtils.resizeBitmap(fFrontBitmap, QeDataContext.getPrefferedPreviewWidth());
                thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamThumbnail);
                conversation.setThumbnail1Data(streamThumbnail.toByteArray());
            }

            if (fBackBitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                fBackBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                conversation.setFile2Data(byteArray);
                ByteArrayOutputStream streamThumbnail = new ByteArrayOutputStream();
                Bitmap thumbnailBitmap = QeImageUtils.resizeBitmap(fBackBitmap, QeDataContext.getPrefferedPreviewWidth());
                thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamThumbnail);
                conversation.setThumbnail2Data(streamThumbnail.toByteArray());
            }
            conversation.setIsAnswer(true);
            conversation.setShowed(true);
            // The false flag is what sendFromFront looks for when picking conversations to replay.
            conversation.setfIsSended(false);
            Log.i("Unsent Message", "Adding: " + answerId);
            question.getContact().getConversations().add(conversation);
            // Writes the conversation to the database after adding it in memory. A SQLException is
            // only printed, so the in-memory copy stays either way.
            try {
                conversation.getContact().getConversations().update(conversation);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            question.getContact().updateLastInteraction();



            QeApplication.getDataContext().getQuestions().remove(question);

            if (fQuestions.get(fQuestions.size() - 1) == question) {
                setResult(RESULT_MSG_SENT);
                finish();
            }


        }
    }

    /**
     * Replays every unsent conversation of the contact. It iterates a copy, because setAsSended
     * and the send callbacks can change the contact's conversation collection during the loop.
     * Each conversation is marked sent right after its upload is started, before any result. The
     * upload and send error callbacks call setAsSended(qc, false) to undo that.
     */
    public void sendFromFront(QeContact contact) {
        Log.i("Unsetn Messages", "Going to send unsent messages");

        if (contact.getConversations() == null)
            return;

        ArrayList<QeConversation> clonedConversations = new ArrayList<>(contact.getConversations());

        for (QeConversation qc: clonedConversations) {
            if (qc.isfIsSended())
                continue;
            Log.i("Unsent Message", "Found unsent message with id " + qc.getId());


            uploadMessage(qc.getMessage(), qc.getFile1Data(), qc.getFile2Data(), qc);

            Log.i("Unsent Message", "Message uploaded: " + qc.getId() + " " + qc.getFile1() + " " + qc.getFile2());

            setAsSended(qc, true);

        }

    }

    /**
     * Sets the flag, persists it through the conversations DAO, then notifies the contact.
     * Persistence errors are only printed, and the notification still fires.
     */
    public void setAsSended(QeConversation qc, boolean sended) {
        qc.setfIsSended(sended);
        try {
            QeApplication.getDataContext().getDatabaseHelper().getDaoConversations().update(qc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        qc.getContact().notifyManualChange("conversations");
    }

    /**
     * Decodes the stored JPEG bytes back into bitmaps and follows the same three-way upload logic
     * as performOnSendClick. It then calls sendAnswers with the conversation's contact id and
     * fromFront true. The local bitmaps shadow the fields, so a replay never touches the photos
     * currently on screen.
     */
    private void uploadMessage(final String message, final byte[] byteArrImage1, final byte[] byteArrImage2, final QeConversation qc) {

        Log.i("MessageFront", "Upload message starting");
        Log.i("MessageFront", "Msg:" + message + " " + (byteArrImage1 != null ? byteArrImage1.length : "null") + " " + (byteArrImage2 != null ? byteArrImage2.length : "null"));
        Bitmap fFrontBitmap;
        Bitmap fBackBitmap;

        if (byteArrImage1 != null) {
            fFrontBitmap = BitmapFactory.decodeByteArray(byteArrImage1, 0, byteArrImage1.length);
        } else {
            fFrontBitmap = null;
        }

        if (byteArrImage2 != null) {
            fBackBitmap = BitmapFactory.decodeByteArray(byteArrImage2, 0, byteArrImage2.length);;
        } else {
            fBackBitmap = null;
        }

        // Single-element arrays let the anonymous callbacks store the uploaded names, since
        // captured locals must be effectively final.
        final String[] fFrontPhotoFilename = new String[1];
        final String[] fBackPhotoFilename = new String[1];

        if (fFrontBitmap != null) {
            Log.i("MessageFront", "FrontBitmap not null");
            final Bitmap finalFBackBitmap1 = fBackBitmap;
            QeFilesController.uploadSharedImage(fFrontBitmap, new IQeRemoteActionListener<String, String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i("MessageFront", "Uploading image sucess " + result);
                    fFrontPhotoFilename[0] = result;
                    if (finalFBackBitmap1 != null) {
                        Log.i("MessageFront", "Uploading back image");
                        QeFilesController.uploadSharedImage(finalFBackBitmap1, new IQeRemoteActionListener<String, String>() {
                            @Override
                            public void onSuccess(String result) {
                                Log.i("MessageFront", "Uploading back image sucess " + result);
                                fBackPhotoFilename[0] = result;
                                sendAnswers(qc.getContact().getId(), message.equals("") ? null : message, fFrontPhotoFilename[0], fBackPhotoFilename[0], true, qc);
                                Toast.makeText(QeApplication.getAppContext(), R.string.answer_message_sent, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(String errorInfo) {
                                // A failed back upload puts the conversation back to unsent, so a
                                // later sendFromFront will retry it.
                                setAsSended(qc, false);
                                Loggly.e("UploadDataToServer", "An error has occurred while uploading front image");
                            }
                        });
                    } else {
                        Log.i("MessageFront", "Going to send message");
                        sendAnswers(qc.getContact().getId(), message.equals("") ? null : message, fFrontPhotoFilename[0], fBackPhotoFilename[0], true, qc);
                        Toast.makeText(QeApplication.getAppContext(), R.string.answer_message_sent, Toast.LENGTH_SHORT).show();
                    }


                }

                @Override
                public void onError(String errorInfo) {
                    setAsSended(qc, false);
                    Loggly.e("UploadDataToServer", "An error has occurred while uploading front image");
                }
            });
        }

        // As in performOnSendClick, this runs only when there is no front image. When both exist,
        // the front callback chain uploads the back image.
        if (fBackBitmap != null && fFrontBitmap == null) {
            Log.i("MessageFront", "BackBitmap and FrontBitmap not null");
            QeFilesController.uploadSharedImage(fBackBitmap, new IQeRemoteActionListener<String, String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i("MessageFront", "Uploading image sucess " + result);
                    fBackPhotoFilename[0] = result;
                    Log.i("MessageFront", "Going to send image");
                    sendAnswers(qc.getContact().getId(), message.equals("") ? null : message, fFrontPhotoFilename[0], fBackPhotoFilename[0], true, qc);
                    Toast.makeText(QeApplication.getAppContext(), "Message successfully sent", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String errorInfo) {
                    setAsSended(qc, false);
                    Loggly.e("UploadDataToServer", "An error has occurred while uploading back image");
                }
            });
        }
        // A text-only replay passes the stored message unchanged, so an empty string is not turned
        // into null here.
        if (fBackBitmap == null && fFrontBitmap == null) {
            Log.i("MessageFront", "OnlyMessage");
            sendAnswers(qc.getContact().getId(), message, null, null, true, qc);
        }

    }


    protected void closeActivity(){
        finish();
    }

    /**
     * Asks for the soft keyboard for the message field after giving the field focus.
     */
    private void forceKeyboardToOpen() {
        mEtMessage.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(mEtMessage, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Handler handler = new Handler();
        // Every resume posts a new delayed request 500 ms later on the main thread. It still runs
        // if the activity has started finishing in the meantime.
        handler.postDelayed(() -> {
            forceKeyboardToOpen();
        }, 500);

    }

    @Override
    protected void onPostResume(){
        super.onPostResume();
    }
}
