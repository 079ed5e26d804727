/*
 * Checks whether the Amazon Device Messaging library is present and, if it is, reads the stored
 * registration id or asks for a new one. isADMAvailable caches its answer in m_AdmAvailableStatus.
 * init sets m_IsInitialized whether or not registration worked.
 */
package com.zalbetra.tools.adm;

import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.zalbetra.tools.Global;
import com.zalbetra.tools.SystemStatus;

public class ADMHelper {

	// TAG
	private static final String TAG = "ADMHelper";
	
	public static int    m_NotificationId = 1;
	public static String m_NotificationChannelId = "vegasscratch";

	// ADM
	private static int m_AdmAvailableStatus = -1;
	
	// One time initialization flag
	private static boolean m_IsInitialized = false;
	
	public static void init() throws Exception {

		Log.d(TAG, "Init: 333");
		
		try {
			if (isADMAvailable()) {
				ADM adm = new ADM(Global.getMainActivity());
				final String registrationId = adm.getRegistrationId();
		        if( registrationId == null ) {
		        	Log.d(TAG, "startRegister");
		            // With no id yet, startRegister asks for one, and the id arrives later through
		            // the handlers' onRegistered callbacks.
		            adm.startRegister();
		        } else {
		        	Log.d(TAG, "register id " + registrationId);
		        	SystemStatus.m_PushRegId = registrationId;
		        }
			}
		}
		catch( Exception e ) {
			Log.i(TAG, e.toString());
			// Setting the status to 0 here makes every later isADMAvailable call return false.
			m_AdmAvailableStatus = 0;
		}
		
		m_IsInitialized = true;
	}
	
	public static boolean isInitialized() {
		return m_IsInitialized;
	}
	

	// Check whether if ADM is available
	public static boolean isADMAvailable() {
		
		// -1 means not yet checked, 0 means unavailable and 1 means available, so the class lookup
		// runs only on the first call.
		if( m_AdmAvailableStatus == -1) {
			m_AdmAvailableStatus = 0;
			try {
				Class.forName("com.amazon.device.messaging.ADM");
				m_AdmAvailableStatus = 1;
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "Adm is not available : " + e.toString());
			}
		}		
		

		return (m_AdmAvailableStatus == 1);
	}	
}
