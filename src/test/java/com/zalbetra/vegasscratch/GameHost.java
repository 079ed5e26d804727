package com.zalbetra.vegasscratch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the app as README's start does, and reads what reached the game's native side. */
public class GameHost {
    public static VegasScratch start(Intent intent) {
        VegasScratch activity = Robolectric.buildActivity(VegasScratch.class, intent).setup().get();
        // Posted start-up work on the main and GL threads has run before the caller checks
        // anything.
        idle();
        return activity;
    }

    /** Runs what is due on the main thread, then waits until the GL thread has run its queue. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        idleGL();
    }

    public static void idleGL() {
        CountDownLatch done = new CountDownLatch(1);
        // The GL thread runs events in order, so the latch opens only after everything queued
        // before it. This needs a started app, since getInstance is null before the view is made.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(done::countDown);
        try {
            // A stuck GL queue fails the test after 10 seconds rather than hanging it.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The lines the native stand-in wrote, oldest first. */
    public static List<String> nativeLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameNative")) {
            lines.add(item.msg);
        }
        return lines;
    }
}
