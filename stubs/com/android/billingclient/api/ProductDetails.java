/*
 * Stand-in for the store's billing client library 7.0 (a billing service, not served by any
 * registry reached here), not its code: only the members that PurchaseManager calls, answering
 * from the small store in Store.java.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Product details built in code from an id, type, title, description and one price: a subscription
 * gets one offer with one pricing phase, any other type gets a one-time offer.
 */
public final class ProductDetails {
    private final String mProductId;
    private final String mProductType;
    private final String mTitle;
    private final String mDescription;
    private final OneTimePurchaseOfferDetails mOneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> mSubscriptionOfferDetails;

    /** A one-time product has one price; a subscription has one offer with one pricing phase. */
    ProductDetails(String productId, String productType, String title, String description, long priceAmountMicros, String priceCurrencyCode) {
        mProductId = productId;
        mProductType = productType;
        mTitle = title;
        mDescription = description;
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            mOneTimePurchaseOfferDetails = null;
            mSubscriptionOfferDetails = Collections.singletonList(new SubscriptionOfferDetails(
                    new PricingPhases(Collections.singletonList(new PricingPhase(priceAmountMicros, priceCurrencyCode)))));
        } else {
            mOneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode);
            mSubscriptionOfferDetails = null;
        }
    }

    public String getProductId() {
        return mProductId;
    }

    public String getProductType() {
        return mProductType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mSubscriptionOfferDetails;
    }

    /** A price in micros of its currency, formatted with the currency's symbol and digits. */
    static class Price {
        private final long mPriceAmountMicros;
        private final String mPriceCurrencyCode;

        Price(long priceAmountMicros, String priceCurrencyCode) {
            mPriceAmountMicros = priceAmountMicros;
            mPriceCurrencyCode = priceCurrencyCode;
        }

        /**
         * The price is formatted here in US style from micros, so 1990000 micros of USD gives
         * "$1.99"; the real library returns the formatted price the store sends.
         */
        public String getFormattedPrice() {
            Currency currency = Currency.getInstance(mPriceCurrencyCode);
            return String.format(Locale.US, "%s%." + currency.getDefaultFractionDigits() + "f",
                    currency.getSymbol(Locale.US), mPriceAmountMicros / 1000000.0);
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            super(priceAmountMicros, priceCurrencyCode);
        }
    }

    public static final class PricingPhase extends Price {
        PricingPhase(long priceAmountMicros, String priceCurrencyCode) {
            super(priceAmountMicros, priceCurrencyCode);
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> mPricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            mPricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mPricingPhaseList;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final PricingPhases mPricingPhases;

        SubscriptionOfferDetails(PricingPhases pricingPhases) {
            mPricingPhases = pricingPhases;
        }

        public PricingPhases getPricingPhases() {
            return mPricingPhases;
        }
    }
}
