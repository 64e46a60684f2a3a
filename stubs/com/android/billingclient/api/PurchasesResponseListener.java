// Stand-in for the Play Billing Library (it only talks to the Play Store app, which is not here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
