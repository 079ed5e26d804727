/*
 * Stand-in for Amazon DRM (com.amazon.android.Kiwi), which no registry serves. It stands in for a
 * licence server, so it always refuses: the licence check logs the refusal and finishes the
 * activity. No key, setting or date passes it.
 */
package com.amazon.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public final class Kiwi {
    private static final String TAG = "Kiwi";

    public static void onCreate(Activity activity, boolean checkLicense) {
        if (checkLicense) {
            Log.e(TAG, "Licence check refused: " + activity.getPackageName() + " is not licensed here");
            activity.finish();
        }
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
