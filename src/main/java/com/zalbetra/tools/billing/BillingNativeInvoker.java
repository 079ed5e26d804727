/*
 * Carries billing results from the Java purchase callbacks to native code. Each Runnable holds a
 * BillingResponseData and, when run, passes it to the matching native method. BillingHelper
 * schedules these tasks on the GL thread.
 */
package com.zalbetra.tools.billing;

public class BillingNativeInvoker {

	// Interface between Java & C++
	private static native void onPurchased(BillingResponseData response);
	private static native void onDetectedUnconsumedTransaction(BillingResponseData response);
	
	// Class for GLTask call
	public static class OnPurchasedInvoker implements Runnable {
		
		BillingResponseData m_Data;
		
		// Constructor
		public OnPurchasedInvoker(BillingResponseData response) { 
			m_Data = response;
		}
		
		// Constructor
		public OnPurchasedInvoker(int errorcode, String userdata) {
			// Builds a result that holds only an error code and the userdata, which BillingHelper
			// uses for its failure reports with codes 1 and 999.
			m_Data = new BillingResponseData();
			m_Data.setErrorcode(errorcode);
			m_Data.setUserdata(userdata);
		}

		@Override
		public void run() {
			BillingNativeInvoker.onPurchased(m_Data);
		}	
	}
	
	public static class OnDetectedUnconsumedTransactionInvoker implements Runnable {
		
		BillingResponseData m_Data;
		
		// Constructor
		public OnDetectedUnconsumedTransactionInvoker(BillingResponseData response) { 
			m_Data = response;
		}
		
		// Constructor
		public OnDetectedUnconsumedTransactionInvoker(int errorcode) {
			// Only the error code is set, and no other field is filled here.
			m_Data = new BillingResponseData();
			m_Data.setErrorcode(errorcode);
		}

		@Override
		public void run() {
			BillingNativeInvoker.onDetectedUnconsumedTransaction(m_Data);
		}	
	}
}
