/*
 * Stand-in for the ad network's start-up: no ad network is named anywhere in the code, so it only
 * records the start.
 */
package com.zalbetra.tools;

import android.app.Activity;
import android.util.Log;

public class Ads {
    public static void initAds(Activity activity) {
        Log.i("Ads", "initAds: ads started for " + activity.getPackageName());
    }
}
