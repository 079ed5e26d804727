package com.zalbetra.tools.adm;

import android.util.Log;

import com.amazon.device.messaging.ADMMessageReceiver;

/**
 * The ADM manifest receiver.
 */
public class ADMReceiver extends ADMMessageReceiver {

    /**
     * Default constructor creates the receiver for ADM messages with
     * ADMLegacyHandler, and registers ADMHandler as job service when available
     */
    public ADMReceiver() {
    	// Legacy handler always registered; the job handler is added on top of it.
    	super(ADMLegacyHandler.class);

		try {
			Log.i("ADMReceiver", "ADMReceiver : adm available " + ADMHelper.isADMAvailable());
	    
	    	if (ADMHelper.isADMAvailable()) {
				// Throws when the job base class is absent, which skips the job registration below
				// and keeps the legacy path alone.
				Class.forName("com.amazon.device.messaging.ADMMessageHandlerJobBase");				
				// The job id must not clash with any other job scheduled by this app.
				registerJobServiceClass(ADMHandler.class, 310952);
			}
		}
		catch (Exception e) {
			Log.e("ADMReceiver", "ADMReceiver : failed : " + e.toString());
		}
    }
}
