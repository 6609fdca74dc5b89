/*
 * Stand-in for the store's billing client library 7.0 (a billing service, not served by any
 * registry reached here), not its code: only the members that PurchaseManager calls, answering
 * from the small store in Store.java.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int mResponseCode;
    private final String mDebugMessage;

    BillingResult(int responseCode, String debugMessage) {
        mResponseCode = responseCode;
        mDebugMessage = debugMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getDebugMessage() {
        return mDebugMessage;
    }
}
