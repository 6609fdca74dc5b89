/*
 * Stand-in for the store's servers behind the billing client (a billing service), not their code:
 * it sells the products of products.tsv beside this file and keeps the user's unconsumed
 * purchases for as long as the app's process lives. It answers unpaid: a purchase stays pending
 * until payPendingPurchases, which only tests call, pays it.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Store {
    private static final Map<String, ProductDetails> CATALOGUE = loadCatalogue();
    private static final List<Purchase> sPurchases = new ArrayList<>();
    /** The application of the process that holds sPurchases; Robolectric makes a new one per test. */
    private static Context sProcess;
    /** The client connected last, which hears of purchases that are paid later. */
    private static BillingClient sLiveClient;
    private static int sOrderCount = 0;

    private Store() {
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    static synchronized void connect(BillingClient client) {
        Context process = client.mContext.getApplicationContext();
        if (process != sProcess) {
            sProcess = process;
            sPurchases.clear();
        }
        sLiveClient = client;
    }

    static synchronized void disconnect(BillingClient client) {
        if (sLiveClient == client) {
            sLiveClient = null;
        }
    }

    static ProductDetails product(String productId) {
        return CATALOGUE.get(productId);
    }

    /** The user's unconsumed purchases, pending or paid, of one product type. */
    static synchronized List<Purchase> purchases(String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : sPurchases) {
            if (product(purchase.getProducts().get(0)).getProductType().equals(productType)) {
                found.add(purchase);
            }
        }
        return found;
    }

    static synchronized boolean holds(String productId) {
        for (Purchase purchase : sPurchases) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    /** Ends a purchase, as a subscription that another replaces. */
    static synchronized void remove(String purchaseToken) {
        sPurchases.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
    }

    static synchronized boolean consume(String purchaseToken) {
        return sPurchases.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken)
                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
    }

    static synchronized Purchase newPurchase(String productId, String obfuscatedAccountId, String obfuscatedProfileId) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format("GPA.3300-0000-0000-%05d", ++sOrderCount));
            json.put("packageName", sProcess.getPackageName());
            json.put("productIds", new JSONArray().put(productId));
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", Purchase.PurchaseState.PENDING);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", obfuscatedAccountId);
            json.put("obfuscatedProfileId", obfuscatedProfileId);
            json.put("acknowledged", false);
            Purchase purchase = sign(json);
            sPurchases.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The signature is the SHA-256 digest of the purchase's JSON, in Base64. */
    private static Purchase sign(JSONObject json) throws JSONException {
        try {
            String originalJson = json.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            return new Purchase(originalJson, Base64.getEncoder().encodeToString(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For tests only: the user pays every pending purchase, and the live client's listener gets
     * them as purchased.
     */
    public static void payPendingPurchases() {
        List<Purchase> paid = new ArrayList<>();
        BillingClient client;
        synchronized (Store.class) {
            try {
                for (int i = 0; i < sPurchases.size(); i++) {
                    if (sPurchases.get(i).getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        JSONObject json = new JSONObject(sPurchases.get(i).getOriginalJson());
                        json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
                        sPurchases.set(i, sign(json));
                        paid.add(sPurchases.get(i));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            client = sLiveClient;
        }
        if (client != null && !paid.isEmpty()) {
            post(() -> client.mListener.onPurchasesUpdated(BillingClient.result(BillingClient.BillingResponseCode.OK), paid));
        }
    }

    private static Map<String, ProductDetails> loadCatalogue() {
        Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Store.class.getResourceAsStream("products.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t");
                catalogue.put(f[0], new ProductDetails(f[0], f[1], f[2], f[3], Long.parseLong(f[4]), f[5]));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return catalogue;
    }
}
