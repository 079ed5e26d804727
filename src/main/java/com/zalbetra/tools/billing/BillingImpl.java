/*
 * Wraps the Google Play Billing client for one-time in-app products. initialize connects and
 * reconnects. Purchase looks up product details and hands them to PurchaseFlow, which opens the
 * store sheet. The result arrives in onPurchasesUpdated, which reports to BillingHelper. The
 * product code and user data of the purchase in progress are fields shared by Purchase,
 * PurchaseFlow and the callbacks, so a second Purchase before the first finishes overwrites them.
 * Consume uses an owned INAPP purchase that matches a product, and checkUnconsumed reports one
 * still-owned purchase. Purchase, Consume and checkUnconsumed report failure or do nothing until
 * setup has succeeded.
 */
package com.zalbetra.tools.billing;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.zalbetra.tools.Global;

import java.util.Iterator;
import java.util.List;

/**
 * initialize registers this object as the client's purchases listener, so every purchase result
 * the client reports arrives in onPurchasesUpdated.
 */
public class BillingImpl implements PurchasesUpdatedListener {

    public static String TAG = "BillingImpl";

    /**
     * Null until initialize builds it, and set back to null if building or connecting throws;
     * isInited checks it together with m_Inited.
     */
    private BillingClient m_BillingClient = null;
    /**
     * Set only by an OK setup result, and cleared on disconnect or exception; always read and
     * written under LOCK.
     */
    private boolean m_Inited = false;
    /**
     * Product and user data of the purchase in progress, written by Purchase and read by
     * PurchaseFlow and the async callbacks; Purchase turns a null user data into an empty string.
     */
    private String m_ProductCode = "";
    private String m_UserData = "";
    /**
     * Random twelve-digit number made fresh on each initialize call and sent as the account id of
     * every billing flow.
     */
    private String m_RandomAccountId;
    private Activity m_Activity = null;
    /**
     * Counts reconnect attempts since the last successful setup; see onBillingServiceDisconnected.
     */
    private int m_RetryCount = 0;

    /**
     * Guards m_Inited and m_BillingClient so isInited reads both together.
     */
    private final Object LOCK = new Object();

