/*
 * Reports device and app facts to callers as strings or ints: model and OS version, app version
 * name and code, package name, a hash of the signing certificate, advertising id, a persistent
 * device id, language, locale, SDK level and display cutout. Most lookups go through
 * Global.getMainActivity() and fall back to fixed defaults when they fail. Two statics carry
 * state: m_PushRegId, a public field returned by getPushDeviceToken, and m_HasCutoutArea, a cache
 * filled on first use.
 */
package com.zalbetra.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import java.util.Locale;
import java.util.UUID;

public class SystemStatus {
    static String TAG = "com.zalbetra.tools.SystemStatus";
    public static String m_PushRegId = "";
    /**
     * -1 means not yet checked, 0 means no cutout and 1 means a cutout.
     */
    static int m_HasCutoutArea = -1;

    public static String getDeviceModel() {
        // Format is model, "/", release codename, a space, the release string, then the SDK level
        // in parentheses.
        return (android.os.Build.MODEL + "/" + android.os.Build.VERSION.CODENAME + " " + android.os.Build.VERSION.RELEASE + "(" + android.os.Build.VERSION.SDK + ")");
    }

    public static String getAppVersion() {
        try {
            return Global.getMainActivity().getPackageManager().getPackageInfo(Global.getMainActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "GetVersionName" + e.toString());
        }
        // The default is returned only for NameNotFoundException. Other exceptions reach the
        // caller.
        return "1.0.0";
    }

    public static String getAppVersionCode() {
        // Used only when the package lookup throws NameNotFoundException.
        String ret = "10";
        try {
            ret = String.valueOf(Global.getMainActivity().getPackageManager().getPackageInfo(Global.getMainActivity().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersionCode" + e.toString());
        }
        return ret;
    }

    public static String getPackageName() {
        String ret = "com.zalbetra.vegasscratch";
        try {
            ret = Global.getMainActivity().getPackageManager().getPackageInfo(Global.getMainActivity().getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageName" + e.toString());
        }
        return ret;
    }

    /**
     * Passes the first signing certificate's bytes to Digest.toBase64SHA1 and strips CR and LF so
     * the result is one line. Any failure, including an empty signature array, returns "".
     */
    public static String getAndroidHashKey() {
        try {
            Signature mSignature;
            PackageManager pm = Global.getMainActivity().getPackageManager();
            @SuppressLint("PackageManagerGetSignatures") PackageInfo mPackageInfo = pm.getPackageInfo(Global.getMainActivity().getPackageName(), PackageManager.GET_SIGNATURES);

            mSignature = mPackageInfo.signatures[0];
            String hashKey = Digest.toBase64SHA1(mSignature.toByteArray());

            return hashKey.replaceAll("\r", "").replaceAll("\n", "");
        } catch (Exception e) {
            Log.e(TAG, "GetSignature" + e.toString());
        }

        return "";
    }

    public static String getAdvertiseID() {
        String advertiseid = "";
        try {
            ContentResolver cr = Global.getMainActivity().getBaseContext().getContentResolver();

            // The default 2 covers a missing setting. Only an explicit 0 reads advertising_id, and
            // that read is null if the setting is absent.
            int nTrack = Settings.Secure.getInt(cr, "limit_ad_tracking", 2);
            if (nTrack == 0)//off
            {
                advertiseid = Settings.Secure.getString(cr, "advertising_id");
            }
        } catch (Exception e) {
            Log.d("AdvertisingIdClient", e.getMessage());
        }

        return advertiseid;
    }

    /**
     * Prefers the value saved in preferences, then ANDROID_ID. If both are null or empty, it uses
     * a random UUID followed by "R". A value not loaded from preferences is saved with a
     * synchronous commit, so later calls return the same string. A saved empty string is replaced
     * by a new UUID.
     */
    public static String getDeviceID() {
        Activity ctx = Global.getMainActivity();
        boolean canload = false;

        SharedPreferences handle = ctx.getSharedPreferences("com.zalbetra.deviceid", Context.MODE_PRIVATE);
        String deviceid;
        if (handle.contains("deviceid")) {
            deviceid = handle.getString("deviceid", "");
            canload = true;
        } else {
            deviceid = Settings.Secure.getString(Global.getMainActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }

        if (deviceid == null || deviceid.length() == 0) {
            deviceid = UUID.randomUUID().toString() + "R";
            canload = false;
        }

        if (!canload) {
            SharedPreferences.Editor authEditor = handle.edit();
            authEditor.putString("deviceid", deviceid);
            authEditor.commit();
        }

        return deviceid;
    }

    public static String getDeviceLanguage() {
        try {
            String language = Global.getMainActivity().getResources().getConfiguration().locale.getLanguage();
            Log.d(TAG, "Device lang: " + language);
            return language;
        } catch (Exception e) {
        }
        // Returned only if reading the configuration throws.
        return "en";
    }

    public static String getPushDeviceToken() {
        return m_PushRegId;
    }

    /**
     * Before API 28 this is always false. The first answer is cached, including a false from a
     * call made before the decor view has root insets.
     */
    public static boolean hasCutoutArea() {
        if (m_HasCutoutArea == -1) {
            m_HasCutoutArea = 0;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                View decorView = Global.getMainActivity().getWindow().getDecorView();
                WindowInsets windowInsets = decorView.getRootWindowInsets();
                if (windowInsets != null && windowInsets.getDisplayCutout() != null)
                    m_HasCutoutArea = 1;
            }
        }
        return m_HasCutoutArea == 1;
    }

    public static int getAndroidTarget() {
        return (android.os.Build.VERSION.SDK_INT);
    }

    public static String getLocale() {
        // Language and country joined by an underscore, such as "en_US".
        return Locale.getDefault().toString();
    }
}
