/*
 * Tests Amazon Device Messaging handling end to end. Intents are broadcast to the app's manifest
 * receiver or handed straight to ADMLegacyHandler. The tests then check the push token kept in
 * SystemStatus and the notifications posted. A registration intent is expected to store its id as
 * the token, and a receive intent that has both a title and a message is expected to post a
 * notification.
 */
package com.zalbetra.tools.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.messaging.ADMMessageReceiver;
import com.zalbetra.tools.SystemStatus;
import com.zalbetra.vegasscratch.GameHost;
import com.zalbetra.vegasscratch.R;
import com.zalbetra.vegasscratch.VegasScratch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ADMTest {
    private VegasScratch activity;
    private ShadowNotificationManager notifications;

    @Before
    public void startApp() {
        activity = GameHost.start(new Intent(Intent.ACTION_MAIN));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers an intent as the messaging service would: a broadcast to the manifest's receiver. */
    private void deliver(Intent intent) {
        // Setting the package targets the app's own receiver; idling the main looper runs
        // onReceive before the test checks anything.
        activity.sendBroadcast(intent.setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent message(String title, String text) {
        // Both extras must be non-empty for a notification to be posted.
        return new Intent(ADMMessageReceiver.ACTION_RECEIVE).putExtra("title", title).putExtra("message", text);
    }

    @Test
    public void registrationBecomesThePushToken() throws Exception {
        // An unregistration comes first, and logs are cleared after it, so the first ADM log line
        // read below comes from init.
        deliver(new Intent(ADMMessageReceiver.ACTION_REGISTRATION).putExtra(ADMMessageReceiver.EXTRA_UNREGISTERED, "old"));
        ShadowLog.clear();
        // init is expected to report ADM as available and to log startRegister before any
        // registration id exists.
        ADMHelper.init();
        assertTrue(ADMHelper.isADMAvailable());
        assertTrue(ShadowLog.getLogsForTag("ADM").get(0).msg.startsWith("startRegister"));

        deliver(new Intent(ADMMessageReceiver.ACTION_REGISTRATION).putExtra(ADMMessageReceiver.EXTRA_REGISTRATION_ID, "adm-id-1"));
        assertEquals("adm-id-1", SystemStatus.getPushDeviceToken());

        // With m_PushRegId blanked, a second init is expected to bring back the id stored from the
        // earlier registration.
        SystemStatus.m_PushRegId = "";
        ADMHelper.init();
        assertEquals("adm-id-1", SystemStatus.getPushDeviceToken());
    }

    @Test
    public void messageThroughTheReceiverPostsANotification() {
        deliver(message("Jackpot", "Your bonus is ready"));
        // The second message reuses m_NotificationId, so it replaces the first: one notification
        // remains, carrying the second title and text.
        deliver(message("Second", "Another bonus"));

        Notification notification = notifications.getNotification(ADMHelper.m_NotificationId);
        assertEquals("Second", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Another bonus", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("vegasscratch", notification.getChannelId());
        assertEquals(R.drawable.ic_stat_notifications, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(VegasScratch.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The channel keeps the first message's title as its name, because the second message
        // reuses the channel instead of renaming it.
        assertEquals("Jackpot", ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("vegasscratch").getName());
        assertEquals(1, notifications.size());
    }

    @Test
    public void emptyFieldsOrNoExtrasPostNothing() {
        // Empty title, empty message, or no extras at all: each case is expected to post nothing.
        deliver(message("", "text"));
        deliver(message("title", ""));
        deliver(new Intent(ADMMessageReceiver.ACTION_RECEIVE));
        assertEquals(0, notifications.size());
    }

    @Test
    public void legacyHandlerServiceTakesMessagesAndRegistrations() throws Exception {
        // The legacy service is called directly, with start ids 1 and 2; its results are awaited
        // by polling every 50 ms, up to about 5 s, until a notification and the legacy id both
        // appear.
        Robolectric.buildService(ADMLegacyHandler.class).create().get()
                .onStartCommand(message("Legacy", "From the service"), 0, 1);
        Robolectric.buildService(ADMLegacyHandler.class).create().get().onStartCommand(
                new Intent(ADMMessageReceiver.ACTION_REGISTRATION).putExtra(ADMMessageReceiver.EXTRA_REGISTRATION_ID, "legacy-id"), 0, 2);
        for (int i = 0; i < 100 && (notifications.size() == 0 || !"legacy-id".equals(SystemStatus.m_PushRegId)); i++) {
            Thread.sleep(50);
        }

        // Legacy notifications are expected under id 1 and without a channel, unlike the ones
        // posted through the receiver.
        Notification notification = notifications.getNotification(1);
        assertEquals("Legacy", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("From the service", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification.getChannelId());
        assertEquals("legacy-id", SystemStatus.getPushDeviceToken());
    }
}
