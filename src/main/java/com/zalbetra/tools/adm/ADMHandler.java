/*
 * Turns Amazon Device Messaging messages from the job-based handler into system notifications.
 * onMessage checks the context, the intent and its extras, reads a title and a message, and passes
 * them to generateNotification. That method builds a notification that opens the VegasScratch
 * activity. On Android O and later it first creates the channel named by
 * ADMHelper.m_NotificationChannelId if that channel does not exist, then tags the notification
 * with it. onRegistered stores the registration id in SystemStatus.m_PushRegId, where other code
 * can read it.
 */
package com.zalbetra.tools.adm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;
import com.zalbetra.tools.SystemStatus;
import com.zalbetra.vegasscratch.R;
import com.zalbetra.vegasscratch.VegasScratch;

public class ADMHandler extends ADMMessageHandlerJobBase {

	// TAG
	public static final String TAG = "ADMHandler";

		
	@Override
	protected void onMessage(final Context context, final Intent intent) {

        // when the ADM message with data is received trigger a notification
        Log.i(TAG, "onMessage. context " + (context != null) + ", intent " + (intent != null));
        // A null context or intent ends the callback after the log line, and nothing else is done.
        if (context == null || intent == null) {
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
        // getString gives null for a missing key, and null is not equal to the empty string, so
        // only an explicitly empty title or message suppresses the notification.
        if (!"".equals(title) && !"".equals(message)) {
            // Generate and display a notification on receiving a message
            // with data
            generateNotification(context, title, message);
        }
	}


    @Override
    protected void onRegistered(final Context context, final String registrationId) {
        // This overwrites any id that ADMHelper.init stored, so the latest registration callback
        // decides the stored id.
        SystemStatus.m_PushRegId = registrationId;
    }

    @Override
    protected void onRegistrationError(final Context context, final String error) {
    }

    @Override
    protected void onUnregistered(final Context context, final String registrationId) {
    }

    /**
     * Generate and display a notification with the recent message received
     */
    private void generateNotification(Context context, String title, String message) {
    	try {
	        Context appcontext = context.getApplicationContext();
	
	        NotificationManager notificationManager = (NotificationManager) 
	             appcontext.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        if (notificationManager == null) {
	            Log.e(TAG, "no notification manager");        	
	        	return;
	        }
	        
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// The channel is created only once, and later messages find it and skip this
				// block, so the title of the first message to arrive becomes the channel's visible
				// name.
				if (notificationManager.getNotificationChannel(ADMHelper.m_NotificationChannelId) ==null) {

                    Log.i(TAG, "Create notification channel");
					
					NotificationChannel notificationChannel = new NotificationChannel(ADMHelper.m_NotificationChannelId,
																					  title,
							                                                          NotificationManager.IMPORTANCE_DEFAULT);
					notificationChannel.enableVibration(true);
					
					notificationManager.createNotificationChannel(notificationChannel);					
				}
			}
	        
	        Notification.Builder builder = new Notification.Builder(appcontext);
	        
	        Intent i = new Intent(appcontext, VegasScratch.class);
	        // Request code 0 with FLAG_ONE_SHOT: the pending intent can be fired only once, and
	        // tapping it starts VegasScratch.
	        PendingIntent contentIntent = PendingIntent.getActivity(appcontext, 0, i,
	                PendingIntent.FLAG_ONE_SHOT);
	
	        // setAutoCancel removes the notification from the shade once the user taps it.
	        builder.setSmallIcon(R.drawable.ic_stat_notifications)
	                    .setLargeIcon(BitmapFactory.decodeResource(appcontext.getResources(),
	                            R.drawable.ic_launcher))
	                    .setContentTitle(title)
	                    .setContentText(message)
	                    .setContentIntent(contentIntent)
	                    .setAutoCancel(true);
	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.setChannelId(ADMHelper.m_NotificationChannelId);
			}

	        Notification notification = builder.getNotification();
	        // Because the id is fixed at ADMHelper.m_NotificationId, each new message replaces the
	        // notification already shown instead of adding another.
	        notificationManager.notify(ADMHelper.m_NotificationId, notification);
    	}
    	catch (Exception e) {
    		// Any exception while building or posting is logged and swallowed, so a bad message
    		// never leaves the messaging callback as an error.
    		Log.e(TAG, e.toString());
    	}
    }
}
