package com.zalvovan.googleplay.data;

/**
 * One price of a product: a one-time price, or a phase of a subscription offer.
 */
public class PricingPhase {
    public String price = "";
    public long priceAmountMicros = 0;
    public String priceCurrencyCode = "";
    public String billingPeriod = "";
    public int recurrenceMode = 0;
    public int billingCycleCount = 0;
}
