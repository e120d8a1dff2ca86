/*
 * Handles incoming push notifications delivered as broadcasts, using the "id", "category",
 * "userId" and further extras of the intent. It first asks the server to delete the notification,
 * then maps the category to a number and runs one branch. The branches record a poke as a
 * question, save a message into a conversation, open a conversation screen, ask the user about
 * contact authorization through dialogs, or mark the local user's email as verified. Every
 * exception is caught in onReceive and only printed. The two dialog fields let the same receiver
 * instance skip a request while its earlier dialog of that kind is still showing.
 */
package cz.velvizo.whatsnew.receivers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;

import cz.velvizo.logging.Loggly;
import cz.velvizo.whatsnew.QeAnswerActivity;
import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.QeConversationActivity;
import cz.velvizo.whatsnew.QeObjectStore;
import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.controler.QeContactController;
import cz.velvizo.whatsnew.controler.QeNotificationController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeConversation;
import cz.velvizo.whatsnew.model.QeLocalUser;
import cz.velvizo.whatsnew.model.QeQuestion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
    Notifications:
        - WhatsNew = Poking we recieved
        - WhatsNewAnswer = Message we recieved
        - OpenAnswer = Event we post so it opens the answer question page
        - AuthorizeUserAsContact = Request to authorise user as contact
        - UserAuthorizeContact = Request to check user authorisation (ask him if he wants to authorise my user as a contact)
        - EmailConfirmed = Server succesfully confirmed email of our user, the local user is marked as verified
 */

public class QeNotificationReceiver extends BroadcastReceiver {

    //region Public Methods
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("NOTIFICATION", "Received notification");

