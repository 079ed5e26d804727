package com.zalbetra.tools;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test-side view of what AppsFlyer's SDK receives: records each logEvent call at the SDK's entry
 * point, then runs the SDK's own logEvent. AppsFlyer reports only the event name in its log.
 */
@Implements(className = "com.appsflyer.internal.AFb1vSDK", isInAndroidSdk = false)
public class ShadowAppsFlyer {
    /**
     * Static so that tests can read it. reset() and each test's setup empty it.
     */
    public static final List<String> events = new ArrayList<>();

    @RealObject Object sdk;

    @Implementation
    protected void logEvent(Context context, String name, Map<String, Object> values) {
        // TreeMap sorts the keys, so the text does not depend on map order, e.g. "bonus
        // {coins=100, source=wheel}". A null values map throws here.
        events.add(name + " " + new TreeMap<>(values));
        // @Direct calls the SDK's real method past this shadow. A plain call would come back into
        // this method.
        reflector(AppsFlyerSdk.class, sdk).logEvent(context, name, values);
    }

    @Resetter
    public static void reset() {
        events.clear();
    }

    @ForType(className = "com.appsflyer.internal.AFb1vSDK")
    interface AppsFlyerSdk {
        @Direct
        void logEvent(Context context, String name, Map<String, Object> values);
    }
}
