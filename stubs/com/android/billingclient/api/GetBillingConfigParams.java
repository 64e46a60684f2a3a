// Stand-in for the Play Billing Library (it only talks to the Play Store app, which is not here).
package com.android.billingclient.api;

public final class GetBillingConfigParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
