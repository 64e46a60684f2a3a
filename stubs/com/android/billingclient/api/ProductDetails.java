// Stand-in for the Play Billing Library (it only talks to the Play Store app, which is not here).
// A product as the stand-in's catalog (catalog.json beside this file) describes it.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(JSONObject entry) {
        productId = entry.optString("productId");
        productType = entry.optString("type");
        title = entry.optString("title");
        description = entry.optString("description");
        JSONObject oneTime = entry.optJSONObject("oneTimeOffer");
        oneTimePurchaseOfferDetails = oneTime == null ? null : new OneTimePurchaseOfferDetails(oneTime);
        JSONArray offers = entry.optJSONArray("subscriptionOffers");
        if (offers == null) {
            subscriptionOfferDetails = null;
        } else {
            subscriptionOfferDetails = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) {
                subscriptionOfferDetails.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
            }
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(JSONObject offer) {
            formattedPrice = offer.optString("formattedPrice");
            priceAmountMicros = offer.optLong("priceAmountMicros");
            priceCurrencyCode = offer.optString("priceCurrencyCode");
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final String offerToken;
        private final List<String> offerTags = new ArrayList<>();
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(JSONObject offer) {
            basePlanId = offer.optString("basePlanId");
            offerId = offer.has("offerId") ? offer.optString("offerId") : null;
            offerToken = offer.optString("offerToken");
            JSONArray tags = offer.optJSONArray("offerTags");
            for (int i = 0; tags != null && i < tags.length(); i++) {
                offerTags.add(tags.optString(i));
            }
            pricingPhases = new PricingPhases(offer.optJSONArray("pricingPhases"));
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public List<String> getOfferTags() {
            return offerTags;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        PricingPhases(JSONArray phases) {
            for (int i = 0; phases != null && i < phases.length(); i++) {
                pricingPhaseList.add(new PricingPhase(phases.optJSONObject(i)));
            }
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String billingPeriod;
        private final int recurrenceMode;
        private final int billingCycleCount;

        PricingPhase(JSONObject phase) {
            formattedPrice = phase.optString("formattedPrice");
            priceAmountMicros = phase.optLong("priceAmountMicros");
            priceCurrencyCode = phase.optString("priceCurrencyCode");
            billingPeriod = phase.optString("billingPeriod");
            recurrenceMode = phase.optInt("recurrenceMode");
            billingCycleCount = phase.optInt("billingCycleCount");
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public int getRecurrenceMode() {
            return recurrenceMode;
        }

        public int getBillingCycleCount() {
            return billingCycleCount;
        }
    }
}
