/*
 * Stand-in for the store's billing client library 7.0 (a billing service, not served by any
 * registry reached here), not its code: only the members that PurchaseManager calls, answering
 * from the small store in Store.java.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
