/*
 * Tests BillingHelper's side of the Amazon Appstore flow by calling its PurchasingObserver
 * directly with responses built by the SDK's builders. purchase is expected to file the caller's
 * userdata in m_UserData under the Appstore request id. The answer carrying that id should turn it
 * into a BillingResponseData for the game and drop the entry. What the game receives is read back
 * as lines from GameHost.nativeLog after GameHost.idleGL has run the GL tasks.
 */
package com.zalbetra.tools.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.zalbetra.vegasscratch.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Appstore answers are built with the SDK's own builders, as the Appstore would send them. */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /**
     * One Appstore user for every response; its id shows up as userId only in results that carry a
     * receipt.
     */
    private static final UserData USER = new UserDataBuilder().setUserId("amzn-user").setMarketplace("US").build();
    /**
     * Responses are handed to this observer as the Appstore's listener would receive them.
     */
    private final BillingHelper.PurchasingObserver appstore = new BillingHelper.PurchasingObserver();

    @Before
    public void startApp() {
        // Static state is cleared before the activity starts, so each test begins with no pending
        // requests and billing not yet marked available.
        BillingHelper.m_UserData.clear();
        BillingHelper.m_Available = false;
        GameHost.start(new Intent(Intent.ACTION_MAIN));
    }

    private static Receipt receipt(String sku, String id, Date purchased) {
        // Every test receipt is consumable.
        return new ReceiptBuilder().setSku(sku).setReceiptId(id).setProductType(ProductType.CONSUMABLE).setPurchaseDate(purchased).build();
    }

    /**
     * Idling the main looper lets the queued purchase request go out; since each answer removes
     * its entry before the next purchase, the single key left is this request's id.
     */
    private String purchase(String userdata) {
        BillingHelper.purchase("coins_100", userdata);
        shadowOf(Looper.getMainLooper()).idle();
        return BillingHelper.m_UserData.keySet().iterator().next();
    }

    private void answer(String requestId, PurchaseResponse.RequestStatus status, Receipt receipt) {
        appstore.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(RequestId.fromString(requestId))
                .setRequestStatus(status).setUserData(USER).setReceipt(receipt).build());
    }

    @Test
    public void successfulPurchaseReachesTheGame() {
        String requestId = purchase("order-7");
        assertEquals("order-7", BillingHelper.m_UserData.get(requestId));

        answer(requestId, PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("coins_100", "receipt-1", new Date(1500000000123L)));
        GameHost.idleGL();

        // The purchase date 1500000000123 ms is expected as purchaseTime 1500000000: whole
        // seconds, with the milliseconds dropped.
        assertEquals(Arrays.asList("onPurchased errorcode=0 userId=amzn-user productid=coins_100 token=receipt-1 userdata=order-7 purchaseTime=1500000000"),
                GameHost.nativeLog());
        // Each handled answer removes its request id from m_UserData.
        assertTrue(BillingHelper.m_UserData.isEmpty());
    }

    @Test
    public void failedPurchasesAndUnpackableReceiptsReportErrors() {
        // Each failed status is expected to give errorcode 1, with only userdata filled in from
        // m_UserData.
        for (PurchaseResponse.RequestStatus status : new PurchaseResponse.RequestStatus[] {PurchaseResponse.RequestStatus.FAILED,
                PurchaseResponse.RequestStatus.INVALID_SKU, PurchaseResponse.RequestStatus.ALREADY_PURCHASED}) {
            answer(purchase("order-" + status), status, null);
        }
        // A successful answer whose receipt has no purchase date is expected to give errorcode
        // 999, with the same empty fields.
        Receipt noDate = new ReceiptBuilder().setSku("coins_100").setReceiptId("receipt-2").setProductType(ProductType.CONSUMABLE).build();
        answer(purchase("order-bad"), PurchaseResponse.RequestStatus.SUCCESSFUL, noDate);
        GameHost.idleGL();

        String empty = " userId= productid= token= userdata=";
        assertEquals(Arrays.asList("onPurchased errorcode=1" + empty + "order-FAILED purchaseTime=0",
                "onPurchased errorcode=1" + empty + "order-INVALID_SKU purchaseTime=0",
                "onPurchased errorcode=1" + empty + "order-ALREADY_PURCHASED purchaseTime=0",
                "onPurchased errorcode=999" + empty + "order-bad purchaseTime=0"), GameHost.nativeLog());
        assertTrue(BillingHelper.m_UserData.isEmpty());
    }

    @Test
    public void consumeNotifiesTheAppstoreOfFulfilment() {
        // Empty and null skus are expected to send no fulfilment; fulfilments are counted from the
        // SDK's "Kiwi" log lines ending in sendNotifyFulfillment.
        BillingHelper.consume("");
        BillingHelper.consume(null);
        assertEquals(0, fulfilments());
        BillingHelper.consume("coins_100");
        assertEquals(1, fulfilments());
    }

    private static long fulfilments() {
        return ShadowLog.getLogsForTag("Kiwi").stream().filter(l -> l.msg.endsWith("sendNotifyFulfillment")).count();
    }

    @Test
    public void unconsumedReceiptsReachTheGameAfterUserData() {
        // The same updates answer is delivered before and after the user data answer; only the
        // second delivery is expected to report receipts, so the log holds two lines, not four.
        BillingHelper.checkUnconsumedTransaction();
        PurchaseUpdatesResponse updates = new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(USER).setHasMore(false)
                .setReceipts(Arrays.asList(receipt("coins_100", "r-1", new Date(1000)), receipt("coins_500", "r-2", new Date(2000)))).build();
        appstore.onPurchaseUpdatesResponse(updates);
        appstore.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(USER).build());
        appstore.onPurchaseUpdatesResponse(updates);
        GameHost.idleGL();

        // Unconsumed receipts carry empty userdata, and their dates are in seconds: 1000 ms gives
        // 1 and 2000 ms gives 2.
        assertEquals(Arrays.asList(
                "onDetectedUnconsumedTransaction errorcode=0 userId=amzn-user productid=coins_100 token=r-1 userdata= purchaseTime=1",
                "onDetectedUnconsumedTransaction errorcode=0 userId=amzn-user productid=coins_500 token=r-2 userdata= purchaseTime=2"),
                GameHost.nativeLog());
    }

    @Test
    public void productDataIsLogged() {
        appstore.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setUnavailableSkus(Collections.singleton("retired_sku"))
                .setProductData(Collections.singletonMap("coins_100", new ProductBuilder().setSku("coins_100")
                        .setProductType(ProductType.CONSUMABLE).setTitle("100 coins").setPrice("$0.99")
                        .setDescription("A bag of coins").setSmallIconUrl("icon").build())).build());

        // Product data is checked only through BillingHelper's log lines: the unavailable sku, and
        // the product's title together with its price.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(BillingHelper.TAG);
        assertTrue(logs.stream().anyMatch(l -> l.msg.equals("Unavailable SKU:retired_sku")));
        assertTrue(logs.stream().anyMatch(l -> l.msg.startsWith("Product: 100 coins") && l.msg.contains("Price: $0.99")));
    }
}
