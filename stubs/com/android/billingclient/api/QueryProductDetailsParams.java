/*
 * Stand-in for the store's billing client library 7.0 (a billing service, not served by any
 * registry reached here), not its code: only the members that PurchaseManager calls, answering
 * from the small store in Store.java.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    List<Product> productList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryProductDetailsParams mParams = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList) {
            mParams.productList = productList;
            return this;
        }

        public QueryProductDetailsParams build() {
            return mParams;
        }
    }

    public static final class Product {
        String productId;
        String productType;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final Product mProduct = new Product();

            public Builder setProductId(String productId) {
                mProduct.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                mProduct.productType = productType;
                return this;
            }

            public Product build() {
                return mProduct;
            }
        }
    }
}
