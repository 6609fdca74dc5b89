/*
 * Robolectric tests drive PurchaseManager as the game would and judge it three ways. They use its
 * getters, the messages UnitySendMessage left in the log under the tag Unity, and a separate
 * BillingClient that lists what the store holds. Purchases stay unpaid until
 * Store.payPendingPurchases, and every step that posts work is followed by idle() so its callbacks
 * have run before the assertions. Building a second manager on the same activity acts as the game
 * starting again while the store keeps its purchases.
 */
package com.calvotor.sxc.sxcpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.Store;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    private ActivityController<Activity> controller;
    private PurchaseManager manager;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume before any hook exists, so
        // the manager sees only later lifecycle events, such as the pause and resume the last test
        // drives.
        controller = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = controller.get();
        manager = newManager();
    }

    private PurchaseManager newManager() {
        return new PurchaseManager(new ActivityPluginHook(UnityPlayer.currentActivity));
    }

    private static void idle() {
        // idle runs every task due at the looper's current time without moving its clock ahead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void initialize() {
        manager.Initialize("IAPObserver", "OnSetupFinished", "OnSetupFailed", "OnUpdatedProductList",
                "OnPurchaseSuccess", "OnPurchaseFailure", "OnPurchaseRestore", "OnPurchaseDeferred",
                "OnPurchaseDetected", false);
        idle();
    }

    /** The messages the game object got through UnitySendMessage for one method. */
    private static List<String> messages(String method) {
        List<String> found = new ArrayList<>();
        // For example, the log line IAPObserver.OnSetupFinished() matches the prefix
        // IAPObserver.OnSetupFinished( and, with the trailing parenthesis cut, yields the message
        // ""; messages from every manager built in the test are included.
        String prefix = "IAPObserver." + method + "(";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                found.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
            }
        }
        return found;
    }

    /**
     * Asks for three in-app products, one of which the store does not sell, and two subscriptions;
     * the two requests each get their own idle and their own product-list message.
     */
    private void requestProducts() {
        manager.clearRequestProductInfo();
        manager.addRequestInAppProductInfo("gem_pack_small");
        manager.addRequestInAppProductInfo("gem_pack_large");
        manager.addRequestInAppProductInfo("gem_pack_not_sold");
        manager.addRequestSubsProductInfo("premium_pass", 1, 1);
        manager.addRequestSubsProductInfo("premium_pass_plus", 1, 2);
        manager.requestInAppProductInfo();
        idle();
        manager.requestSubsProductInfo();
        idle();
    }

    private void buy(String productId) {
        manager.buy(productId, "account-7", "profile-7", "", "");
        idle();
    }

    /** Buys, pays at the store and returns the new transaction's id. */
    private String buyAndPay(String productId) {
        buy(productId);
        Store.payPendingPurchases();
        idle();
        // The newest transaction is at the last index: after the first paid purchase the count is
        // 1 and this reads index 0.
        return manager.getTransactionId(manager.getTransactionNum() - 1);
    }

    private List<Purchase> heldAtStore(String productType) {
        // A BillingClient of its own, so the result reflects the store and not the manager's
        // records; the callback fills the list during idle.
        List<Purchase> held = new ArrayList<>();
        BillingClient.newBuilder(controller.get()).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(), (result, list) -> held.addAll(list));
        idle();
        return held;
    }

    @Test
    public void setupConnectsAndReportsWhatTheUserHolds() throws Exception {
        initialize();
        assertEquals(1, manager.getInitializeStatus());
        assertEquals(1, manager.getServiceConnectionStatus());
        assertTrue(manager.canMakePayments());
        assertEquals(List.of(""), messages("OnSetupFinished"));
        assertFalse(manager.hasPendingPurchase());

        requestProducts();
        String paid = buyAndPay("gem_pack_small");
        buy("gem_pack_large");

        // A new manager on the same activity must, after setup, find the paid gem_pack_small and
        // report it once through OnPurchaseDetected with the same transaction id. It must count
        // only that purchase as a transaction, while the unpaid gem_pack_large shows as pending.
        manager = newManager();
        initialize();
        assertEquals(1, manager.getInitializeStatus());
        List<String> detected = messages("OnPurchaseDetected");
        assertEquals(1, detected.size());
        JSONObject message = new JSONObject(detected.get(0));
        assertEquals("gem_pack_small", message.getString("product_id"));
        assertEquals(paid, message.getString("transaction_id"));
        assertEquals(1, manager.getTransactionNum());
        assertTrue(manager.hasPendingPurchase());
    }

    @Test
    public void productInfoListsWhatTheStoreSells() throws Exception {
        initialize();
        requestProducts();
        assertEquals(1, manager.getRequestProductInfoStatus());

        List<String> lists = messages("OnUpdatedProductList");
        // One message per request; the second holds four sold products: the three in-app ids asked
        // for, less the one not sold, plus the two subscriptions.
        assertEquals(2, lists.size());
        JSONArray detail = new JSONObject(URLDecoder.decode(lists.get(1), "UTF-8")).getJSONArray("detail");
        assertEquals(4, detail.length());
        JSONObject subs = null;
        // There is no break, and subs stays null if premium_pass is missing, which fails the next
        // assertion with a NullPointerException.
        for (int i = 0; i < detail.length(); i++) {
            if (detail.getJSONObject(i).getString("product_id").equals("premium_pass")) {
                subs = detail.getJSONObject(i);
            }
        }
        assertEquals("Premium Pass", subs.getString("name"));
        assertEquals("¥480", subs.getString("price"));
        assertEquals(480.0, subs.getDouble("amount"), 0);
        assertEquals("JPY", subs.getString("currency_code"));
        assertFalse(lists.get(1).contains("gem_pack_not_sold"));

        assertEquals("¥120", manager.getPrice("gem_pack_small"));
        assertEquals(980.0, manager.getPriceAmount("gem_pack_large"), 0);
        assertEquals("JPY", manager.getPriceCurrencyCode("gem_pack_small"));
        assertEquals("Small Gem Pack", manager.getTitle("gem_pack_small"));
        assertEquals("100 gems.", manager.getContent("gem_pack_small"));
        assertEquals("inapp", manager.getProductType("gem_pack_small"));
        assertEquals("subs", manager.getProductType("premium_pass_plus"));
        assertEquals("¥980", manager.getPrice("premium_pass_plus"));
        // Getters return null for an id the store returned no details for.
        assertNull(manager.getPrice("gem_pack_not_sold"));
    }

    @Test
    public void buyIsPendingUntilPaid() throws Exception {
        initialize();
        requestProducts();
        buy("gem_pack_small");
        // An unpaid purchase sets status 1 and pending, but adds no transaction and sends no
        // success until the store is paid.
        assertEquals(1, manager.getPurchaseStatus());
        assertTrue(manager.hasPendingPurchase());
        assertEquals(0, manager.getTransactionNum());
        assertTrue(messages("OnPurchaseSuccess").isEmpty());

        Store.payPendingPurchases();
        idle();
        assertFalse(manager.hasPendingPurchase());
        assertEquals(1, manager.getTransactionNum());
        List<String> success = messages("OnPurchaseSuccess");
        assertEquals(1, success.size());
        assertEquals("gem_pack_small", new JSONObject(success.get(0)).getString("product_id"));
    }

    @Test
    public void buyFailsAtOnceWithoutProductDetails() {
        initialize();
        // No product details were requested, so buy gives status 3 at once, with no looper run
        // needed.
        manager.buy("gem_pack_small", "", "", "", "");
        assertEquals(3, manager.getPurchaseStatus());
    }

    @Test
    public void buyingWhatTheUserHoldsIsAnError() {
        initialize();
        requestProducts();
        buyAndPay("gem_pack_small");
        assertFalse(manager.isError());

        // The paid gem_pack_small was not consumed, so buying it again fails with
        // ITEM_ALREADY_OWNED and a failure message whose three fields are empty.
        buy("gem_pack_small");
        assertEquals(3, manager.getPurchaseStatus());
        assertEquals(List.of("{\"product_id\":\"\",\"transaction_id\":\"\",\"developerPayload\":\"\"}"),
                messages("OnPurchaseFailure"));
        assertTrue(manager.isError());
        assertEquals(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, manager.getErrorCode());

        manager.clearError();
        assertFalse(manager.isError());
        assertEquals(0, manager.getErrorCode());
    }

    @Test
    public void aSubscriptionOfTheSameGroupReplacesTheOneHeld() {
        initialize();
        requestProducts();
        // The first subscription is paid and consumed, which keeps it at the store; buying the
        // other subscription then leaves the store holding only premium_pass_plus.
        manager.consumePurchase(buyAndPay("premium_pass"));
        buyAndPay("premium_pass_plus");

        List<Purchase> held = heldAtStore(BillingClient.ProductType.SUBS);
        assertEquals(1, held.size());
        assertEquals(List.of("premium_pass_plus"), held.get(0).getProducts());
    }

    @Test
    public void transactionsCarryThePurchase() throws Exception {
        initialize();
        requestProducts();
        String tx = buyAndPay("gem_pack_small");
        buy("gem_pack_large");

        assertEquals("gem_pack_small", manager.getProductId(tx));
        assertEquals("account-7", manager.getObfuscatedAccountId(tx));
        assertEquals("profile-7", manager.getObfuscatedProfileId(tx));
        assertFalse(manager.isPromotionCode(tx));
        JSONObject string = new JSONObject(manager.getTransactionString(tx));
        // Base64.decode with flag 0 uses the default alphabet, so data and signature must be the
        // receipt and signature encoded in Base64.
        assertEquals(manager.getReceipt(tx), new String(Base64.decode(string.getString("data"), 0)));
        assertEquals(manager.getSignature(tx), new String(Base64.decode(string.getString("signature"), 0)));
        assertEquals(tx, string.getString("transaction_id"));
        assertEquals("7.0.0", string.getString("gpblVersion"));

        // Index 1 relies on the store listing in-app purchases in the order bought: the paid
        // gem_pack_small first, the unpaid gem_pack_large second.
        Purchase pending = heldAtStore(BillingClient.ProductType.INAPP).get(1);
        JSONObject pendingString = new JSONObject(manager.getPendingTransactionString(pending.getOrderId()));
        assertEquals("", pendingString.getString("data"));
        assertEquals(pending.getSignature(), new String(Base64.decode(pendingString.getString("signature"), 0)));
        assertEquals("gem_pack_large", pendingString.getString("product_id"));
        assertFalse(pendingString.getBoolean("isPurchaseStatePurchased"));
        // A pending order id has only a pending string; getTransactionString returns null for it.
        assertNull(manager.getTransactionString(pending.getOrderId()));
    }

    @Test
    public void consumeRemovesInAppPurchasesAtTheStoreAndMovesSubscriptionsAside() {
        initialize();
        requestProducts();
        String gems = buyAndPay("gem_pack_small");
        String pass = buyAndPay("premium_pass");

        manager.consumePurchase(gems);
        // Consuming an in-app purchase completes through the looper, hence the idle; the
        // subscription consume below is checked without one, so its status is set at once.
        idle();
        assertEquals(1, manager.getConsumeStatus());
        assertTrue(heldAtStore(BillingClient.ProductType.INAPP).isEmpty());
        assertNull(manager.getReceipt(gems));

        manager.consumePurchase(pass);
        assertEquals(1, manager.getConsumeStatus());
        assertEquals(0, manager.getTransactionNum());
        assertEquals(1, heldAtStore(BillingClient.ProductType.SUBS).size());

        // gems was already consumed and removed, so a second consume reports status 2.
        manager.consumePurchase(gems);
        assertEquals(2, manager.getConsumeStatus());
    }

    @Test
    public void resumeRerunsSetupOnceInitialisedAndDestroyEndsTheConnection() {
        // Before Initialize, a resume starts no setup: the status stays 0 and no setup-finished
        // message is sent.
        controller.pause().resume();
        idle();
        assertEquals(0, manager.getInitializeStatus());
        assertTrue(messages("OnSetupFinished").isEmpty());

        initialize();
        requestProducts();
        buyAndPay("gem_pack_small");
        controller.pause().resume();
        // After Initialize, a resume drops the status to 0 at once, and setup runs again on idle,
        // reporting the paid purchase through OnPurchaseDetected.
        assertEquals(0, manager.getInitializeStatus());
        idle();
        assertEquals(1, manager.getInitializeStatus());
        assertEquals(1, messages("OnPurchaseDetected").size());

        buy("gem_pack_large");
        // Once the activity is destroyed, paying the pending gem_pack_large sends no further
        // success message; the one message counted came from buyAndPay.
        controller.pause().stop().destroy();
        Store.payPendingPurchases();
        idle();
        assertEquals(1, messages("OnPurchaseSuccess").size());
    }
}
