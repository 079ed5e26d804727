/*
 * Receives Firebase push messages, turns each into a high-importance notification that opens
 * VegasScratch when tapped, and stores each refreshed push token in SystemStatus. Title and body
 * each come from the data payload first, then from the notification payload, then from fixed
 * defaults. The notification channel is created lazily on the first message, guarded by a static
 * flag.
 */
package com.zalbetra.tools.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalbetra.tools.SystemStatus;
import com.zalbetra.vegasscratch.R;
import com.zalbetra.vegasscratch.VegasScratch;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    /**
     * Set before the SDK check, so creation runs at most once per process; below O, where channels
     * don't exist, it is just marked done.
     */
    static boolean isChannelCreated = false;
    static String CHANNEL_ID = "VS_ALL";
    static String CHANNEL_NAME = "VS_ALL";
    static public void createChannel(Context context) {
        if (isChannelCreated)
            return;
        isChannelCreated = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        createChannel(this);
        Intent intent = new Intent(this, VegasScratch.class);

        PendingIntent pendingIntent;

        // FLAG_IMMUTABLE exists from API 23, so older versions pass only FLAG_UPDATE_CURRENT; with
        // request code 0 and the same intent, each message updates the same pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = remoteMessage.getData().get("title");

        // For example, data without "title" and a notification titled "Bonus" gives "Bonus"; if
        // both are empty, the default title is used.
        if (title == null || title.length() == 0) {
            title = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : null;

            if (title == null || title.length() == 0)
                title = "Vegas Live Slots";
        }

        String body = remoteMessage.getData().get("message");

        // The notification body is used only when the data "message" is missing or empty and a
        // notification payload exists.
        if ((body == null || body.length() == 0) && remoteMessage.getNotification() != null)
            body = remoteMessage.getNotification().getBody();

        if (body == null || body.length() == 0)
            body = "All slots are ready For you.";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(title)
                .setContentText(body)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_stat_notifications)
                .setChannelId(CHANNEL_ID)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        Notification notification = builder.build();

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Casting the millisecond clock to int keeps its low 32 bits, giving each message a new id
        // so it doesn't replace earlier notifications.
        nm.notify((int)System.currentTimeMillis(), notification);
    }

    private void sendNotification(String messageBody, String code) {

    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // The token is only stored here; nothing in this class sends it anywhere.
        SystemStatus.m_PushRegId = token;
    }
}
