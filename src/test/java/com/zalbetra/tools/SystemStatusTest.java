/*
 * Checks SystemStatus's device, app and identity getters against a fresh activity. Each test sets
 * Settings.Secure values or package info through Robolectric before reading. Where a getter keeps
 * a value in a public static field (m_PushRegId, m_HasCutoutArea), the test sets that field
 * directly.
 */
package com.zalbetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import com.zalbetra.vegasscratch.GameHost;
import com.zalbetra.vegasscratch.VegasScratch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SystemStatusTest {
    private VegasScratch activity;
    private ContentResolver resolver;

    @Before
    public void startApp() {
        activity = GameHost.start(new Intent(Intent.ACTION_MAIN));
        resolver = activity.getContentResolver();
    }

    @Test
    public void deviceAndAppInfo() {
        // Only the Build.MODEL prefix and the slash are pinned; the rest of the string isn't
        // checked.
        assertTrue(SystemStatus.getDeviceModel().startsWith(Build.MODEL + "/"));
        assertEquals("1.0.26", SystemStatus.getAppVersion());
        assertEquals("100181", SystemStatus.getAppVersionCode());
        assertEquals("com.zalbetra.vegasscratch", SystemStatus.getPackageName());
        assertEquals(Locale.getDefault().getLanguage(), SystemStatus.getDeviceLanguage());
        assertEquals(Locale.getDefault().toString(), SystemStatus.getLocale());
        assertEquals(Build.VERSION.SDK_INT, SystemStatus.getAndroidTarget());
        // getPushDeviceToken is expected to return m_PushRegId as it was set.
        SystemStatus.m_PushRegId = "token-1";
        assertEquals("token-1", SystemStatus.getPushDeviceToken());
        // Starting from -1, hasCutoutArea is expected to answer false on this device and leave 0
        // in m_HasCutoutArea.
        SystemStatus.m_HasCutoutArea = -1;
        assertFalse(SystemStatus.hasCutoutArea());
        assertEquals(0, SystemStatus.m_HasCutoutArea);
    }

    @Test
    public void hashKeyIsTheBase64SHA1OfTheFirstSignature() throws Exception {
        // The package has no signatures before any are installed, so the key is expected to be
        // empty.
        assertEquals("", SystemStatus.getAndroidHashKey());

        byte[] certificate = {0x30, 0x0a, 0x01, 0x02, 0x03};
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // A second signature is added so the test shows that only the one at index 0 is hashed.
        info.signatures = new Signature[] {new Signature(certificate), new Signature(new byte[] {9})};
        shadowOf(activity.getPackageManager()).installPackage(info);

        // java.util.Base64's basic encoder adds no line breaks, so the key must come back without
        // any trailing newline.
        String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate));
        assertEquals(expected, SystemStatus.getAndroidHashKey());
    }

    @Test
    public void advertisingIdOnlyWhenTrackingIsNotLimited() {
        // An id alone, or an id with limit_ad_tracking=1, is expected to yield an empty string;
        // only limit_ad_tracking=0 releases the id.
        Settings.Secure.putString(resolver, "advertising_id", "ad-id-1");
        assertEquals("", SystemStatus.getAdvertiseID());
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        assertEquals("", SystemStatus.getAdvertiseID());
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 0);
        assertEquals("ad-id-1", SystemStatus.getAdvertiseID());
    }

    @Test
    public void deviceIdIsStoredOnFirstCall() {
        // The first id read is stored, so a later change of ANDROID_ID doesn't change the result.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "android-id-1");
        assertEquals("android-id-1", SystemStatus.getDeviceID());
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "android-id-2");
        assertEquals("android-id-1", SystemStatus.getDeviceID());

        // Clearing the stored id and blanking ANDROID_ID forces a generated id: 36 hex digits and
        // dashes followed by "R", stored in turn, so the next call returns the same value.
        activity.getSharedPreferences("com.zalbetra.deviceid", 0).edit().clear().commit();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "");
        String generated = SystemStatus.getDeviceID();
        assertTrue(generated.matches("[0-9a-f-]{36}R"));
        assertEquals(generated, SystemStatus.getDeviceID());
    }
}
