/*
 * Stores a game object's name and its method names once, then turns each purchase event into one
 * UnityPlayer.UnitySendMessage call to that object. Setup finished carries no data, setup failure
 * carries a JSON code and message, the product list passes through unchanged, and success, failure
 * and detection carry a JSON purchase record. isReady reports whether setRecieverClass supplied a
 * non-empty object name.
 */
package com.calvotor.sgn.appmodulekit.iap;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the purchase plug-in's events to the game object and methods that the game's script
 * named.
 */
public class IAPCallbackUnity {
    private String mObserver;
    private String mCbSetupFinished;
    private String mCbSetupFailed;
    private String mCbUpdateProductList;
    private String mCbPurchaseSuccess;
    private String mCbPurchaseFailure;
    private String mCbPurchaseDetected;

    public void setRecieverClass(String observer_class,
                                 String cbSetupFinished, String cbSetupFailed,
                                 String cbUpdateProductList,
                                 String cbPurchaseSuccess, String cbPurchaseFailure, String cbPurchaseRestore, String cbPurchaseDeferred,
                                 String cbPurchaseDetected) {
        mObserver = observer_class;
        mCbSetupFinished = cbSetupFinished;
        mCbSetupFailed = cbSetupFailed;
        mCbUpdateProductList = cbUpdateProductList;
        mCbPurchaseSuccess = cbPurchaseSuccess;
        mCbPurchaseFailure = cbPurchaseFailure;
        mCbPurchaseDetected = cbPurchaseDetected;
    }

    /**
     * False for both a null and an empty name, so a receiver set to "" counts as not ready.
     */
    public boolean isReady() {
        return mObserver != null && !mObserver.isEmpty();
    }

    public void onSetupFinished() {
        UnityPlayer.UnitySendMessage(mObserver, mCbSetupFinished, "");
    }

    public void onSetupFailed(int code, String message) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("code", code);
            obj.put("message", message);
            UnityPlayer.UnitySendMessage(mObserver, mCbSetupFailed, obj.toString());
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked, which keeps the event methods
            // free of throws clauses.
            throw new IllegalStateException(e);
        }
    }

    public void onUpdatedProductList(String productList) {
        // Forwarded as given; PurchaseManagerTest URL-decodes this string before parsing it, so
        // any encoding comes from the caller.
        UnityPlayer.UnitySendMessage(mObserver, mCbUpdateProductList, productList);
    }

    public void onPurchaseSuccess(String productId, String transactionId, String developerPayload) {
        UnityPlayer.UnitySendMessage(mObserver, mCbPurchaseSuccess, purchaseMessage(productId, transactionId, developerPayload));
    }

    public void onPurchaseFailure(String productId, String transactionId, String developerPayload) {
        UnityPlayer.UnitySendMessage(mObserver, mCbPurchaseFailure, purchaseMessage(productId, transactionId, developerPayload));
    }

    public void onPurchaseDetected(String productId, String transactionId, String developerPayload) {
        UnityPlayer.UnitySendMessage(mObserver, mCbPurchaseDetected, purchaseMessage(productId, transactionId, developerPayload));
    }

    /** The keys are those of PurchaseManager.getTransactionString. */
    private static String purchaseMessage(String productId, String transactionId, String developerPayload) {
        // Keys keep insertion order, so empty arguments give exactly
        // {"product_id":"","transaction_id":"","developerPayload":""}, the string
        // PurchaseManagerTest expects; a null argument drops its key, because JSONObject.put with
        // a null value removes the mapping.
        try {
            JSONObject obj = new JSONObject();
            obj.put("product_id", productId);
            obj.put("transaction_id", transactionId);
            obj.put("developerPayload", developerPayload);
            return obj.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
