/*
 * Wraps the Play Billing client for a host activity plugin and exposes in-app and subscription
 * purchasing to a callback-driven caller. Each asynchronous operation (setup, product query,
 * purchase, consume) first runs startConnectionIfNeeded and then a Completable that issues the
 * billing call on the main thread. Each records its outcome in a status field that callers poll as
 * an enum ordinal and, when the callback is ready, reports it through IAPCallbackUnity. Purchases
 * live in three maps (purchased items awaiting consumption, pending ones, and acknowledged
 * subscriptions) that setupBillingClient rebuilds and that onPurchasesUpdated and consumePurchase
 * update. Product IDs must be registered and their details requested before the price getters or
 * buy can succeed, and start and resume re-run setup once it has begun.
 */
package com.calvotor.sxc.sxcpurchase;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.calvotor.sgn.appmodulekit.iap.IAPCallbackUnity;
import com.calvotor.sgn.appmodulekit.iap.billing.util.Base64;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPlugin;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnCreate;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnDestroy;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnResume;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnStart;
import com.calvotor.sxc.sxccommon.DebugUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the billing client's PurchasesUpdatedListener, so results of launched purchase
 * flows arrive in onPurchasesUpdated; the lifecycle callbacks tie connection checks and teardown
 * to the host activity.
 */
public class PurchaseManager extends ActivityPlugin implements PurchasesUpdatedListener, CallbackOnCreate, CallbackOnStart, CallbackOnResume, CallbackOnDestroy {

    /*
     * enum
     */

    public enum Status {
        /**
         * The status getters return ordinal(), so callers read None as 0, Success as 1 and Failed
         * as 2; reordering these constants changes the numbers they see.
         */
        None,
        Success,
        Failed
    }

    public enum PurchaseStatus {
        /**
         * Returned by getPurchaseStatus as an ordinal: None 0, Success 1, Canceled 2, Failed 3.
         */
        None,
        Success,
        Canceled,
        Failed
    }

    public enum ServiceConnectionStatus {
        /**
         * Ordinals 0, 1 and 2 as read by getServiceConnectionStatus. A connection attempt moves
         * Disconnected to InProcessing; only an OK setup result sets Connected, and only a service
         * disconnect sets Disconnected again.
         */
        Disconnected,
        Connected,
        InProcessing
    }

    /*
     * Singleton
     */
    static PurchaseManager instance;
    /**
     * Static and overwritten by each constructor call; supplies the Activity used to build the
     * billing client and to launch the purchase flow.
     */
    static ActivityPluginHook mPluginHook;

    /**
     * Ends the current instance's billing connection but leaves the static reference in place, so
     * getInstance still returns the same object afterwards.
     */
    public static void destroyInstance() {
        if (instance != null) {
            instance.dispose();
        }
    }

    /**
     * Null until a PurchaseManager has been constructed; startConnectionIfNeeded registers this
     * instance as the purchases listener of every new billing client.
     */
    public static PurchaseManager getInstance() {
        return instance;
    }


    /**
     * BillingClientライブラリバージョン
     */
    static String mGPBLVersion;
    /**
     * Holds the most recent non-OK response code from any billing call; it starts at Java's
     * default 0, which equals BillingResponseCode.OK, so isError is false until a call fails or
     * after clearError.
     */
    private int mLastErrorCode;

    /**ログに表示するタグ*/
    private static final String TAG = "Purchase";

    /**
     * Built lazily in startConnectionIfNeeded and set to null by dispose, so methods that read it
     * directly rely on the connection step having run first.
     */
    private BillingClient mBillingClient;

    /**
     * Every notification is guarded by isReady(), so events raised before the receiver is
     * configured are dropped rather than queued.
     */
    private IAPCallbackUnity mCallback;

    private List<String> mProductInAppList = new ArrayList<>();
    /**
     * Besides listing subscription IDs to query, membership in this map decides whether pricing,
     * consumption and buy treat a product as a subscription; insertion order is kept.
     */
    private Map<String, SubsParam> mProductSubsMap = new LinkedHashMap<>();

    private Object mLockServiceConnectionStatus = new Object();
    /**
     * Guarded by mLockServiceConnectionStatus on every read and write so the connection callbacks
     * and callers see one consistent value.
     */
    private ServiceConnectionStatus mServiceConnectionStatus = ServiceConnectionStatus.Disconnected;

    // product detail
    /**
     * Productの詳細情報マップ
     */
    private Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();

    // Async Status
    /*
     * 非同期処理ステータス
     */
    private Status mInitializeStatus = Status.None;
    /**
     * Each of these status fields is reset to None when its operation starts and moves to Success
     * or Failed when it ends, so callers poll until the value leaves None.
     */
    private Status mDownloadStatus = Status.None;
    private PurchaseStatus mPurchaseStatus = PurchaseStatus.None;
    private Status mConsumeStatus = Status.None;

    // Purchase
    /**
     * 購入済みリスト
     */
    private Map<String, Purchase> mPurchases = new LinkedHashMap<>();
    /**
     * 購入ペンディングリスト
     */
    private Map<String, Purchase> mPendingPurchases = new LinkedHashMap<>();
    /**
     * サブスクリプション購入済みリスト
     */
    private Map<String, Purchase> mPurchasedSubs = new LinkedHashMap<>();

    /**
     * 排他用ロックオブジェクト
     */
    private Object mLockObject = new Object();

    /**
     * Holds the in-app query result until the subscription query also succeeds, so the stored maps
     * are only cleared and refilled once both results are in hand.
     */
    private List<Purchase> mInAppPurchasesTemp;
    private boolean mQueryPurchaseOnResume;

