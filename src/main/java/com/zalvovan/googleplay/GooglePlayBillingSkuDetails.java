/*
 * Converts a Play Billing ProductDetails into a plain object and encodes it as JSON in one of two
 * shapes chosen by product type. For type "subs", create copies every subscription offer and its
 * pricing phases into SubscriptionOfferDetails and PricingPhase objects. For any other type it
 * copies the one-time offer's price into a single PricingPhase. encodeToJson makes the same type
 * test, so a "subs" object writes a subscriptionOfferDetails array while other types write flat
 * price fields.
 */
package com.zalvovan.googleplay;

import com.android.billingclient.api.ProductDetails;
import com.zalvovan.googleplay.data.PricingPhase;
import com.zalvovan.googleplay.data.SubscriptionOfferDetails;
import com.zalvovan.googleplay.internal.JsonSerializable;
import com.zalvovan.googleplay.internal.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingSkuDetails implements JsonSerializable {

    public static GooglePlayBillingSkuDetails create(ProductDetails productDetails) {

        // Both holders are created before the type test, so neither is ever null: a subscription
        // keeps an unfilled PricingPhase and a one-time product keeps an empty offer list.
        PricingPhase oneTimePurchaseOfferDetail = new PricingPhase();
        ArrayList<SubscriptionOfferDetails> subscriptionOfferDetailList = new ArrayList<>();
        // "subs" is the library's subscription product type. Every other type, including "inapp",
        // takes the one-time branch.
        if (productDetails.getProductType().equals("subs")) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            if (null != subscriptionOfferDetails) {
                // Offers are gathered in a local list and added to the result only after the loop
                // has converted all of them.
                ArrayList<SubscriptionOfferDetails> offerDetailList = new ArrayList<>();
                for (ProductDetails.SubscriptionOfferDetails offerDetails : subscriptionOfferDetails) {
                    SubscriptionOfferDetails subscriptionOfferDetail = new SubscriptionOfferDetails();
                    subscriptionOfferDetail.basePlanId = offerDetails.getBasePlanId();
                    subscriptionOfferDetail.offerId = offerDetails.getOfferId();
                    subscriptionOfferDetail.offerToken = offerDetails.getOfferToken();
                    subscriptionOfferDetail.offerTags = offerDetails.getOfferTags();

                    ArrayList<PricingPhase> pricingPhases = new ArrayList<>();
                    List<ProductDetails.PricingPhase> list = offerDetails.getPricingPhases().getPricingPhaseList();
                    // Phases are copied in the order the library lists them, so the JSON array
                    // keeps that order.
                    for (ProductDetails.PricingPhase pricingPhase : list) {
                        PricingPhase phase = new PricingPhase();
                        phase.price = pricingPhase.getFormattedPrice();
                        // The price in micro-units, for example 1990000 for a price of 1.99.
                        phase.priceAmountMicros = pricingPhase.getPriceAmountMicros();
                        phase.priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
                        // An ISO 8601 duration string such as "P1M" for one month.
                        phase.billingPeriod = pricingPhase.getBillingPeriod();
                        phase.recurrenceMode = pricingPhase.getRecurrenceMode();
                        // encodeToJson writes this count only when it is above 0.
                        phase.billingCycleCount = pricingPhase.getBillingCycleCount();
                        pricingPhases.add(phase);
                    }
                    subscriptionOfferDetail.pricingPhases = pricingPhases;
                    offerDetailList.add(subscriptionOfferDetail);
                }
                subscriptionOfferDetailList.addAll(offerDetailList);
            }
            else {
                // A subscription without offer details is only logged and is still returned with
                // an empty offer list, which encodes as an empty subscriptionOfferDetails array.
                Log.w("GooglePlayBillingSkuDetails", "SubscriptionOfferDetails is null");
            }
        }
        else {
            ProductDetails.OneTimePurchaseOfferDetails oneTimeOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
            if (null != oneTimeOfferDetails) {
                // Only price, micros and currency are filled here; the phase's billing fields are
                // left unset because encodeToJson never reads them on this path.
                oneTimePurchaseOfferDetail.price = oneTimeOfferDetails.getFormattedPrice();
                oneTimePurchaseOfferDetail.priceAmountMicros = oneTimeOfferDetails.getPriceAmountMicros();
                oneTimePurchaseOfferDetail.priceCurrencyCode = oneTimeOfferDetails.getPriceCurrencyCode();
            }
            else {
                // Only logged; the product is still returned with the unfilled PricingPhase, whose
                // fields encodeToJson writes anyway.
                Log.w("GooglePlayBillingSkuDetails", "OneTimePurchaseOfferDetails is null");
            }
        }

        return new GooglePlayBillingSkuDetails(
                productDetails.getProductId(),
                productDetails.getProductType(),
                productDetails.getTitle(),
                productDetails.getDescription(),
                oneTimePurchaseOfferDetail,
                subscriptionOfferDetailList
        );
    }

    public GooglePlayBillingSkuDetails(String sku, String type, String title, String description, PricingPhase oneTimePurchaseOfferDetail, ArrayList<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.description = description;
        this.oneTimePurchaseOfferDetail = oneTimePurchaseOfferDetail;
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    public String sku;
    public String type;
    public String title;
    public String description;

    /**
     * Package-private; read by encodeToJson only when type is not "subs".
     */
    PricingPhase oneTimePurchaseOfferDetail;
    public ArrayList<SubscriptionOfferDetails> subscriptionOfferDetails;

    @Override
    public JSONObject encodeToJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sku", sku)
                    .put("type", type)
                    .put("title", title)
                    .put("description", description);

            // This test must match the one in create, because a "subs" object has offer data but
            // an unfilled one-time phase, and other types have the reverse.
            if (type.equals("subs")) {

                JSONArray subscriptionOfferDetailsArray = new JSONArray();
                for (SubscriptionOfferDetails subscriptionOfferDetail : subscriptionOfferDetails) {
                    JSONArray offerTagsArray = new JSONArray();
                    for (String s : subscriptionOfferDetail.offerTags) {
                        offerTagsArray.put(s);
                    }

                    JSONArray pricingPhasesArray = new JSONArray();
                    for (PricingPhase pricingPhase : subscriptionOfferDetail.pricingPhases) {
                        JSONObject pricingPhaseObject = new JSONObject();
                        pricingPhaseObject.put("price", pricingPhase.price)
                                .put("priceAmountMicros", pricingPhase.priceAmountMicros)
                                .put("priceCurrencyCode", pricingPhase.priceCurrencyCode)
                                .put("recurrenceMode", pricingPhase.recurrenceMode)
                                .put("billingPeriod", pricingPhase.billingPeriod);

                        // A count of 0 or less is left out, so listeners see billingCycleCount
                        // only for phases with a positive count.
                        if (pricingPhase.billingCycleCount > 0) {
                            pricingPhaseObject.put("billingCycleCount", pricingPhase.billingCycleCount);
                        }

                        pricingPhasesArray.put(pricingPhaseObject);
                    }

                    JSONObject subscriptionOfferDetailObject = new JSONObject();
                    // Each offer becomes one object whose pricingPhases and offerTags are nested
                    // arrays built above.
                    subscriptionOfferDetailObject
                            .put("basePlanId", subscriptionOfferDetail.basePlanId)
                            .put("offerId", subscriptionOfferDetail.offerId)
                            .put("offerToken", subscriptionOfferDetail.offerToken)
                            .put("pricingPhases", pricingPhasesArray)
                            .put("offerTags", offerTagsArray);
                    subscriptionOfferDetailsArray.put(subscriptionOfferDetailObject);
                }

                jsonObject.put("subscriptionOfferDetails", subscriptionOfferDetailsArray);
            }
            else {
                // One-time products put their price fields at the top level instead of in a nested
                // array.
                jsonObject.put("price", oneTimePurchaseOfferDetail.price)
                        .put("priceAmountMicros", oneTimePurchaseOfferDetail.priceAmountMicros)
                        .put("priceCurrencyCode", oneTimePurchaseOfferDetail.priceCurrencyCode);
            }

        } catch (JSONException e) {
            // On a JSONException the error is only printed, and the fields already put are
            // returned.
            e.printStackTrace();
        }

        return jsonObject;
    }
}
