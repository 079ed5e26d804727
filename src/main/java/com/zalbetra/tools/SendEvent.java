/*
 * Sends analytics events to AppsFlyer, and a user id, a device id and log lines to Firebase
 * Crashlytics, through static methods. Each AppsFlyer method builds a HashMap of string parameters
 * and logs it with Global.getMainActivity() as the context. Every method that does work except
 * testApi catches any exception and writes it to the info log, so callers never see a failure.
 */
package com.zalbetra.tools;

import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

public class SendEvent {
    static String TAG = "com.zalbetra.tools.SendEvent";

    public static void sendAnswers(String eventname, String typestring, String customstring) {
    }

    public static void sendAppsFlyerTrackEvent(String eventname, String value) {
        try {
            Map<String, Object> valueMap = new HashMap<String, Object>();
            // The single value is sent under the fixed key "value".
            valueMap.put("value", value);
            AppsFlyerLib.getInstance().logEvent(Global.getMainActivity(), eventname, valueMap);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    /**
     * If value1name equals value2name, the second put overwrites the first, so only value2 is
     * sent.
     */
    public static void sendAppsFlyerTrackCustomEvent(String eventname, String value1name, String value1, String value2name, String value2) {
        try {
            Map<String, Object> valueMap = new HashMap<String, Object>();
            valueMap.put(value1name, value1);
            valueMap.put(value2name, value2);
            AppsFlyerLib.getInstance().logEvent(Global.getMainActivity(), eventname, valueMap);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    /**
     * The values string alternates names and values separated by "|". For example,
     * "level|5|mode|hard" becomes {level=5, mode=hard}, and "a|1|b" gives the unpaired trailing
     * name b the value "". A repeated name keeps its last value. A null string throws inside the
     * try, so no event is sent.
     */
    public static void sendAppsFlyerTrackCustomEventValues(String eventname, String values) {
        try {
            Map<String, Object> valueMap = new HashMap<String, Object>();
            String valueslist[] = values.split("\\|");
            for (int i = 0; i < valueslist.length; i = i + 2) {
                if (i + 1 < valueslist.length) {
                    valueMap.put(valueslist[i], valueslist[i + 1]);
                } else {
                    valueMap.put(valueslist[i], "");
                }
            }
            AppsFlyerLib.getInstance().logEvent(Global.getMainActivity(), eventname, valueMap);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    public static void sendAppsFlyerInapp(String contentid, String price) {
        try {
            Map<String, Object> valueMap = new HashMap<String, Object>();
            // The price goes in as the caller's string under the revenue parameter, with the
            // content id, as a purchase event.
            valueMap.put(AFInAppEventParameterName.REVENUE, price);
            valueMap.put(AFInAppEventParameterName.CONTENT_ID, contentid);
            AppsFlyerLib.getInstance().logEvent(Global.getMainActivity(), AFInAppEventType.PURCHASE, valueMap);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    public static void sendCrashlyticsUserInfo(String UserId, String DeviceId) {
        try {
            FirebaseCrashlytics.getInstance().setUserId(UserId);
            // Attaches the device id to crash reports as the custom key "deviceid".
            FirebaseCrashlytics.getInstance().setCustomKey("deviceid", DeviceId);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    public static void sendCrashlyticsLog(String Msg) {
        try {
            FirebaseCrashlytics.getInstance().log(Msg);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    public static void testApi() {
        // Records a non-fatal Throwable named "TestException". It is not wrapped in a try, unlike
        // the other methods.
        FirebaseCrashlytics.getInstance().recordException(new Throwable("TestException"));
    }
}
