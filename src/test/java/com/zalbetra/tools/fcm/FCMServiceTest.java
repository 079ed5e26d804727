/*
 * Robolectric tests of how FCMService handles Firebase messaging callbacks. A received message
 * must post a notification on the VS_ALL channel. Its title and text come from the data keys, then
 * from the notification payload, then from fixed defaults. A new token must become SystemStatus's
 * push token. Before each test the game activity is started and the static isChannelCreated flag
 * is reset, since a static value would otherwise carry over from an earlier test run in the same
 * process.
 */
package com.zalbetra.tools.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zalbetra.tools.SystemStatus;
import com.zalbetra.vegasscratch.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private FCMService service;
    private NotificationManager manager;

    @Before
    public void startApp() {
        GameHost.start(new Intent(Intent.ACTION_MAIN));
        FCMService.isChannelCreated = false;
        service = Robolectric.buildService(FCMService.class).create().get();
        manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A message as FCM delivers it: data keys, and the notification payload under gcm.n.*. */
    private Notification receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments are read as key, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Clearing first makes get(0) below the notification of this message alone; one test calls
        // receive three times.
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage(bundle));
        // If the message posts nothing, get(0) throws and the test fails, so each call also
        // asserts that a notification appeared.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static void assertShows(String title, String text, Notification notification) {
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void messageBecomesANotificationOnItsChannel() {
        Notification notification = receive("title", "Free spins", "message", "Come back for 10 free spins");

        assertShows("Free spins", "Come back for 10 free spins", notification);
        // Checked on both sides: the notification names the channel, and the manager holds a
        // channel of that id whose name is also VS_ALL.
        assertEquals("VS_ALL", notification.getChannelId());
        assertEquals("VS_ALL", manager.getNotificationChannel("VS_ALL").getName());
    }

    @Test
    public void titleAndTextFallBackToThePayloadThenToDefaults() {
        assertShows("Payload title", "Payload body",
                receive("title", "", "gcm.n.e", "1", "gcm.n.title", "Payload title", "gcm.n.body", "Payload body"));
        // A payload flag with no title or body falls through to the defaults.
        assertShows("Vegas Live Slots", "All slots are ready For you.", receive("gcm.n.e", "1"));
        // With no payload flag at all, the defaults are used too.
        assertShows("Vegas Live Slots", "All slots are ready For you.", receive("other", "x"));
    }

    @Test
    public void newTokenBecomesThePushToken() {
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", SystemStatus.getPushDeviceToken());
    }
}
