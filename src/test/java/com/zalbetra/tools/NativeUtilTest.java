/*
 * Robolectric tests that call NativeUtil's static methods against a freshly started main activity
 * and check the clipboard, the requested orientation and the vibrator. Before each orientation
 * read, the test sets the rotation on the shadow default display. The clipboard test idles the
 * main looper before reading, so any task copyText queued there has run.
 */
package com.zalbetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Surface;

import com.zalbetra.vegasscratch.GameHost;
import com.zalbetra.vegasscratch.VegasScratch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilTest {
    private VegasScratch activity;

    @Before
    public void startApp() {
        activity = GameHost.start(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Sets the rotation the default display reports to the NativeUtil call that follows.
     */
    private static void rotate(int rotation) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
    }

    @Test
    public void copyTextPutsTheTextOnTheClipboard() {
        NativeUtil.copyText("user-4711");
        shadowOf(Looper.getMainLooper()).idle();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("user-4711", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void landscapeRequestedAtRotation0Or180MeansANaturalLandscapeDevice() {
        NativeUtil.changeToLandscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        rotate(Surface.ROTATION_0);
        // In sensor landscape, rotation 0 is expected to give 4 and rotation 180 to give 3.
        assertEquals(4, NativeUtil.getOrientation());
        rotate(Surface.ROTATION_180);
        assertEquals(3, NativeUtil.getOrientation());
    }

    @Test
    public void autoRotateOffLocksToTheReportedOrientation() {
        NativeUtil.changeToPortrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Pairs each rotation with the fixed orientation expected when auto-rotate is turned off
        // at it, e.g. ROTATION_270 locks to REVERSE_LANDSCAPE and ROTATION_90 to LANDSCAPE.
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_180, Surface.ROTATION_270, Surface.ROTATION_90};
        int[] locked = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE};
        for (int i = 0; i < rotations.length; i++) {
            rotate(rotations[i]);
            // setAutoRotate(false) is called again at each rotation, because the lock follows the
            // rotation at the time of the call.
            NativeUtil.setAutoRotate(false);
            assertEquals(locked[i], activity.getRequestedOrientation());
        }

        // Turning auto-rotate back on is expected to give sensor landscape, even though portrait
        // was requested at the start.
        NativeUtil.setAutoRotate(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void vibrateLevels() {
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        // Level 5 is expected to start nothing, levels 1 to 4 each a 6 ms pulse, and level 0 a 100
        // ms one.
        NativeUtil.vibrate(5);
        assertFalse(vibrator.isVibrating());
        for (int level = 1; level <= 4; level++) {
            NativeUtil.vibrate(level);
            assertEquals(6, vibrator.getMilliseconds());
        }
        NativeUtil.vibrate(0);
        assertEquals(100, vibrator.getMilliseconds());

        // Lets the 100 ms vibration end before the device reports no vibrator, so isVibrating then
        // reflects only the last call.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        vibrator.setHasVibrator(false);
        NativeUtil.vibrate(0);
        assertFalse(vibrator.isVibrating());
    }
}
