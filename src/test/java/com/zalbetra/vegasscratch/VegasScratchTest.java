/*
 * Robolectric tests of the VegasScratch activity when started through GameHost, where the licence
 * check finishes it. Start-up still sets the orientation, window flags, Firebase Analytics and the
 * main activity. Deep links from the starting intent and from later intents are queued in
 * NativeUtil, newest first, with one native sendDeepLinkEvent each. Global.runUITask runs work on
 * the main looper, with or without a delay, and runGLTask runs it on the view's GL thread.
 */
package com.zalbetra.vegasscratch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import com.zalbetra.tools.Global;
import com.zalbetra.tools.NativeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VegasScratchTest {
    @Before
    public void clearDeepLinks() {
        // The deep-link list is static and outlives each test, so it is cleared first; otherwise
        // counts and pops would see links from earlier tests.
        NativeUtil.m_DeepLinkList.clear();
    }

    @Test
    public void startRunsBehindTheRefusedLicenceCheck() throws Exception {
        VegasScratch activity = GameHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("vegasscratch://share/k1")));

        // The activity is finishing, yet the checks below show the rest of start-up and the deep
        // link still ran.
        assertTrue(activity.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertSame(activity, Global.getMainActivity());
        // The private field is read by reflection; it must be set by the time start returns.
        Field analytics = VegasScratch.class.getDeclaredField("mFirebaseAnalytics");
        analytics.setAccessible(true);
        assertNotNull(analytics.get(activity));
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, lp.layoutInDisplayCutoutMode);
        assertEquals(Arrays.asList("sendDeepLinkEvent"), GameHost.nativeLog());
        assertEquals("vegasscratch://share/k1", NativeUtil.popDeepLinkKey());
    }

    @Test
    public void deepLinksAreKeptNewestFirst() {
        VegasScratch activity = GameHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("vegasscratch://share/first")));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vegasscratch://share/second")));
        // A plain MAIN intent, a null intent, and null or empty share keys add nothing: exactly
        // two events are logged and the total is 2.
        activity.onNewIntent(new Intent(Intent.ACTION_MAIN));
        activity.onNewIntent(null);
        NativeUtil.pushShareKey(null);
        NativeUtil.pushShareKey("");
        GameHost.idleGL();

        assertEquals(Arrays.asList("sendDeepLinkEvent", "sendDeepLinkEvent"), GameHost.nativeLog());
        assertEquals(2, NativeUtil.deeplinkTotal());
        assertEquals("vegasscratch://share/second", NativeUtil.popDeepLinkKey());
        assertEquals("vegasscratch://share/first", NativeUtil.popDeepLinkKey());
        // Once the list is empty, a pop gives an empty string rather than null, and the total
        // stays at 0.
        assertEquals("", NativeUtil.popDeepLinkKey());
        assertEquals(0, NativeUtil.deeplinkTotal());
    }

    @Test
    public void tasksRunOnTheMainAndGLThreads() {
        GameHost.start(new Intent(Intent.ACTION_MAIN));
        List<String> ran = new java.util.ArrayList<>();
        AtomicReference<Thread> glThread = new AtomicReference<>();

        // Posted with a delay of 1000 ms, so idle() at the next step runs only the task posted
        // without delay.
        Global.runUITask(() -> ran.add("delayed"), 1000);
        Global.runGLTask(() -> glThread.set(Thread.currentThread()));
        // Posted after the delayed task, yet it runs first, because only due tasks run until the
        // clock is moved on.
        Global.runUITask(() -> ran.add("on main " + (Looper.myLooper() == Looper.getMainLooper())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("on main true"), ran);
        // Moving the main looper's clock by 1000 ms makes the delayed task due, so it runs next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("on main true", "delayed"), ran);

        GameHost.idleGL();
        // The GL task ran on the view's own HandlerThread, named GLThread, and not on the main
        // thread.
        assertEquals("GLThread", glThread.get().getName());
        assertNotEquals(Looper.getMainLooper().getThread(), glThread.get());
    }
}