    /** 인앱 초기화 **/
    public void initialize(Activity activity) {

        m_Activity = activity;

        // floor(random * 900000000000) lies in 0..899999999999, so adding 100000000000 gives
        // 100000000000..999999999999; for example, random 0.5 gives 450000000000 + 100000000000 =
        // 550000000000.
        m_RandomAccountId = String.valueOf((long) ((Math.floor(Math.random() * 900000000000L) + 100000000000L)));

        try {
            // startConnection reports through the listener below, so m_Inited stays false until
            // setup finishes, and calls made meanwhile fail or return early.
            m_BillingClient = BillingClient.newBuilder(m_Activity).enablePendingPurchases().setListener(this).build();
            m_BillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // A non-OK setup result leaves m_Inited false and schedules no retry; only a
                    // disconnect schedules one.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        synchronized (LOCK) {
                            m_Inited = true;
                            // A successful setup gives back the full set of reconnect attempts.
                            m_RetryCount = 0;
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    synchronized (LOCK) {
                        m_Inited = false;
                    }

                    // Post-increment compares the old value, so counts 0 to 3 retry: the first
                    // disconnect sees 0 and leaves 1, while the fifth sees 4 and gives up until a
                    // setup succeeds.
                    if (m_RetryCount++ < 4) {
                        // Posts through the UI task with delay 500, then moves to the GL task and
                        // reruns all of initialize, which builds a new client and makes a new
                        // random account id.
                        Global.runUITask(new Runnable() {
                            @Override
                            public void run() {
                                Global.runGLTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        initialize(m_Activity);
                                    }
                                });
                            }
                        }, 500);
                    }
                }
            });
        }
        catch (Exception e) {
            // A throwing build or connect leaves no client, so isInited stays false and no retry
            // is scheduled.
            synchronized (LOCK) {
                m_Inited = false;
                m_BillingClient = null;
            }
        }
    }

    /** 인앱 초기화 상태 체크 **/
    public boolean isInited() {
        synchronized (LOCK) {
            if (m_Inited && m_BillingClient != null)
                return true;
            return false;
        }
    }

    /** 인앱 구매 **/
    public void Purchase(final String productcode, String userdata) {
        if (userdata == null)
            userdata = "";

        // When not connected, the caller gets a failure callback at once instead of no callback.
        if (isInited() == false) {
            BillingHelper.callbackPurchasedFail(productcode, userdata);
            return;
        }

        // Stored before the async query so the details callback, PurchaseFlow and
        // onPurchasesUpdated all see this purchase.
        m_ProductCode = productcode;
        m_UserData = userdata;

        // Asks for exactly one INAPP product; its details are needed to build the billing flow.
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(m_ProductCode)
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build()))
                                        .build();

        m_BillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener(){
                    @Override
                    public void onProductDetailsResponse(
                            BillingResult billingResult,
                            List<ProductDetails> productDetailsList) {

                        // Only the first returned product is used; an error code or an empty list
                        // counts as failure.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                            productDetailsList != null &&
                            !productDetailsList.isEmpty()) {

                            PurchaseFlow(productDetailsList.get(0));
                        }
                        else {
                            //purchasefail;
                            BillingHelper.callbackPurchasedFail(m_ProductCode, m_UserData);

                            // FEATURE_NOT_SUPPORTED also shows a toast asking the user to update
                            // the Play Store, posted through Global.runUITask.
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                                Global.runUITask(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Toast.makeText(Global.getMainActivity(), "Please update \"Google Play Store\".\nPlay Store > Profile Icon > Settings > About", Toast.LENGTH_LONG).show();
                                        }
                                        catch (Exception e) {
                                            Log.d(TAG, e.toString());
                                        }
                                    }
                                });
                            }
                        }
                    }
        });
    }

    /**
     * Does not check isInited itself; it relies on Purchase having checked the connection and set
     * m_ProductCode and m_UserData.
     */
    public void PurchaseFlow(ProductDetails productDetails) {
        try {
            ImmutableList productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build());

            // The user data travels as the purchase's profile id, which is how checkUnconsumed
            // gets it back later.
            BillingFlowParams billingFlowParams =
                    BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .setObfuscatedAccountId(m_RandomAccountId)
                            .setObfuscatedProfileId(m_UserData)
                            .build();

            BillingResult billingResult =
                    m_BillingClient.launchBillingFlow(m_Activity, billingFlowParams);

            // OK only means the store sheet opened; the outcome arrives later in
            // onPurchasesUpdated, so this returns without any callback.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // 정상응답
                return;
            }
        }
        catch (Exception e) {
            // An exception or a non-OK launch result falls through to the one failure callback
            // below.
            Log.i(TAG, e.toString());
        }

        //purchasefail;
        BillingHelper.callbackPurchasedFail(m_ProductCode, m_UserData);
    }

    /** 인앱 소모 **/
    public void Consume(final String productcode) {
        // Returns silently when not connected; the caller never gets a callback, since the outcome
        // is only logged.
        if (isInited() == false)
            return;

        m_BillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(
                            BillingResult billingResult, List<Purchase> list) {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                            list != null && list.size() > 0) {

                            // Consumes only the first purchase that is PURCHASED (pending ones are
                            // skipped) and whose first product id equals productcode, then stops.
                            for (Purchase purchase : list) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getProducts().size() > 0 &&
                                    purchase.getProducts().get(0).equals(productcode)) {

                                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                                        @Override
                                        public void onConsumeResponse(BillingResult billingResult, String s) {
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                Log.i(TAG, "consume success");
                                            }
                                            else {
                                                Log.i(TAG, "consume failed:" + billingResult.toString());
                                            }
                                        }
                                    };

                                    m_BillingClient.consumeAsync(consumeParams, listener);
                                    break;
                                }
                            }
                        }
                    }
                }
        );
    }

    /** 미처리된 인앱 체크 **/
    public void checkUnconsumed() {
        if (isInited() == false)
            return;

        m_BillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(
                            BillingResult billingResult, List<Purchase> list) {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                            list != null && list.size() > 0) {

                            // Reports only the first completed purchase in the list and then
                            // stops, so one call delivers at most one unconsumed purchase.
                            for (Purchase purchase : list) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getProducts().size() > 0) {
                                    String userdata = "";
                                    // User data comes back from the profile id set in
                                    // PurchaseFlow; a missing or empty id gives empty user data.
                                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedProfileId() != null &&
                                        purchase.getAccountIdentifiers().getObfuscatedProfileId().length() > 0) {

                                        userdata = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                                    }

                                    // Arguments follow the same order as in
                                    // callbackPurchasedSuccess, with the purchase's own first
                                    // product id in both product slots.
                                    BillingHelper.callbackCheckUnconsumed(purchase.getProducts().get(0), userdata, purchase.getOrderId(),
                                            purchase.getPurchaseState(), purchase.getPurchaseToken(),
                                            purchase.getProducts().get(0), purchase.getOriginalJson(), purchase.getSignature());
                                    break;
                                }
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // OK with purchases reports success for the first PURCHASED entry whose first product
        // matches m_ProductCode; if none matches, for example when all are pending, no callback is
        // made at all. USER_CANCELED and every other code report failure with the stored product
        // and user data.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // 구매성공, product id 동일한지 체크 한다.
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().size() > 0 && purchase.getProducts().get(0).equals(m_ProductCode)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    // The stored m_ProductCode fills both product slots; the order id, token, JSON
                    // and signature come from the purchase.
                    BillingHelper.callbackPurchasedSuccess(m_ProductCode, m_UserData, purchase.getOrderId(),
                            purchase.getPurchaseState(), purchase.getPurchaseToken(),
                            m_ProductCode, purchase.getOriginalJson(), purchase.getSignature());
                    return;
                }
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // cancel by user
            BillingHelper.callbackPurchasedFail(m_ProductCode, m_UserData);
        }
        else {
            // etc
            BillingHelper.callbackPurchasedFail(m_ProductCode, m_UserData);
        }
    }
}
