package com.zalbetra.tools;

import android.app.Activity;
import android.os.Bundle;

/**
 * Process-wide state of the game's Java side: the main activity, its saved state, and the way
 * tasks reach the UI thread and the GL thread through it.
 */
public class Global {
    /**
     * This stays null until setMainActivity runs, and every run*Task call before then throws a
     * NullPointerException.
     */
    private static Activity m_MainActivity = null;
    public static Bundle m_SavedInstanceState = null;

    public static void setMainActivity(Activity activity) {
        m_MainActivity = activity;
    }

    public static Activity getMainActivity() {
        return m_MainActivity;
    }

    /**
     * The cast requires the main activity to implement IQueueableActivity, or a ClassCastException
     * follows.
     */
    public static void runUITask(Runnable r) {
        ((IQueueableActivity) m_MainActivity).queueUITask(r);
    }

    public static void runUITask(Runnable r, long delay) {
        ((IQueueableActivity) m_MainActivity).queueUITask(r, delay);
    }

    public static void runGLTask(Runnable r) {
        ((IQueueableActivity) m_MainActivity).queue(r);
    }
}
