/*
 * Stand-in for Amazon Device Messaging's client (com.amazon.device.messaging.ADM), which no
 * registry serves. There is no messaging service here: an app has no registration id until a
 * registration intent brings one to its ADMMessageReceiver.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.util.Log;

public class ADM {
    private static final String TAG = "ADM";

    static String sRegistrationId = null;

    private final Context mContext;

    public ADM(Context context) {
        mContext = context;
    }

    public String getRegistrationId() {
        return sRegistrationId;
    }

    public void startRegister() {
        Log.i(TAG, "startRegister: " + mContext.getPackageName() + " asks the messaging service for a registration id");
    }
}
