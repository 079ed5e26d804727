/*
 * Tests SendEvent's analytics and crash-report calls. AppsFlyer events are checked through
 * ShadowAppsFlyer's record of what reaches the SDK, which setup clears after start so that only
 * the test's own events are compared. Crashlytics data is checked by reading the files the SDK
 * writes under the app's files directory.
 */
package com.zalbetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.zalbetra.vegasscratch.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class SendEventTest {
    @Before
    public void startApp() {
        GameHost.start(new Intent(Intent.ACTION_MAIN));
        ShadowAppsFlyer.events.clear();
    }

    @Test
    public void appsFlyerEventsReachTheSdkWithTheirValues() {
        SendEvent.sendAppsFlyerTrackEvent("level_up", "7");
        SendEvent.sendAppsFlyerTrackCustomEvent("bonus", "coins", "100", "source", "wheel");
        // Values come as alternating key|value text: a repeated key keeps its last value (a=3),
        // and an odd trailing key gets an empty value (c=).
        SendEvent.sendAppsFlyerTrackCustomEventValues("spin", "a|1|b|2|a|3|c");
        // A purchase is expected as af_purchase with the product id and the revenue.
        SendEvent.sendAppsFlyerInapp("coins_100", "0.99");
        // A null value list is expected to be logged under SendEvent.TAG as a NullPointerException
        // rather than thrown, and to add no event.
        SendEvent.sendAppsFlyerTrackCustomEventValues("nothing", null);
        // sendAnswers is expected to send nothing to AppsFlyer.
        SendEvent.sendAnswers("ignored", "type", "custom");

        // ShadowAppsFlyer prints each map with sorted keys, so the values here appear in
        // alphabetical order, not in call order.
        assertEquals(Arrays.asList("level_up {value=7}", "bonus {coins=100, source=wheel}", "spin {a=3, b=2, c=}",
                "af_purchase {af_content_id=coins_100, af_revenue=0.99}"), ShadowAppsFlyer.events);
        assertTrue(ShadowLog.getLogsForTag(SendEvent.TAG).get(0).msg.startsWith("java.lang.NullPointerException"));
    }

    @Test
    public void crashlyticsRecordsUserKeyLogAndException() throws Exception {
        SendEvent.sendCrashlyticsUserInfo("user-9", "device-9");
        SendEvent.sendCrashlyticsLog("spin started");
        SendEvent.testApi();

        File files = FirebaseApp.getInstance().getApplicationContext().getFilesDir();
        String[] expected = {"user-9", "\"deviceid\"", "device-9", "spin started", "TestException"};
        String recorded = "";
        // Crashlytics writes its files in the background, so this polls up to 100 times, 100 ms
        // apart (about 10 s), until every expected text appears.
        for (int i = 0; i < 100 && !Arrays.stream(expected).allMatch(recorded::contains); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            recorded = crashlyticsFiles(files.toPath());
        }
        for (String text : expected) {
            assertTrue(text, recorded.contains(text));
        }
    }

    private static String crashlyticsFiles(Path dir) throws Exception {
        StringBuilder all = new StringBuilder();
        try (Stream<Path> paths = Files.walk(dir)) {
            // Joins every regular file, at any depth, whose path contains "crashlytics".
            for (Path p : (Iterable<Path>) paths.filter(p -> p.toString().contains("crashlytics") && Files.isRegularFile(p))::iterator) {
                all.append(new String(Files.readAllBytes(p)));
            }
        }
        return all.toString();
    }
}
