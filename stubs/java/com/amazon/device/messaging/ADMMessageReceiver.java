/*
 * Stand-in for Amazon Device Messaging's receiver base (com.amazon.device.messaging), which no
 * registry serves. It hands registration and message intents to the registered job handler, else
 * to the legacy handler service. The intent actions and extra names are this stand-in's own.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ADMMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private final Class<? extends ADMMessageHandlerBase> mLegacyHandler;
    private Class<? extends ADMMessageHandlerJobBase> mJobHandler = null;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> legacyHandler) {
        mLegacyHandler = legacyHandler;
    }

    /**
     * jobId is ignored in this stub, and the handler is made and run at once on the receiving
     * thread; the Amazon library instead schedules the handler as a job under that id.
     */
    public void registerJobServiceClass(Class<? extends ADMMessageHandlerJobBase> jobHandler, int jobId) {
        mJobHandler = jobHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            if (intent.hasExtra(EXTRA_REGISTRATION_ID)) {
                ADM.sRegistrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            } else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
                ADM.sRegistrationId = null;
            }
        } else if (!ACTION_RECEIVE.equals(action)) {
            return;
        }
        if (mJobHandler == null) {
            context.startService(new Intent(intent).setClass(context, mLegacyHandler));
            return;
        }
        try {
            mJobHandler.getDeclaredConstructor().newInstance().handle(context, intent);
        } catch (ReflectiveOperationException e) {
            Log.e("ADMMessageReceiver", "cannot make " + mJobHandler.getName(), e);
        }
    }
}
