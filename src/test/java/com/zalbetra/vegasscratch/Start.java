package com.zalbetra.vegasscratch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * README's start, not a test: runs VegasScratch under Robolectric (this project's Android host)
 * through create, start and resume, and prints the app's log to the console.
 * mvn -q test -Dtest=Start [-Ddeeplink=URI]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Every log line goes to the console as it is written.
        ShadowLog.stream = System.out;
        // With no deeplink property the app starts as from the launcher, otherwise as opened by a
        // VIEW intent for that URI.
        String deeplink = System.getProperty("deeplink", "");
        Intent intent = deeplink.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
        Robolectric.buildActivity(VegasScratch.class, intent).setup();
        // Work posted to the main and then the GL thread runs before the test ends, so its log
        // lines also print.
        shadowOf(Looper.getMainLooper()).idle();
        GameHost.idleGL();
    }
}