    /**
     * group marks subscriptions that replace one another and grade orders them within the group;
     * buy compares grades to choose between upgrade and downgrade.
     */
    private class SubsParam {
        public int group;
        public int grade;
    }

    /**
     * Public entry that starts the connect-and-query sequence; SetRecieverClass calls it after
     * configuring the callback.
     */
    public void initialize() {
        setupBillingClient();
    }

    /**
     * Leaves mServiceConnectionStatus untouched; because the client is now null, the next
     * startConnectionIfNeeded builds and connects a new one.
     */
    private void dispose() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * These getters expose the enum ordinals described on the enum declarations; the connection
     * status is read under its lock, the others are read without one.
     */
    public int getInitializeStatus() {
        return mInitializeStatus.ordinal();
    }

    public int getRequestProductInfoStatus() {
        return mDownloadStatus.ordinal();
    }

    public int getPurchaseStatus() {
        return mPurchaseStatus.ordinal();
    }

    public int getConsumeStatus() {
        return mConsumeStatus.ordinal();
    }

    public int getServiceConnectionStatus() {
        synchronized (mLockServiceConnectionStatus) {
            return mServiceConnectionStatus.ordinal();
        }
    }


    // Pending
    public boolean hasPendingPurchase() {
        // Counts entries added by either the startup query or onPurchasesUpdated; a pending entry
        // is removed only when the same transaction ID later arrives as PURCHASED.
        synchronized (mPendingPurchases) {
            return mPendingPurchases.size() > 0;
        }
    }