        // Any exception is printed and swallowed here, including the UnsupportedOperationException
        // for an unknown category and a NullPointerException when the intent has no extras.
        try {
            this.attemptOnRecieve(context, intent);
        } catch (Exception e){
            e.printStackTrace();
        }

    }
    //endregion

    //region Private Methods
    private void attemptOnRecieve(Context context, Intent intent) {
        Bundle extra = intent.getExtras();

        // The notification id, category and user id are logged before any handling, so even
        // notifications that fail later leave a trace.
        Loggly.i("Notification", QeApplication.getAppContext().getResources().getString(R.string.loggly_receive_notification_format, "BroadcastReceiver", extra.getString("id"), extra.getString("category"), extra.getString("userId")));

        boolean isInForeground = false;
        String id = extra.getString("id");

        // Only a broadcast whose action equals this receiver's full class name counts as arriving
        // while the app is in the foreground; any other action is handled as background. Both
        // paths delete the notification on the server and ignore the outcome.
        if ("cz.velvizo.whatsnew.QeNotificationReceiver".equals(intent.getAction())) {
            isInForeground = true;

            QeNotificationController.deleteNotification(id, new IQeRemoteActionListener<String, String>() {
                @Override
                public void onSuccess(String result) {

                }

                @Override
                public void onError(String errorMessage) {

                }
            });
        } else {
            QeNotificationController.deleteNotification(id, new IQeRemoteActionListener<String, String>() {
                @Override
                public void onSuccess(String result) {

                }

                @Override
                public void onError(String errorMessage) {

                }
            });
        }

        Log.i("NOTIFICATION", "App was on foreground " + isInForeground);

        int notificationType = -1;
        String category = extra.getString("category");

        // Switching on a null category throws NullPointerException, which ends handling through
        // the catch in onReceive.
        switch (category) {
            case "WhatsNew":
                notificationType = 0;
                break;
            case "WhatsNewAnswer":
                notificationType = 1;
                break;
            case "OpenAnswer":
                notificationType = 2;
                break;
            case "AuthorizeUserAsContact":
                notificationType = 3;
                //Request for authorisation, answered through a dialog
                break;
            case "UserAuthorizeContact":
                notificationType = 4;
                //Request for authorisation check, answered through a dialog; contacts are refreshed afterwards
                break;
            case "EmailConfirmed":
                notificationType = 5;
                break;
            default:
                // An unrecognized category stops handling here, so no branch below runs for it.
                throw new UnsupportedOperationException();
        }

        if (notificationType == 0) {
            //Poke received: vibrate in foreground, otherwise open the answer screen
            QeContact contact = null;

            // Linear scan of all stored contacts for the sender's id; a sender that is not a known
            // contact is ignored.
            for (QeContact indexContact : QeApplication.getDataContext().getContacts()) {
                if (indexContact.getId().equals(extra.getString("userId"))) {
                    contact = indexContact;
                    break;
                }
            }

            if (contact != null) {
                QeQuestion ques = null;

                // Takes the first question already linked to this contact. For example, a second
                // poke from the same contact reuses the question created by the first one.
                for (QeQuestion indexQuestion : QeApplication.getDataContext().getQuestions()) {
                    if (indexQuestion.getContact().getId().equals(contact.getId())) {
                        ques = indexQuestion;
                        break;
                    }
                }

                if (ques == null) {
                    // Date(String) is the deprecated parsing constructor and throws
                    // IllegalArgumentException on text it cannot read, ending handling before any
                    // question is added.
                    ques = new QeQuestion(contact, new Date(extra.getString("date")));
                    QeApplication.getDataContext().getQuestions().add(ques);

                    // In the foreground the user only feels a vibration. In the background the
                    // answer screen opens for this single question.
                    if (isInForeground) {
                        this.vibrate(context);
                    } else {
                        this.answerQuestion(ques);
                    }

                    return;
                } else {
                    // A repeated poke only moves the existing question's date forward; no second
                    // question is added.
                    ques.setLastDate(new Date(extra.getString("date")));
                    if (isInForeground) {
                        this.vibrate(context);
                    } else {
                        this.answerQuestion(ques);
                    }

                }
            }

        } else if (notificationType == 1) {
            //Save the received message into the contact's conversations
            QeContact contact = null;

            for (QeContact indexContact : QeApplication.getDataContext().getContacts()) {
                if (indexContact.getId().equals(extra.getString("userId"))) {
                    contact = indexContact;
                    break;
                }
            }

            if (contact != null) {
                try {
                    // The interaction time is updated before the message is built, so it changes
                    // even if building or saving the message then fails.
                    contact.updateLastInteraction();
                    QeConversation conversationQuestion;

                    // An empty "file1" or "file2" extra means no attachment and becomes null. If
                    // either extra is missing, isEmpty throws here, the catch below prints it, and
                    // the message is not saved.
                    Log.i("Saving message", extra.getString("date") + " - " + extra.getString("message") + " - " + (extra.getString("file1").isEmpty() ? null : extra.getString("file1")) + " - " + (extra.getString("file2").isEmpty() ? null : extra.getString("file2")));

                    // Adding to an ORMLite foreign collection also inserts the row into the
                    // database.
                    ForeignCollection<QeConversation> foreignQuestions = contact.getConversations();
                    // The notification id is reused as the conversation's id, and its "date" extra
                    // is parsed with the same deprecated Date(String) constructor.
                    conversationQuestion = new QeConversation(contact, id, new Date(extra.getString("date")), extra.getString("message"), extra.getString("file1").isEmpty() ? null : extra.getString("file1"), extra.getString("file2").isEmpty() ? null : extra.getString("file2"));
                    foreignQuestions.add(conversationQuestion);

                    // The add did not go through a setter, so the change is reported here under
                    // the name "conversations".
                    contact.notifyManualChange("conversations");
                    contact.setLastPoke(null); //Reset last poke
                    // Unlike a poke, a message vibrates whether or not the app is in the
                    // foreground.
                    this.vibrate(context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        } else if (notificationType == 2) {
            //Clicked notification go to answer conversation with clicked user
            QeContact contact = null;

            for (QeContact indexContact : QeApplication.getDataContext().getContacts()) {
                if (indexContact.getId().equals(extra.getString("userId"))) {
                    contact = indexContact;
                    break;
                }
            }

            if (contact != null) {
                Intent openAnswerIntent = new Intent(context, QeConversationActivity.class);
                openAnswerIntent.putExtra("CONTACT", contact.getId());
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // Activity.
                openAnswerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(openAnswerIntent);
            }

        } else if (notificationType == 3) {
            //Auth user as contact dialog
            Log.i("NOTIFICATION", "Received AuthorizeAsContact");
            // While a dialog of this kind from this receiver is still on screen, a new request is
            // dropped rather than stacked.
            if (this.authoriseUserAsContactDialog != null && this.authoriseUserAsContactDialog.isShowing()) {
                return;
            }

            // The dialog is attached to whichever activity QeApplication reports as current.
            AlertDialog.Builder alertbox = new AlertDialog.Builder(QeApplication.getCurrentActivity());
            // Not cancelable, so the dialog closes only through Yes or No.
            alertbox.setCancelable(false);
            alertbox.setMessage(String.format(QeApplication.getAppContext().getResources().getString(R.string.action_authorize_title), extra.getString("name")))
                    .setPositiveButton(QeApplication.getAppContext().getText(R.string.btn_yes),
                            new DialogInterface.OnClickListener() {
                                // do something when the button is clicked
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Yes sends the authorization to the server; the listener
                                    // refreshes contacts whether the call succeeds or fails.
                                    QeContactController.authorizeContact(extra.getString("userId"), new QeAuthorizeContactListener(QeNotificationReceiver.this));
                                }
                            })
                    .setNegativeButton(QeApplication.getAppContext().getText(R.string.btn_no), new DialogInterface.OnClickListener() {
                        // do something when the button is clicked

                        public void onClick(DialogInterface arg0, int arg1) {
                            // No sends nothing to the server and only refreshes contacts.
                            QeApplication.getDataContext().updateContactsFromWeb();
                        }
                    });

            this.authoriseUserAsContactDialog = alertbox.create();
            if (!this.authoriseUserAsContactDialog.isShowing()){
                this.authoriseUserAsContactDialog.show();
            }


        } else if (notificationType == 4) {
            //Check auth user dialog
            if (this.authoriseContactDialog != null && this.authoriseContactDialog.isShowing()) {
                return;
            }

            // Unlike the other dialog, this builder is kept in a field, and only an OK button is
            // offered.
            mBuilderUserAuthorize = new AlertDialog.Builder(QeApplication.getCurrentActivity());
            mBuilderUserAuthorize.setCancelable(false);
            mBuilderUserAuthorize
                    .setMessage(String.format(QeApplication.getAppContext().getResources().getString(R.string.action_authorize_you_as_contact_title), extra.getString("name")))
                    .setPositiveButton(QeApplication.getAppContext().getText(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface arg0, int arg1) {
                                    // The user id is read when OK is pressed, from the extras of
                                    // the notification that opened this dialog.
                                    String userId = extra.getString("userId");
                                    QeContact contact = null;

                                    for (QeContact indexContact : QeApplication.getDataContext().getContacts()) {
                                        if (indexContact.getId().equals(userId)) {
                                            contact = indexContact;
                                            break;
                                        }
                                    }

                                    if (contact != null) {
                                        // Marks the contact as authorized locally and writes it
                                        // back. A failed write is only printed, and the web
                                        // refresh below still runs.
                                        contact.setUserAuthorized(true);

                                        try {
                                            QeApplication.getDataContext().getContacts().createOrUpdate(contact);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    // Runs even when the contact is not found locally, so the list
                                    // still reloads from the server.
                                    QeApplication.getDataContext().updateContactsFromWeb();
                                }
                            });

            this.authoriseContactDialog = mBuilderUserAuthorize.create();
            if (!this.authoriseContactDialog.isShowing()){
                this.authoriseContactDialog.show();
            }

        } else if (notificationType == 5) {
            // The flag is set before saving, so if saveInstance fails the in-memory user stays
            // verified while the stored copy does not.
            QeLocalUser.getInstance().setVerified(true);

            try {
                QeLocalUser.saveInstance();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region Private Members

    private static void vibrate(Context context){
        // Follows the ringer settings. Silent mode gives no vibration, and vibrate mode gives 350
        // ms. In normal mode, a ring volume of 0 gives none; otherwise the phone vibrates if the
        // legacy vibrate-setting API (only consulted up to Lollipop MR1) or VIBRATE_WHEN_RINGING,
        // which defaults to 0 when unset, says so. For example, normal mode at ring volume 5 with
        // VIBRATE_WHEN_RINGING set to 1 vibrates.
        AudioManager audioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
        Vibrator v = (Vibrator) QeApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        if(audioManager.getRingerMode()==AudioManager.RINGER_MODE_SILENT) {
            //do nothing
        } else if(audioManager.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE) {
            v.vibrate(350);
        } else if(audioManager.getStreamVolume( AudioManager.STREAM_RING )==0) {
            //do nothing
        } else {
            if((Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) && (audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)==AudioManager.VIBRATE_SETTING_ON)) {
                v.vibrate(350);
            }
            if (1 == Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0)) {
                v.vibrate(350);
            }
        }
    }

    /**
     * Per-instance dialog references, used only to tell whether a dialog of the same kind is
     * already showing.
     */
    Dialog authoriseContactDialog;
    Dialog authoriseUserAsContactDialog;
    AlertDialog.Builder mBuilderUserAuthorize;

    private void answerQuestion(QeQuestion ques){
        List<QeQuestion> questions = new ArrayList<QeQuestion>();
        questions.add(ques);
        // The single question goes into a list that is pushed into QeObjectStore, and the intent
        // carries only the returned key under "QUESTIONS".
        String uuid = QeObjectStore.getDefault().pushStrong(questions);

        Intent answerIntent = new Intent(QeApplication.getAppContext(), QeAnswerActivity.class);
        // Started from the application context, which likewise needs FLAG_ACTIVITY_NEW_TASK.
        answerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        answerIntent.putExtra("QUESTIONS", uuid);

        QeApplication.getAppContext().startActivity(answerIntent);
    }
    //endregion
}
