package com.zalvovan.googleplay.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One offer of a subscription: its base plan, offer, token, tags and pricing phases.
 */
public class SubscriptionOfferDetails {
    public String basePlanId = "";
    public String offerId = "";
    public String offerToken = "";
    public List<String> offerTags = new ArrayList<>();
    public ArrayList<PricingPhase> pricingPhases = new ArrayList<>();
}
