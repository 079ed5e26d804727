/*
 * Stand-in for Amazon Device Messaging's job handler base (com.amazon.device.messaging), which no
 * registry serves: ADMMessageReceiver makes the registered handler and hands it each intent, which
 * goes to one of the four callbacks with the receiver's Context.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

public abstract class ADMMessageHandlerJobBase {
    void handle(Context context, Intent intent) {
        if (ADMMessageReceiver.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (intent.hasExtra(ADMMessageReceiver.EXTRA_ERROR)) {
            onRegistrationError(context, intent.getStringExtra(ADMMessageReceiver.EXTRA_ERROR));
        } else if (intent.hasExtra(ADMMessageReceiver.EXTRA_UNREGISTERED)) {
            onUnregistered(context, intent.getStringExtra(ADMMessageReceiver.EXTRA_UNREGISTERED));
        } else if (intent.hasExtra(ADMMessageReceiver.EXTRA_REGISTRATION_ID)) {
            onRegistered(context, intent.getStringExtra(ADMMessageReceiver.EXTRA_REGISTRATION_ID));
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistrationError(Context context, String error);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
