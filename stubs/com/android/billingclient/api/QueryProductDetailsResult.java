// Stand-in for the Play Billing Library (it only talks to the Play Store app, which is not here).
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;
    private final List<QueryProductDetailsParams.Product> unfetchedProductList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList, List<QueryProductDetailsParams.Product> unfetchedProductList) {
        this.productDetailsList = productDetailsList;
        this.unfetchedProductList = unfetchedProductList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    /** The products asked for that the catalog does not hold. */
    public List<QueryProductDetailsParams.Product> getUnfetchedProductList() {
        return unfetchedProductList;
    }
}
