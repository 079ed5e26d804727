/*
 * Stand-in for Amazon Device Messaging's legacy handler base (com.amazon.device.messaging), which
 * no registry serves: an IntentService that hands each intent to one of the four callbacks.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
    public ADMMessageHandlerBase(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ADMMessageReceiver.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        } else if (intent.hasExtra(ADMMessageReceiver.EXTRA_ERROR)) {
            onRegistrationError(intent.getStringExtra(ADMMessageReceiver.EXTRA_ERROR));
        } else if (intent.hasExtra(ADMMessageReceiver.EXTRA_UNREGISTERED)) {
            onUnregistered(intent.getStringExtra(ADMMessageReceiver.EXTRA_UNREGISTERED));
        } else if (intent.hasExtra(ADMMessageReceiver.EXTRA_REGISTRATION_ID)) {
            onRegistered(intent.getStringExtra(ADMMessageReceiver.EXTRA_REGISTRATION_ID));
        }
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String error);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);
}
