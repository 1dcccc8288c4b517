/*
 * Receives Firebase Cloud Messaging messages and saves the fields of any data payload through
 * QueryPreferences, where its getters can read them back. It shows a system notification when a
 * notification payload comes along with the data. The last version is stored under the same key
 * that MyChkVerIntentService writes, so the most recent write wins. The notification either opens
 * the given URL in a browser or brings Main2Activity forward, using Main2Activity.mContext as its
 * context.
 */
package tw.garrivan.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Reached only for a non-empty data map. Messages without data are only logged, so
            // nothing is saved or shown.
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            handleNow();
            // A missing key yields null. Storing null through putString removes the saved value,
            // so the matching getter then returns its "" default.
            String message = remoteMessage.getData().get("message");
            String url = remoteMessage.getData().get("url");
            String title = remoteMessage.getData().get("title");
            String lastVer = remoteMessage.getData().get("last_ver");
            QueryPreferences.setNotyMessage(Main2Activity.mContext, message);
            QueryPreferences.setNotyTitle(Main2Activity.mContext, title);
            QueryPreferences.setNotyUrl(Main2Activity.mContext, url);
            QueryPreferences.setNotyLastVer(Main2Activity.mContext, lastVer);

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                // A notification is shown only when a notification payload comes with the data.
                // Its text comes from the data fields, not from the notification body.
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
                sendNotification(message, title, url);
            }
        }
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, Main2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_start)
                .setContentTitle("FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Shows a notification that opens the given URL, or the app when no URL is set.
     */
    private void sendNotification(String messageBody, String title, String aUrl) {
        Intent intent = null;
        // A null or empty URL falls back to opening the app with the is_forg extra set.
        if (aUrl != null && !aUrl.equals("")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(aUrl));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        } else {
            intent = new Intent(Main2Activity.mContext, Main2Activity.class);
            intent.putExtra("is_forg", true);
        }
        // SINGLE_TOP with CLEAR_TOP reuses an existing Main2Activity instead of stacking a new
        // instance on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and no flags, an earlier matching PendingIntent is returned as is,
        // keeping its original extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(Main2Activity.mContext, 0 /* Request code */, intent,
                0);

        long[] lsnVibrate = new long[] {500, 500, 500, 500, 500, 500, 500, 500, 500};
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // setLights below blinks the LED blue, on for 100 ms and off for 3000 ms.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(Main2Activity.mContext, Constants.NOTIFY_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_start)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLights(Color.BLUE, 100, 3000)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) Main2Activity.mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed ID 0 makes each new notification replace the previous one rather than adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
