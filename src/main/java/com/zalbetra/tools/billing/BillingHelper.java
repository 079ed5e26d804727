/*
 * Wraps Amazon in-app purchasing and passes the results to native code. startUp registers a
 * PurchasingObserver, which must be in place before any request because every response arrives
 * through it. purchase posts a PurchaseTask to the UI thread; the task starts the purchase and
 * stores the caller's userdata in m_UserData under the request id. onPurchaseResponse looks that
 * userdata up, packs the outcome into BillingResponseData and schedules a BillingNativeInvoker
 * task on the GL thread. checkUnconsumedTransaction asks for user data and then purchase updates.
 * The user data response sets m_Available and m_UserID, and onPurchaseUpdatesResponse needs both
 * before it reports any receipt.
 */
package com.zalbetra.tools.billing;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.zalbetra.tools.Global;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BillingHelper {

	/**
	 * Not used in this version.
	 */
	static final int RC_REQUEST = 10001;
	
	// TAG
	static String TAG = BillingHelper.class.getName();
	
	// Game data on purchase
	static Map<String, String> m_UserData = new HashMap<String, String>(); 
	
	static boolean m_IscheckingInventory = false;
	
	/**
	 * Only onUserDataResponse sets this, and while it is false, purchase update responses are
	 * ignored.
	 */
	static boolean m_Available = false;
	/**
	 * Comes from the latest successful user data response and is attached to every receipt
	 * reported from purchase updates.
	 */
	static String  m_UserID    = "";
	
	public static void startUp(Activity activity)
	{
		Log.i(TAG, "StartUp");

		PurchasingService.registerListener(activity.getApplicationContext(), new PurchasingObserver());
	}	

	public static void onResume()
	{
		Log.i(TAG, "onResume");
	}
	
	private static void logD(String message) {
		Log.d(TAG, message);
	}

	private static void logE(String message) {
		Log.e(TAG, message);
	}

	// Class for purchase task call
	static class PurchaseTask implements Runnable {
		
		/**
		 * Carries the product code and the caller's data from purchase to the UI thread until the
		 * task runs.
		 */
		String m_ProductCode;
		String m_UserData;
		
		public PurchaseTask(String productcode, String userdata) {
			m_ProductCode = productcode;
			m_UserData    = userdata;
		}
		
		@Override
		public void run() {
			logD("PurchaseTask ProductCode: " + m_ProductCode);

			RequestId requestID = PurchasingService.purchase(m_ProductCode);
			// The request id string is the only link to the later onPurchaseResponse, which reads
			// and then removes the entry under the same key.
			BillingHelper.m_UserData.put(requestID.toString(), m_UserData);			
			logD("RequestID: " + requestID);
	
		}
	}
	
	public static void checkUnconsumedTransaction() {
		// Request user data and purchase updates to recover unconsumed receipts.

        Log.i(TAG, "CheckUnconsumedTransaction: call getPurchaseUpdates");
        // User data is requested first so its response can set m_Available and m_UserID; an
        // updates response that arrives while m_Available is still false is dropped.
        PurchasingService.getUserData();
        // false asks only for updates since the previous call instead of the full purchase
        // history.
        PurchasingService.getPurchaseUpdates(false);   
	}
	
	
	public static void purchase(String productcode, String userdata) {

		Runnable task = new PurchaseTask(productcode, userdata);
		// Only schedules the task; the store call itself happens later, on the UI thread, when the
		// task runs.
		Global.runUITask(task);
	}
	
	public static void consume(String productcode) {

		Log.i(TAG, "Consume : " + productcode);
		
		// Null or empty input returns before the store is contacted.
		if ((productcode == null) || (productcode.length() <= 0)) {
			return;
		}
		
		logD("Consume start - ProductID: " + productcode);
		
		// Notify the Appstore that the purchase was fulfilled.
		PurchasingService.notifyFulfillment(productcode, FulfillmentResult.FULFILLED);		
		
		logD("Consume end - ProductID: " + productcode);		
	}
	
	
	public static class PurchasingObserver implements PurchasingListener{
		
		@Override
		public void onUserDataResponse(final UserDataResponse response) {
			// Any status other than SUCCESSFUL clears m_Available, which blocks purchase update
			// handling until a later success.
			if ( response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL ) {
				m_UserID    = response.getUserData().getUserId();
				m_Available = true;
			} else {
				// Fail to get user info
				m_Available = false;
			}
		}
		
		@Override
		public void onProductDataResponse(final ProductDataResponse response) {
			// Only SUCCESSFUL and FAILED have cases, and any other status is ignored; in every
			// case the method only logs and keeps no product data.
			switch (response.getRequestStatus()) {
			case SUCCESSFUL:
				Set<String> unavailableSkus = response.getUnavailableSkus();
				for (String s : unavailableSkus) {
					Log.v(TAG, "Unavailable SKU:" + s);
				}

				final Map<String, Product> productData = response.getProductData();

				for (String key : productData.keySet()) {
					Product product = productData.get(key);
					logD(String
							.format("Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
									product.getTitle(),
									product.getProductType(), product.getSku(),
									product.getPrice(),
									product.getDescription()));

				}

				break;
			case FAILED:
				// Log failed
				logD("RequestStatus: FAILED");
				break;
			}

		}
		
		@Override
		public void onPurchaseResponse(final PurchaseResponse response) {

			// toString of the request id gives the same key that PurchaseTask used in m_UserData.
			final String requestId         = response.getRequestId().toString();
			final String userId            = response.getUserData().getUserId();
			final PurchaseResponse.RequestStatus purchaseRequestStatus   = response.getRequestStatus();
			
			logD("onPurchaseResponse: requestId ("	+ requestId
					+ ") userId (" + userId
					+ ") purchaseRequestStatus ("
					+ purchaseRequestStatus + ")");
			
			// Stays empty when no entry matches, for example for a purchase not started through
			// PurchaseTask.
			String userdata = "";
			if (m_UserData.containsKey(requestId)) {
				userdata = m_UserData.get(requestId);
			}
			
			if(purchaseRequestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL)
			{
				final Receipt receipt = response.getReceipt();				
				logD("onPurchaseResponse: receipt itemType (" + receipt.getProductType()
		                    	+ ") SKU (" + receipt.getSku()
		                    	+ ") purchaseToken (" + receipt.getReceiptId()
		                    	+ ")");

				// save the data after purchase succeeded
				try {
		        	Log.d(TAG, "Purchase successful.");
		        	
					// Success is reported with error code 0; an exception while building the
					// result goes to the catch, which reports 999 with only the userdata.
					BillingResponseData response_data = new BillingResponseData();
					
					response_data.setErrorcode(0);
					response_data.setUserId(userId);
					response_data.setProductid(receipt.getSku());
					response_data.setToken(receipt.getReceiptId());					
					response_data.setUserdata(userdata);
					// Converts the purchase date from milliseconds to whole seconds, for example
					// 90500 ms becomes 90.
					response_data.setPurchaseTime(receipt.getPurchaseDate().getTime() / 1000);

					Runnable task = new BillingNativeInvoker.OnPurchasedInvoker(response_data);
					Global.runGLTask(task);				
					
		        } catch (Exception e) {
		        	Log.e(TAG, e.toString());
		        	    		
		    		StackTraceElement[] trace_array = e.getStackTrace();
		    		
		    		for (StackTraceElement st: trace_array) {
		    			Log.e(TAG, st.toString());
		    		}
		    		
					// 999 marks a failure while building the success result, distinct from the
					// code 1 used below for store-side failures.
					Runnable task = new BillingNativeInvoker.OnPurchasedInvoker(999, userdata);
					Global.runGLTask(task);		        	
		        }

				// remove callback data
				m_UserData.remove(requestId);		
				
				// Returning here keeps the failure report below from being sent for a successful
				// purchase.
				return;
			}

            // These cases only log; every non-successful status, with or without a case, goes on
            // to the error code 1 report.
            switch (purchaseRequestStatus) {
            
            case INVALID_SKU:
                logD("onPurchaseResponse: invalid SKU! Should never get here, onItemDataResponse should have disabled buy button already.");
                break;           
            case FAILED:
                Log.i(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
                break;
            }

			Runnable task = new BillingNativeInvoker.OnPurchasedInvoker(1, userdata);
			Global.runGLTask(task);		        	

			// remove callback data
			m_UserData.remove(requestId);
  		}

		@Override
		public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {

			// The response is dropped, not queued, when no successful user data response has
			// arrived yet.
			if( !m_Available ) {
				return;
			}
			
			Log.i(TAG, "onPurchaseUpdatesResponse");

	    	if( response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL ) {
	    				    		
	    		// Each receipt is reported on its own without userdata, since no m_UserData lookup
	    		// is done here.
	    		for( final Receipt receipt : response.getReceipts() ) {
	    			logD("onPurchaseUpdatesResponse: receipt itemType (" + receipt.getProductType()
                    	+ ") SKU (" + receipt.getSku()
                    	+ ") purchaseToken (" + receipt.getReceiptId()
                    	+ ") userId (" + m_UserID
                    	+ ")");
	    			
					BillingResponseData response_data = new BillingResponseData();
					
					response_data.setErrorcode(0);
					response_data.setUserId(m_UserID);
					response_data.setProductid(receipt.getSku());
					response_data.setToken(receipt.getReceiptId());					
					response_data.setPurchaseTime(receipt.getPurchaseDate().getTime() / 1000);

					// Native code receives each receipt through a separate task on the GL thread.
					Runnable task = new BillingNativeInvoker.OnDetectedUnconsumedTransactionInvoker(response_data);
					Global.runGLTask(task);	
	    		}
	    	}
	    	
		}
	}
}
