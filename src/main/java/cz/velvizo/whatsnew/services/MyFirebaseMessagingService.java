/*
 * Receives Firebase push messages, rebroadcasts their data inside the app and posts a status bar
 * notification grouped by sender. onNewToken hands token changes to QeRegistrationIntentService.
 * onMessageReceived copies the message data into a Bundle, sends it as a broadcast limited to this
 * package, then calls sendNotification. sendNotification finds the active notification tagged with
 * the sender's userId and carries its count and text forward, so successive messages from one
 * sender build one stacked notification.
 */
package cz.velvizo.whatsnew.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.velvizo.logging.Loggly;
import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.QeMainActivity;
import cz.velvizo.whatsnew.R;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Not assigned in this class, so it stays 0 and every notification uses the same id; the
     * userId tag decides which notification a new one replaces.
     */
    private static int _Id;
    private          NotificationManager  fNotificationManager;
    private NotificationCompat.Builder fBuilder;
    private static String NOTIFICATION_CHANNEL_ID = "hey_you_whats_up_008";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Intent intent = new Intent(QeApplication.getAppContext(), QeRegistrationIntentService.class);
        // The intent carries no extras; the job service fetches the token on its own.
        QeRegistrationIntentService.enqueueWork(getApplicationContext(), intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : message.getData().entrySet())
            bundle.putString(entry.getKey(), entry.getValue());

        Log.i("NOTIFICATION", "onMessageReceived");

        String string = null;
        for (String key : bundle.keySet())
            string += " " + key + " => " + bundle.get(key) + ";\n";

        System.out.println(string);

        Loggly.i("Notification", getResources().getString(R.string.loggly_receive_notification_format, "GCMListener", bundle.getString("id"), bundle.getString("category"), bundle.getString("userId")));

        Log.i("Incomming msg", bundle.getString("id") + " - " + bundle.getString("category") + " - " + bundle.getString("userId"));

        Intent intent = new Intent("cz.velvizo.whatsnew.QeNotificationReceiver");
        // Limiting the broadcast to this package keeps it inside the app, and receivers get the
        // same extras that the notification intent carries.
        intent.setPackage(getPackageName());
        intent.putExtras(bundle);
        sendBroadcast(intent);

        sendNotification(bundle);
    }

    /**
     * Active notifications can only be read from API 23 (M), so below that the new text is
     * returned alone. Otherwise the text of the first active notification whose tag equals userId
     * goes under the new text, newest on top. For example, "Hi" followed by "How are you" gives
     * "How are you\nHi".
     */
    private String appendTextFromPreviousNotification(final String text, final String userId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return text;

        StatusBarNotification[] barNotifications = fNotificationManager.getActiveNotifications();
        String outputText = text;
        for (StatusBarNotification statusBarNotification : barNotifications) {
            if (TextUtils.equals(statusBarNotification.getTag(), userId)) {
                Notification notification = statusBarNotification.getNotification();
                Bundle bundle = notification.extras;
                String currentNotificationText = bundle.getString("android.text");
                outputText = new StringBuilder(text).append("\n").append(currentNotificationText).toString();
                break;
            }

        }

        return outputText;
    }

    /**
     * Returns the count stored on the active notification tagged with tag, or 0 when none matches
     * or below API 23.
     */
    private int findNotificationNumberForTag(String tag) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return 0;

        StatusBarNotification[] barNotifications = fNotificationManager.getActiveNotifications();
        for (StatusBarNotification statusBarNotification : barNotifications) {
            if (TextUtils.equals(statusBarNotification.getTag(), tag)) {
                Notification notification = statusBarNotification.getNotification();
                return notification.number;
            }
        }
        return 0;
    }

    /**
     * A count of 1 or less keeps the title as it is; a name with a count of 3 gives name + " ( 3
     * messages )".
     */
    private String updateNotificationTitle(String currentTitle, int notificationsCount) {

        if (notificationsCount <= 1)
            return currentTitle;

        return currentTitle + " ( " + notificationsCount + " messages )";
    }

    private void sendNotification(Bundle aBundle) {
        Log.i("NOTIFICATION", "Send Notification");

        // Must be set before the two helpers below, because they read it.
        fNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, QeMainActivity.class);
        // The timestamp makes each action different. With request code 0 and FLAG_UPDATE_CURRENT,
        // this PendingIntent therefore does not overwrite the extras of one already given to an
        // earlier notification.
        intent.setAction("cz.velvizo.whatsnew.QeNOTIFICATION" + Long.toString(System.currentTimeMillis()));
        intent.putExtras(aBundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String newMessageText = aBundle.getString("alert");

        final String phoneId = aBundle.getString("id", null);
        final String id = aBundle.getString("userId", null);
        final String name = aBundle.getString("name", null);

        // If an active notification numbered 2 exists for this user, the new one gets number 3 and
        // a title ending in "( 3 messages )". With none, it gets 1 and the bare name.
        int currentNotificationNumber = findNotificationNumberForTag(id);

        String messageTitle = updateNotificationTitle(name,  currentNotificationNumber + 1);

        newMessageText = appendTextFromPreviousNotification(newMessageText, id);

        Uri defaultSoundUri = null;
        String sound = aBundle.getString("sound");
        // Only the value "default" turns on the standard notification sound; any other or missing
        // value leaves the builder without a sound.
        if ("default".equals(sound)) {
            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.logo_notification)
                .setContentTitle(messageTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(newMessageText))
                .setTicker(newMessageText)
                .setContentText(newMessageText)
                .setNumber(currentNotificationNumber + 1)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (defaultSoundUri != null)
            notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        // From API 26 the channel must exist before posting, or the notification is not shown.
        createNotificationChannel();
        Notification notification = notificationBuilder.build();
        // The same tag and id replace this sender's earlier notification with the one carrying the
        // merged text and count.
        fNotificationManager.notify(id, _Id, notification);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // An existing channel is left unchanged, and the lines below run only when the channel is
        // missing.
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null)
            return;

        CharSequence name = getString(R.string.app_name);
        String description = getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);

        notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
        notificationManager.createNotificationChannel(channel);
    }
}