    /**
     * Connects if needed, queries owned in-app purchases, then owned subscriptions, and finally
     * rebuilds the purchase maps and reports unconsumed purchases to the callback. The steps run
     * strictly in that order because each waits for the previous Completable to complete, and any
     * error skips the rest and marks initialization Failed.
     */
    private void setupBillingClient() {
        DebugUtil.Log.d(TAG, "setupBillingClient");

        // 処理中にsetupBillingClientが呼ばれるのを防ぐ
        synchronized (mLockServiceConnectionStatus) {
            // A second call while a connection attempt is underway returns at once, which keeps
            // start and resume from stacking duplicate setups.
            if (ServiceConnectionStatus.InProcessing == mServiceConnectionStatus) {
                return;
            }
        }

        // Resetting to None makes canMakePayments false until this run succeeds.
        mInitializeStatus = Status.None;

        startConnectionIfNeeded()
            .andThen(Completable.create(emitter -> {
                PurchasesResponseListener listener = (billingResult, inAppPurchases) -> {
                    // 接続処理中でない場合のみ処理継続する。（多重定義防止）
                    synchronized (mLockServiceConnectionStatus) {
                        // While a connection attempt is in progress the result is discarded and
                        // this emitter neither completes nor fails, so the chain stays pending and
                        // the later steps do not run.
                        if (ServiceConnectionStatus.InProcessing == mServiceConnectionStatus) {
                            // 多重呼び出し
                            return;
                        }
                    }

                    int responseCode = billingResult.getResponseCode();
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        mLastErrorCode = responseCode;

                        emitter.tryOnError(new RuntimeException("query inapp failed. responseCode = " + responseCode));
                    }  else {

                        // async多重定義防止のため一時保存しておく
                        synchronized (mLockObject) {
                            // Copied into a new list so the stored snapshot does not depend on the
                            // list object the library passed in.
                            mInAppPurchasesTemp = new ArrayList<>(inAppPurchases);
                        }

                        emitter.onComplete();
                    }
                };

                mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), listener);

            })
            .andThen(Completable.create(emitter -> {
                PurchasesResponseListener listener = (subsBillingResult, subsPurchases) -> {
                    // 接続処理中でない場合のみ処理継続する。（多重定義防止）
                    synchronized (mLockServiceConnectionStatus) {
                        if (ServiceConnectionStatus.InProcessing == mServiceConnectionStatus) {
                            // 多重呼び出し
                            return;
                        }
                    }

                    int responseCode = subsBillingResult.getResponseCode();
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        mLastErrorCode = responseCode;

                        emitter.tryOnError(new RuntimeException("query subs failed. responseCode = " + responseCode));
                    }  else {
                        // 前回のリストをクリア
                        synchronized (mPurchases) {
                            // Clearing only happens after both queries returned OK, so a failed
                            // refresh leaves the previous snapshot of all three maps intact.
                            mPurchases.clear();
                        }
                        synchronized (mPendingPurchases) {
                            mPendingPurchases.clear();
                        }
                        synchronized (mPurchasedSubs) {
                            mPurchasedSubs.clear();
                        }

                        synchronized (mLockObject) {
                            // In-app purchases are registered before subscriptions, so in
                            // mPurchases' insertion order, and thus for getTransactionId(int),
                            // in-app entries come first.
                            if (mInAppPurchasesTemp != null && mInAppPurchasesTemp.isEmpty() == false) {
                                // ここで一時保存しておいたinappを登録する
                                handleQueryPurchases(mInAppPurchasesTemp, false);
                            }
                        }

                        if (subsPurchases != null && subsPurchases.isEmpty() == false) {
                            handleQueryPurchases(subsPurchases, true);
                        }

                        // Set before the detected-purchase notifications, so a callback that calls
                        // canMakePayments already sees Success.
                        mInitializeStatus = Status.Success;

                        emitter.onComplete();

                        // 購入済みアイテムの通知
                        synchronized (mPurchases) {
                            // Reports every purchased-but-unconsumed entry, including
                            // unacknowledged subscriptions, so the caller can deliver items left
                            // over from an earlier session; each entry is wrapped in its own try
                            // so one failure does not stop the rest.
                            if (0 < mPurchases.size()) {
                                // コールバック有効なら呼び出す
                                if (null != mCallback && mCallback.isReady()) {
                                    for (Map.Entry<String, Purchase> entry : mPurchases.entrySet()) {
                                        Purchase purchase = entry.getValue();
                                        try {
                                            String transactionId = getTransactionId(purchase);
                                            String productId = getFirstProductID(purchase);

                                            if (null != productId) {
                                                mCallback.onPurchaseDetected(productId, transactionId, purchase.getDeveloperPayload());
                                            }
                                        } catch (Exception e) {
                                        }

                                    }
                                }
                            }
                        }
                    }
                };

                mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), listener);

            }))
            .subscribeOn(AndroidSchedulers.mainThread()))
            .subscribe(new CompletableObserver() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable e) {
                    // Any failed step (connection setup, disconnect, or either query) ends up
                    // here.
                    mInitializeStatus = Status.Failed;
                }
            });
    }

    /**
     * Sorts queried purchases into the three maps. For example, an acknowledged PURCHASED
     * subscription goes to mPurchasedSubs keyed by product ID; a PURCHASED in-app item or
     * unacknowledged subscription goes to mPurchases keyed by transaction ID; a PENDING one goes
     * to mPendingPurchases; any other state is dropped, as is a purchase with neither order ID nor
     * token.
     */
    private void handleQueryPurchases(List<Purchase> purchases, boolean isSubs) {

        for (Purchase purchase : purchases) {
            String transactionId = getTransactionId(purchase);
            if (transactionId == null || transactionId.isEmpty()) {
                continue;
            }

            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                // 購入済み
                String productId = getFirstProductID(purchase);

                if (isSubs && purchase.isAcknowledged()) {
                    // 承認済みのsubsはサブスクリプション購入済みリストに登録
                    synchronized (mPurchasedSubs) {
                        // Keyed by product ID, so buy can find the purchase to replace for a given
                        // subscription; a second purchase of the same product overwrites the
                        // first.
                        mPurchasedSubs.put(productId, purchase);
                    }
                } else {
                    // 購入済みの処理
                    synchronized (mPurchases) {
                        mPurchases.put(transactionId, purchase);

                    }
                }
            } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                // 購入保留
                synchronized (mPendingPurchases) {
                    mPendingPurchases.put(transactionId, purchase);
                }
            }
        }
    }

    /**
     * Returns a Completable that completes once a billing client exists and is ready, building and
     * connecting one if necessary. It errors when setup fails or the service disconnects, and is
     * what every public operation chains before its billing call.
     */
    private Completable startConnectionIfNeeded() {

        return Completable.create(emitter -> {
            synchronized (mLockServiceConnectionStatus) {
                // A concurrent attempt is not awaited: this completes immediately and the next
                // step runs against whatever client currently exists.
                if (ServiceConnectionStatus.InProcessing == mServiceConnectionStatus) {
                    emitter.onComplete();
                    return;
                }
                // Only a Disconnected status becomes InProcessing; a Connected status stays
                // Connected even when the client is rebuilt below.
                if (ServiceConnectionStatus.Disconnected == mServiceConnectionStatus) {
                    mServiceConnectionStatus = ServiceConnectionStatus.InProcessing;
                }
            }

            // A client that exists but is no longer ready is ended and dropped so the next block
            // creates a fresh one instead of reusing a dead connection.
            if (mBillingClient != null && mBillingClient.isReady() == false) {
                mBillingClient.endConnection();
                mBillingClient = null;
            }

            if (mBillingClient == null) {
                // The listener is the singleton, so purchase-flow results reach its
                // onPurchasesUpdated; enabling pending one-time purchases is what lets purchases
                // arrive in the PENDING state handled elsewhere.
                mBillingClient = BillingClient.newBuilder(mPluginHook.getActivity())
                    .setListener(getInstance())
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        // Fires whenever the service drops, including long after a successful
                        // setup, which is why the emitter is failed with tryOnError: it does
                        // nothing if the emitter has already completed.
                        DebugUtil.Log.d(TAG, "onBillingServiceDisconnected.");
                        synchronized (mLockServiceConnectionStatus) {
                            mServiceConnectionStatus = ServiceConnectionStatus.Disconnected;
                        }

                        emitter.tryOnError(new RuntimeException("billing service disconnected"));
                    }

                   @Override
                   public void onBillingSetupFinished(BillingResult billingResult) {

                       DebugUtil.Log.d(TAG, "onBillingSetupFinished.");

                       int responseCode = billingResult.getResponseCode();
                       if (responseCode != BillingClient.BillingResponseCode.OK) {
                           // Only the OK branch below changes mServiceConnectionStatus; this
                           // branch records the error code, notifies onSetupFailed and fails the
                           // chain.
                           mLastErrorCode = responseCode;

                           if (null != mCallback && mCallback.isReady()) {
                                mCallback.onSetupFailed(responseCode, billingResult.getDebugMessage());
                           }

                           emitter.tryOnError(new RuntimeException("billing setup failed. responseCode = " + responseCode));
                       } else {
                           synchronized (mLockServiceConnectionStatus) {
                               mServiceConnectionStatus = ServiceConnectionStatus.Connected;
                           }

                           // Completion lets the chained billing step run; onSetupFinished is sent
                           // only after the status is already Connected.
                           emitter.onComplete();

                           if (null != mCallback && mCallback.isReady()) {
                               mCallback.onSetupFinished();
                           }
                       }
                   }
               });

            } else {
                // An existing ready client is reused without a new connection, so repeated
                // operations do not reconnect.
                emitter.onComplete();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * After this, the price and title getters return null or 0 for every product until a new
     * request fills the details map again.
     */
    public void clearRequestProductInfo() {
        DebugUtil.Log.d(TAG, "clearRequestProductInfo.");
        mProductInAppList.clear();
        mProductSubsMap.clear();
        synchronized (mProductDetailsMap) {
            mProductDetailsMap.clear();
        }
    }

    public void addRequestInAppProductInfo(String productId) {
        // Duplicate IDs are appended again and are sent twice in the next in-app query.
        mProductInAppList.add(productId);
    }

    public void addRequestSubsProductInfo(String productId, int group, int grade) {
        SubsParam subsParam = new SubsParam();
        subsParam.group = group;
        subsParam.grade = grade;
        // Re-adding a product ID replaces its earlier group and grade.
        mProductSubsMap.put(productId, subsParam);
    }

    public void requestInAppProductInfo() {
        requestProductInfo(BillingClient.ProductType.INAPP);
    }

    public void requestSubsProductInfo() {
        requestProductInfo(BillingClient.ProductType.SUBS);
    }

    /**
     * Queries details for every registered product of one type, merges them into
     * mProductDetailsMap and sends the callback a URL-encoded JSON list. The map is not cleared
     * here, so after an in-app request followed by a subscription request, the second callback
     * lists products of both types as long as they are still registered.
     */
    private void requestProductInfo(String productType) {

        DebugUtil.Log.d(TAG, "requestInAppProductInfo");

        mDownloadStatus = Status.None;

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        if (productType.equals(BillingClient.ProductType.INAPP)) {
            for (String id : mProductInAppList) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
            }

        } else {
            for (String id : mProductSubsMap.keySet()) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
            }
        }

        startConnectionIfNeeded()
                .andThen(Completable.create(emitter -> {
                    QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

                    mBillingClient.queryProductDetailsAsync(productDetailsParams, (billingResult, productDetailsList) -> {

                            int responseCode = billingResult.getResponseCode();
                            if (responseCode != BillingClient.BillingResponseCode.OK) {
                                // A failed details query is reported through onSetupFailed, the
                                // same callback used for a failed connection setup.
                                mDownloadStatus = Status.Failed;
                                mLastErrorCode = responseCode;
                                if (mCallback != null && mCallback.isReady()) {
                                    mCallback.onSetupFailed(responseCode, billingResult.getDebugMessage());
                                }

                                return;
                            }

                        // Results are merged by product ID, so a product returned again replaces
                        // its earlier details.
                        synchronized (mProductDetailsMap) {
                            for (ProductDetails result : productDetailsList) {
                                mProductDetailsMap.put(result.getProductId(), result);
                            }
                        }

                        mDownloadStatus = Status.Success;

                        // If building or encoding the JSON throws, the callback receives this
                        // literal unencoded.
                        String strProductList = "{}";

                        synchronized (mProductDetailsMap) {
                            try {
                                JSONArray arr = new JSONArray();
                                for (Map.Entry<String, ProductDetails> entry : mProductDetailsMap.entrySet()) {
                                    if (entry == null) continue;
                                    String productId = entry.getKey();
                                    // Cached details whose ID is no longer registered, for example
                                    // after clearRequestProductInfo and fresh add calls, are
                                    // logged but left out of the list.
                                    if (mProductInAppList.contains(productId) || mProductSubsMap.containsKey(productId)) {
                                        ProductDetails result = entry.getValue();
                                        if(result == null)continue;

                                        DebugUtil.Log.d(TAG, String.format("%s:%s:%s",
                                                result.getProductId(),
                                                result.getTitle(),
                                                getPrice(result.getProductId())
                                        ));
                                        JSONObject obj = new JSONObject();
                                        obj.put("product_id", result.getProductId());
                                        obj.put("name", result.getTitle());
                                        obj.put("price", getPrice(result.getProductId()));
                                        // amount is the price in currency units, converted from
                                        // micros by getPriceAmount; for example a value of 1990000
                                        // micros becomes 1.99.
                                        obj.put("amount", getPriceAmount(result.getProductId()));
                                        obj.put("currency_code", getPriceCurrencyCode(result.getProductId()));
                                        arr.put(obj);
                                    }else {
                                        DebugUtil.Log.d(TAG, "Not in list"+productId+"\n"+entry.getValue());
                                    }

                                }
                                JSONObject wrapper = new JSONObject();
                                wrapper.put("detail", arr);
                                // The payload has the form {"detail":[...]}; with no products it
                                // is {"detail":[]}, which URLEncoder turns into
                                // %7B%22detail%22%3A%5B%5D%7D.
                                strProductList = URLEncoder.encode(wrapper.toString(), "UTF-8");
                            } catch (Exception e) {
                                DebugUtil.Log.d(TAG, "", e);
                            }
                        }

                        if (mCallback != null && mCallback.isReady()) {
                            mCallback.onUpdatedProductList(strProductList);
                        }
                    });
                })
                .subscribeOn(AndroidSchedulers.mainThread()))
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    // Covers failures of the connection step; a non-OK details result sets Failed
                    // in the listener instead.
                    mDownloadStatus = Status.Failed;
                    }
              });

    }

    /**
     * Returns null for a null or empty ID and for any product whose details have not been fetched,
     * which the getters and buy treat as unknown.
     */
    private ProductDetails getProductDetails(String productId) {
        ProductDetails details = null;
        if (productId != null && !productId.isEmpty()) {
            synchronized (mProductDetailsMap) {
                details = mProductDetailsMap.get(productId);
            }
        }
        return details;
    }

    /**
     * The branch is chosen by whether the ID is registered as a subscription, not by the product
     * type stored in the details. Subscriptions use the formatted price of the first pricing phase
     * of the first offer.
     */
    public String getPrice(String productId) {
        String price = null;
        if (productId != null && !productId.isEmpty()) {
            ProductDetails details = getProductDetails(productId);
            if (details != null) {
                if (mProductSubsMap.containsKey(productId) == false) {
                    // INAPP
                    price = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
                } else {
                    // SUBS
                    ProductDetails.PricingPhase pricingPhase = getFirstSubscriptionPricingPhase(details);
                    if (pricingPhase != null) {
                        price = pricingPhase.getFormattedPrice();
                    }
                }
            }
        }
        return price;
    }

    /**
     * Converts micros to units by dividing by 1,000,000, e.g. 4990000 becomes 4.99; an unknown
     * product returns 0, the same as a free one.
     */
    public double getPriceAmount(String productId) {
        double price = 0;
        if (productId != null && !productId.isEmpty()) {
            ProductDetails details = getProductDetails(productId);
            if (details != null) {
                if (mProductSubsMap.containsKey(productId) == false) {
                    // INAPP
                    price = (double)details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000;
                } else {
                    // SUBS
                    ProductDetails.PricingPhase pricingPhase = getFirstSubscriptionPricingPhase(details);
                    if (pricingPhase != null) {
                        price = (double)pricingPhase.getPriceAmountMicros() / 1000000;
                    }
                }
            }
        }
        return price;
    }

    /**
     * Returns the store title from cached details, or null when the product has not been fetched.
     */
    public String getTitle(String productId) {
        String title = null;
        if (productId != null && !productId.isEmpty()) {
            ProductDetails details = getProductDetails(productId);
            if (details != null) {
                title = details.getTitle();
            }
        }
        return title;
    }

    /**
     * Returns the product description from cached details, or null when the product has not been
     * fetched.
     */
    public String getContent(String productId) {
        String content = null;
        if (productId != null && !productId.isEmpty()) {
            ProductDetails details = getProductDetails(productId);
            if (details != null) {
                content = details.getDescription();
            }
        }
        return content;
    }

    /**
     * Uses the same in-app versus subscription split as getPrice, so price and currency always
     * come from the same offer or pricing phase.
     */
    public String getPriceCurrencyCode(String productId) {
        String currencyCode = null;
        if (productId != null && productId.isEmpty() == false) {
            ProductDetails details = getProductDetails(productId);
            if (details != null) {
                if (mProductSubsMap.containsKey(productId) == false) {
                    // INAPP
                    currencyCode = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                } else {
                    // SUBS
                    ProductDetails.PricingPhase pricingPhase = getFirstSubscriptionPricingPhase(details);
                    if (pricingPhase != null) {
                        currencyCode = pricingPhase.getPriceCurrencyCode();
                    }
                }
            }
        }
        return currencyCode;
    }

    /**
     * Reports the type stored in the fetched details, which can differ from how the pricing
     * getters classify the product by registration.
     */
    public String getProductType(final String productId) {
        String productType = null;
        if (productId != null && productId.isEmpty() == false) {
            ProductDetails details = getProductDetails(productId);
            if (details != null) {
                productType = details.getProductType();
            }
        }
        return productType;
    }

    /**
     * Needs the product's details from an earlier request; without them the status becomes Failed
     * at once and no flow is launched. The final Success, Canceled or Failed arrives later through
     * onPurchasesUpdated.
     */
    public void buy(final String productId, final String obfuscatedAccountId, final String obfuscatedProfileId, final String oldProductId, final String purchaseToken) {
        mPurchaseStatus = PurchaseStatus.None;

        ProductDetails details = getProductDetails(productId);
        if (details == null) {
            mPurchaseStatus = PurchaseStatus.Failed;
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
        productList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .build());

        startConnectionIfNeeded()
            .andThen(Completable.create(emitter -> {
                Activity activity = mPluginHook.getActivity();

                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productList);

                // 暗号化ID
                if (obfuscatedAccountId != null && obfuscatedAccountId.isEmpty() == false) {
                    builder.setObfuscatedAccountId(obfuscatedAccountId);
                }
                if (obfuscatedProfileId != null && obfuscatedProfileId.isEmpty() == false) {
                    builder.setObfuscatedProfileId(obfuscatedProfileId);
                }

                // SUBSならアップグレードダウングレードの対応を追加
                SubsParam newSubs = mProductSubsMap.get(productId);
                // For a subscription, the first owned subscription of another product in the same
                // group becomes the one to replace. For example, buying grade 3 while holding
                // grade 2 prorates with time; buying grade 2 while holding grade 3, or an equal
                // grade, defers the change. The break means at most one replacement is attached.
                if (newSubs != null) {
                    for (Map.Entry<String, Purchase> entry : mPurchasedSubs.entrySet()) {
                        String purchasedProductId = entry.getKey();
                        SubsParam oldSubs = mProductSubsMap.get(purchasedProductId);
                        if (purchasedProductId.equals(productId) == false && newSubs.group == oldSubs.group) {
                            // 同グループなら
                            int replacementMode;
                            if (newSubs.grade > oldSubs.grade) {
                                // upgrade
                                replacementMode = BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION;
                            } else {
                                replacementMode = BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED;
                            }
                            Purchase oldPurchase = entry.getValue();
                            BillingFlowParams.SubscriptionUpdateParams params = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(oldPurchase.getPurchaseToken())
                                    .setSubscriptionReplacementMode(replacementMode)
                                .build();
                            builder.setSubscriptionUpdateParams(params);
                            break;
                        }
                    }
                }

                BillingFlowParams params = builder.build();

                // An OK here only means the flow was shown; mPurchaseStatus stays None until
                // onPurchasesUpdated sets the outcome.
                int responseCode = mBillingClient.launchBillingFlow(activity, params).getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    mPurchaseStatus = PurchaseStatus.Failed;
                    mLastErrorCode = responseCode;
                }
            })
            .subscribeOn(AndroidSchedulers.mainThread()))
            .subscribe(new CompletableObserver() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable e) {
                    mPurchaseStatus = PurchaseStatus.Failed;
                }
            });
    }

    /**
     * Maps the flow result onto mPurchaseStatus: OK is Success, USER_CANCELED is Canceled,
     * anything else is Failed and also recorded as the last error code. Cancellation is not
     * written to mLastErrorCode.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // 購入成功
            mPurchaseStatus = PurchaseStatus.Success;

            // An OK result with no purchases still counts as Success but stores nothing.
            if (purchases != null && purchases.isEmpty() == false) {
                handleUpdatePurchase(purchases);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // ユーザーキャンセル
            mPurchaseStatus = PurchaseStatus.Canceled;
        } else {
            mPurchaseStatus = PurchaseStatus.Failed;
            mLastErrorCode = responseCode;
        }

        // エラーが出ていたら処理する
        if (responseCode != BillingClient.BillingResponseCode.OK) {

            // コールバック有効なら呼び出す
            if (null != mCallback && mCallback.isReady()) {
                // Each purchase in a failed result gets its own onPurchaseFailure; when the list
                // is null a single call with empty strings is sent so the receiver still learns of
                // the failure.
                if(purchases != null){
                    for (Purchase purchase : purchases) {
                        if(purchase == null)continue;
                        String transactionId = getTransactionId(purchase);
                        String productId = getFirstProductID(purchase);
                        mCallback.onPurchaseFailure(productId, transactionId, purchase.getDeveloperPayload());
                    }
                } else {
                    mCallback.onPurchaseFailure("", "", "");
                }
            }
        }
    }

    /**
     * Stores newly updated purchases: PURCHASED entries move into mPurchases, leave the pending
     * map and trigger onPurchaseSuccess, while PENDING entries are only recorded. Unlike the
     * startup query, subscriptions are not routed here; they stay in mPurchases until
     * consumePurchase moves them.
     */
    private void handleUpdatePurchase(List<Purchase> purchases) {

        for (Purchase purchase : purchases) {

            String transactionId = getTransactionId(purchase);
            if (transactionId == null || transactionId.isEmpty()) {
                continue;
            }

            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                synchronized (mPurchases) {
                    mPurchases.put(transactionId, purchase);
                }
                synchronized (mPendingPurchases) {
                    mPendingPurchases.remove(transactionId);
                }

                // コールバック有効なら呼び出す
                if (null != mCallback && mCallback.isReady()) {
                    if(purchase != null) {
                        String productId = getFirstProductID(purchase);
                        if (null != productId) {
                            mCallback.onPurchaseSuccess(productId, transactionId, purchase.getDeveloperPayload());
                        }
                    }
                }
            } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                synchronized (mPendingPurchases) {
                    mPendingPurchases.put(transactionId, purchase);
                }
            }
        }
    }

    /**
     * Prefers the order ID and falls back to the purchase token, returning null when both are
     * missing or empty; the do-while(false) serves only as a block that break can leave early.
     */
    private String getTransactionId(Purchase purchase) {
        String transactionId = null;
        do {
            transactionId = purchase.getOrderId();
            if (transactionId != null && transactionId.isEmpty() == false) {
                break;
            }

            transactionId = purchase.getPurchaseToken();
            if (transactionId != null && transactionId.isEmpty() == false) {
                break;
            }

            transactionId = null;
        } while (false);
        return transactionId;
    }

    /**
     * Counts only purchases awaiting consumption; pending purchases and acknowledged subscriptions
     * are not included.
     */
    public int getTransactionNum() {
        synchronized (mPurchases) {
            return mPurchases.size();
        }
    }

    /**
     * Index 0 is the earliest stored entry in mPurchases' insertion order; an index at or past the
     * size returns null. The values are copied into a list on every call.
     */
    public String getTransactionId(int index) {
        String transactionId = null;
        synchronized (mPurchases) {
            ArrayList<Purchase> list = new ArrayList<>(mPurchases.values());
            if (index < list.size()) {
                Purchase purchase = list.get(index);
                transactionId = getTransactionId(purchase);
            }
        }
        return transactionId;
    }

    /**
     * Looks up by the same key getTransactionId returns, so it finds entries in mPurchases only.
     */
    public String getProductId(String transactionId) {
        String productId = null;
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                productId = getFirstProductID(purchase);
            }
        }

        return productId;
    }

    /**
     * A purchase may list several products; only the first is used, and null is returned for a
     * null purchase or an empty list.
     */
    public String getFirstProductID(final Purchase purchase){
        if(purchase != null){
            List<String> productIds = purchase.getProducts();
            if (productIds.size() > 0) {
                return productIds.get(0);
            }
        }
        return null;
    }

    /**
     * Picks the first pricing phase of the first subscription offer, returning null when either
     * list is empty.
     */
    public ProductDetails.PricingPhase getFirstSubscriptionPricingPhase(final ProductDetails productDetails){
        if (productDetails != null) {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers.size() > 0) {
                List<ProductDetails.PricingPhase> pricingPhases = offers.get(0).getPricingPhases().getPricingPhaseList();
                if (pricingPhases.size() > 0) {
                    return pricingPhases.get(0);
                }
            }
        }
        return null;
    }

    /**
     * Returns the purchase's original JSON, or null when the transaction is not in mPurchases,
     * including after it has been consumed.
     */
    public String getReceipt(String transactionId) {
        String receipt = null;
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                receipt = purchase.getOriginalJson();
            }
        }
        return receipt;
    }

    /**
     * Unlike getReceipt, an unknown transaction yields an empty string rather than null.
     */
    public String getSignature(String transactionId) {
        String signature = "";
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                signature = purchase.getSignature();
            }
        }
        return signature;
    }

    public String getObfuscatedAccountId(String transactionId) {
        String obfuscatedAccountId = null;
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if (accountIdentifiers != null) {
                    obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
                }
            }
        }
        return obfuscatedAccountId;
    }

    public String getObfuscatedProfileId(String transactionId) {
        String obfuscatedProfileId = null;
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if (accountIdentifiers != null) {
                    obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
                }
            }
        }
        return obfuscatedProfileId;
    }

    /**
     * A stored purchase with no order ID counts as a promotion code; an unknown transaction
     * returns false.
     */
    public Boolean isPromotionCode(String transactionId) {
        Boolean isPromotionCode = false;
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                String orderId = purchase.getOrderId();
                if (orderId == null || orderId.isEmpty()) {
                    isPromotionCode = true;
                }
            }
        }
        return isPromotionCode;
    }


    /**
     * In-app purchases are consumed through the billing client and removed on success.
     * Subscriptions are never consumed: they move to mPurchasedSubs keyed by product ID and report
     * Success synchronously, which makes them candidates for replacement in buy.
     */
    public void consumePurchase(final String transactionId) {
        mConsumeStatus = Status.None;

        String purchaseToken;
        String productId;
        Purchase purchase;

        synchronized (mPurchases) {
            purchase = mPurchases.get(transactionId);
            if (purchase == null) {
                mConsumeStatus = Status.Failed;
                return;
            }

            purchaseToken = purchase.getPurchaseToken();
            productId = getFirstProductID(purchase);
        }

        // A purchase without a token cannot be consumed, and one without a product ID cannot be
        // classified, so both fail before any billing call.
        if (purchaseToken == null || productId == null) {
            mConsumeStatus = Status.Failed;
            return;
        }

        // サブスクなら消費せずサブスクリプション購入済みリストへ移して終わらせる
        if (mProductSubsMap.containsKey(productId)) {
            synchronized (mPurchases) {
                mPurchases.remove(transactionId);
            }
            synchronized (mPurchasedSubs) {
                mPurchasedSubs.put(productId, purchase);
            }

            mConsumeStatus = Status.Success;
            return;
        }

        startConnectionIfNeeded()
            .andThen(Completable.create(emitter -> {

                ConsumeResponseListener consumeResponseListener = (billingResult, consumedToken) -> {
                    int responseCode = billingResult.getResponseCode();
                    // On failure the purchase stays in mPurchases, so the caller can retry with
                    // the same transaction ID.
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        mLastErrorCode = responseCode;
                        mConsumeStatus = Status.Failed;
                        return;
                    }

                    synchronized (mPurchases) {
                        mPurchases.remove(transactionId);
                    }

                    mConsumeStatus = Status.Success;
                };

                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

                mBillingClient.consumeAsync(consumeParams, consumeResponseListener);

            })
            .subscribeOn(AndroidSchedulers.mainThread()))
            .subscribe(new CompletableObserver() {
                @Override
                public void onSubscribe(Disposable d) {}

                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable e) {
                    mConsumeStatus = Status.Failed;
                }
            });
    }


    /**
     * isError, getErrorCode and clearError share mLastErrorCode; the code persists across
     * operations until clearError resets it to OK.
     */
    public boolean isError() {
        return mLastErrorCode != BillingClient.BillingResponseCode.OK;
    }

    public int getErrorCode() {
        return mLastErrorCode;
    }

    public void clearError() {
        mLastErrorCode = BillingClient.BillingResponseCode.OK;
    }

    /**
     * BillingClientの接続を終了する
     */
    @Override
    public void onDestroy() {
        // Ends the billing connection when the activity is destroyed; the singleton and stored
        // purchases remain.
        destroyInstance();
    }

    @Override
    public void onStart() {
        // 初期化が開始されている場合のみあらためてServiceへの接続確認を実行する
        if(mInitializeStatus != Status.None) {
            // Setup must have started (status not None) before start re-runs it; the in-progress
            // guard in setupBillingClient drops overlapping runs when start and resume fire
            // together.
            setupBillingClient();
        }
    }

    @Override
    public void onResume() {
        // 初期化が開始されている場合のみあらためてServiceへの接続確認を実行する
        if(mInitializeStatus != Status.None) {
            // Re-running on resume refreshes the owned-purchase maps, so purchases completed
            // outside the app are detected when the activity returns.
            setupBillingClient();
        }
    }

    /**
     * True only when the last setup run succeeded and the service is currently Connected.
     */
    public boolean canMakePayments(){
        DebugUtil.Log.d(TAG, "canMakePayments: ");
        boolean canMakePayments = mInitializeStatus == Status.Success;
        synchronized (mLockServiceConnectionStatus) {
            canMakePayments = canMakePayments && mServiceConnectionStatus == ServiceConnectionStatus.Connected;
        }
        return canMakePayments;
    }

    public void Initialize(String observer_class,
                           String cbSetupFinished, String cbSetupFailed,
                           String cbUpdateProductList,
                           String cbPurchaseSuccess, String cbPurchaseFailure, String cbPurchaseRestore, String cbPurchaseDeferred,
                           String cbPurchaseDetected, boolean queryPurchaseOnResume ){

        // Drops the previous client first so the setup started through SetRecieverClass connects a
        // new one.
        dispose();

        SetRecieverClass(observer_class,
                cbSetupFinished, cbSetupFailed,
                cbUpdateProductList,
                cbPurchaseSuccess, cbPurchaseFailure, cbPurchaseRestore, cbPurchaseDeferred,
                cbPurchaseDetected);

        mQueryPurchaseOnResume = queryPurchaseOnResume;
    }

    /**
     * Configures the callback's receiver and method names and then starts setup through
     * initialize, so calling it alone also re-runs the connect-and-query sequence.
     */
    public void SetRecieverClass(String observer_class,
                                 String cbSetupFinished, String cbSetupFailed,
                                 String cbUpdateProductList,
                                 String cbPurchaseSuccess, String cbPurchaseFailure, String cbPurchaseRestore, String cbPurchaseDeferred,
                                String cbPurchaseDetected ){

        mCallback.setRecieverClass(observer_class,
                cbSetupFinished, cbSetupFailed,
                cbUpdateProductList,
                cbPurchaseSuccess, cbPurchaseFailure, cbPurchaseRestore, cbPurchaseDeferred,
                cbPurchaseDetected);

        initialize();
    }

    /**
     * Builds JSON with Base64 of the original purchase JSON and of its signature plus product,
     * transaction, payload and library version; returns null for an unknown transaction or if
     * encoding throws. getBytes uses the platform default charset, UTF-8 on Android.
     */
    public String getTransactionString(final String transactionId){
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(transactionId);
            if(purchase != null){
                JSONObject purchaseObj = new JSONObject();
                try {
                    String originalJson = purchase.getOriginalJson();
                    String signature = purchase.getSignature();
                    String base64encodedJson = Base64.encode( originalJson.getBytes());
                    String base64encodedSignature = Base64.encode( signature.getBytes());

                    purchaseObj.put("data", base64encodedJson);
                    purchaseObj.put("signature", base64encodedSignature);
                    purchaseObj.put("product_id", getFirstProductID(purchase));
                    purchaseObj.put("transaction_id", transactionId);
                    purchaseObj.put("developerPayload", purchase.getDeveloperPayload());
                    purchaseObj.put("gpblVersion", mGPBLVersion);
                    return purchaseObj.toString();
                } catch (Exception e) {
                    DebugUtil.Log.w(TAG, "", e);
                }
            }
            return null;
        }
    }

    /**
     * Same shape as getTransactionString for pending purchases, except data encodes an empty byte
     * array instead of the purchase JSON, and a flag reports whether the purchase state is
     * PURCHASED.
     */
    public String getPendingTransactionString(final String transactionId) {
        synchronized (mPendingPurchases) {
            Purchase purchase = mPendingPurchases.get(transactionId);
            if (purchase != null) {
                JSONObject purchaseObj = new JSONObject();
                try {
                    String signature = purchase.getSignature();
                    String base64encodedJson = Base64.encode("".getBytes());
                    String base64encodedSignature = Base64.encode( signature.getBytes());

                    purchaseObj.put("data", base64encodedJson);
                    purchaseObj.put("signature", base64encodedSignature);
                    purchaseObj.put("product_id", getFirstProductID(purchase));
                    purchaseObj.put("transaction_id", transactionId);
                    purchaseObj.put("developerPayload", purchase.getDeveloperPayload());
                    purchaseObj.put("gpblVersion", mGPBLVersion);
                    purchaseObj.put("isPurchaseStatePurchased", Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState());

                    return purchaseObj.toString();
                } catch (Exception e) {
                    DebugUtil.Log.w(TAG, "", e);
                }
            }
            return null;
        }
    }

    /**
     * Each construction replaces the static instance and plugin hook, so the most recently
     * constructed object receives billing callbacks.
     */
    public PurchaseManager(ActivityPluginHook pluginHook){
        super(pluginHook);
        mPluginHook = pluginHook;
        DebugUtil.Log.d(TAG, "===========PurchaseManager()");
        instance = this;
        mCallback = new IAPCallbackUnity();

        // ライブラリバージョン取得
        do {
            try {
                // The string set here is what the transaction JSON reports as gpblVersion.
                mGPBLVersion = "7.0.0";
            } catch (Exception e) {
                break;
            }
        } while (false);
        // The properties lookup runs only when no version has been set above; it reads
        // billing.properties from the class path, trying key version and then billing_client, and
        // ignores load or close failures.
        if (mGPBLVersion == null) {
            Properties prop = new Properties();
            InputStream is = null;
            try {
                is = getClass().getClassLoader().getResourceAsStream("billing.properties");
                if (is != null){
                    prop.load(is);
                }
            }
            catch (Exception e) {
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
            try {
                if (mGPBLVersion == null) {
                    String version = prop.getProperty("version",null);
                    if (version != null && version.isEmpty() == false) {
                        mGPBLVersion = version;
                    }
                }
                if (mGPBLVersion == null) {
                    String version = prop.getProperty("billing_client",null);
                    if (version != null && version.isEmpty() == false) {
                        mGPBLVersion = version;
                    }
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Nothing happens at creation; setup waits for Initialize or SetRecieverClass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    }
}
