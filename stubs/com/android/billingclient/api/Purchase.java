/*
 * Stand-in for the store's billing client library 7.0 (a billing service, not served by any
 * registry reached here), not its code: only the members that PurchaseManager calls, answering
 * from the small store in Store.java.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A purchase is its original JSON, as the store signed it, and that signature. */
public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mParsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return mParsedJson.optString("orderId", null);
    }

    public String getPurchaseToken() {
        return mParsedJson.optString("purchaseToken", null);
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray array = mParsedJson.optJSONArray("productIds");
        for (int i = 0; array != null && i < array.length(); i++) {
            products.add(array.optString(i));
        }
        return products;
    }

    public int getPurchaseState() {
        return mParsedJson.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public boolean isAcknowledged() {
        return mParsedJson.optBoolean("acknowledged");
    }

    public String getDeveloperPayload() {
        return mParsedJson.optString("developerPayload");
    }

    /** Null when the purchase was made with neither obfuscated id. */
    public AccountIdentifiers getAccountIdentifiers() {
        String accountId = mParsedJson.optString("obfuscatedAccountId", null);
        String profileId = mParsedJson.optString("obfuscatedProfileId", null);
        if (accountId == null && profileId == null) {
            return null;
        }
        return new AccountIdentifiers(accountId, profileId);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
