/*
 * Stand-in for the cocos2d-x engine's helper (org.cocos2dx.lib.Cocos2dxHelper), which no registry
 * serves: the running game activity and the activity-result listeners it hands results to.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.util.LinkedHashSet;
import java.util.Set;

public class Cocos2dxHelper {
    static Activity sActivity = null;
    static final Set<PreferenceManager.OnActivityResultListener> sOnActivityResultListeners = new LinkedHashSet<>();

    public static Activity getActivity() {
        return sActivity;
    }

    public static void addOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        sOnActivityResultListeners.add(listener);
    }
}
