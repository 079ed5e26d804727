/*
 * Handles Amazon Device Messaging callbacks through the older, non-job base class. onRegistered
 * stores the new id in SystemStatus.m_PushRegId. onMessage reads a title and a message from the
 * intent extras and posts a notification that opens VegasScratch. Its callbacks receive no context
 * argument, so the handler passes itself as the context, and unlike ADMHandler it creates no
 * notification channel.
 */
package com.zalbetra.tools.adm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.zalbetra.tools.SystemStatus;
import com.zalbetra.vegasscratch.R;
import com.zalbetra.vegasscratch.VegasScratch;

public class ADMLegacyHandler extends ADMMessageHandlerBase {
	
    static final String TAG = "ADMLegacyHandler";
    
    // Constructor
    public ADMLegacyHandler() {
        super("ADMLegacyHandler");
    }    
    
    @Override
    protected void onRegistered(final String newRegistrationId) {
        Log.d(TAG, "onRegistered " + newRegistrationId);
        // ADMHandler writes to the same field, so whichever handler registers last sets the stored
        // id.
        SystemStatus.m_PushRegId = newRegistrationId;

    }

    @Override
    protected void onUnregistered(final String oldRegistrationId) {        
    }

    @Override
    protected void onRegistrationError(final String error) {
        Log.i(TAG, "onRegistrationError " + error);

    }

    // when the ADM message with data is received trigger a notification
    @Override
    protected void onMessage(final Intent intent) {

        Log.i(TAG, "onMessage. intent " + (intent != null));
        if (intent == null)
        {
            return;
        }  
        Bundle extras = intent.getExtras();
        if (extras == null)
        {
           	Log.e(TAG, "extras is null");
            return;
        }
        // get data from received bundle
        String title = extras.getString("title");
        String message = extras.getString("message");
        // As in ADMHandler, a missing key yields null, which passes this check, so only an
        // explicit empty string suppresses the notification.
        if (!"".equals(title) && !"".equals(message)) {            
            // Generate and display a notification on receiving a message
            // with data
            generateNotification(this, title, message);
        }
    }

    // Generate and display a notification with the recent message received
    private void generateNotification(Context context, String title, String message) {
        try {
        	Context appcontext = context.getApplicationContext();
	
	        NotificationManager notificationManager = (NotificationManager) 
	        		appcontext.getSystemService(Context.NOTIFICATION_SERVICE);

	        if (notificationManager == null) {
	            Log.e(TAG, "no notification manager");
	        	return;
	        }
	        
	        Notification.Builder builder = new Notification.Builder(appcontext);
	
	        Intent i = new Intent(appcontext, VegasScratch.class);
	        // Request code 0 and FLAG_ONE_SHOT mean the pending intent fires at most once, and it
	        // starts VegasScratch when tapped.
	        PendingIntent contentIntent = PendingIntent.getActivity(appcontext, 0, i,
	                PendingIntent.FLAG_ONE_SHOT);
	        
	        // The large icon is decoded from the handler's own resources instead of appcontext's,
	        // and both belong to the same package.
	        builder.setSmallIcon(R.drawable.ic_stat_notifications)
	                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
	                            R.drawable.ic_launcher))
	                    .setContentTitle(title)
	                    .setContentText(message)
	                    .setContentIntent(contentIntent)
	                    .setAutoCancel(true);
	         
	        // The same id as ADMHandler's, so both handlers replace each other's notification.
	        notificationManager.notify(ADMHelper.m_NotificationId, builder.getNotification());
        }
        catch (Exception e) {
        	// Failures are logged and swallowed, so the message callback never throws.
        	Log.e(TAG, "failed : " + e.toString());
        }
    }
}
