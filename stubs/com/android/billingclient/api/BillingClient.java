/*
 * Stand-in for the store's billing client library 7.0 (a billing service, not served by any
 * registry reached here), not its code: only the members that PurchaseManager calls, answering
 * from the small store in Store.java.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Every answer comes later on the main looper, as the real client's do. */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    final Context mContext;
    final PurchasesUpdatedListener mListener;
    private boolean mReady = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "response code " + responseCode);
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(BillingClientStateListener listener) {
        Store.post(() -> {
            Store.connect(this);
            mReady = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        mReady = false;
        Store.disconnect(this);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        Store.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), Store.purchases(params.productType)));
    }

    /** Answers with the products of the asked ids and type that the store sells. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        Store.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = Store.product(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
            listener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
        });
    }

    /**
     * The store answers unpaid: a new purchase is pending until paid. A user who holds the product
     * gets ITEM_ALREADY_OWNED. An old purchase token in the params ends that subscription first.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (Store.product(productId) == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        Store.post(() -> {
            if (params.subscriptionUpdateParams != null) {
                Store.remove(params.subscriptionUpdateParams.oldPurchaseToken);
            }
            if (Store.holds(productId)) {
                mListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
            } else {
                Purchase purchase = Store.newPurchase(productId, params.obfuscatedAccountId, params.obfuscatedProfileId);
                mListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
            }
        });
        return result(BillingResponseCode.OK);
    }

    /** Only a paid purchase can be consumed. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Store.post(() -> {
            boolean consumed = Store.consume(params.purchaseToken);
            listener.onConsumeResponse(result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
        });
    }
}
