/*
 * Tests GooglePlayBillingProvider's static API through the JSON strings it hands to listeners. The
 * process-wide provider is reset by reflection, and the androidx startup provider is set up before
 * each test. Answers land in a blocking queue; answer() alternates idling the main looper with
 * short polls, so callbacks posted from billing work are delivered. Purchases succeed only after a
 * test turns on BillingClient's static userPays flag, which is cleared after every test.
 */
package com.zalvovan.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.android.billingclient.api.BillingClient;
import com.zalvovan.googleplay.internal.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingProviderTest {
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private ActivityController<Activity> controller;
    private Activity activity;

    /**
     * Writes a private field by reflection. A null target sets a static field, as setUserPays does
     * on BillingClient.
     */
    private static void setField(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * getInstance is private, so it is reached by reflection. It returns the process-wide provider
     * whose fields freshProcess resets.
     */
    private static Object provider() throws Exception {
        java.lang.reflect.Method getInstance = GooglePlayBillingProvider.class.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        return getInstance.invoke(null);
    }

    /** The provider and the store are process-wide: each test starts as a fresh process would. */
    @Before
    public void freshProcess() throws Exception {
        Object provider = provider();
        // These names must match the provider's private fields; a rename there makes
        // getDeclaredField throw and every test fail in setup. Each is reset so a client,
        // listener, country or observer registration from an earlier test does not carry into this
        // one.
        setField(provider, GooglePlayBillingProvider.class, "billingClient", null);
        setField(provider, GooglePlayBillingProvider.class, "purchaseListener", null);
        setField(provider, GooglePlayBillingProvider.class, "billingConfigCountry", "");
        setField(provider, GooglePlayBillingProvider.class, "billingConfigChangeListener", null);
        setField(provider, GooglePlayBillingProvider.class, "isLifecycleObserverRegistered", false);
        // Android starts the app's InitializationProvider (and with it ProcessLifecycleOwner); Robolectric doesn't.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.zalvovan.sololv.androidx-startup");
        // The controller is kept so countrySyncsAtProcessStartAndReportsOnlyChanges can pause,
        // stop, start and resume the activity.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void userStopsPaying() throws Exception {
        setUserPays(false);
    }

    /** The billing stand-in answers unpaid; only a test turns its switch on. */
    private static void setUserPays(boolean pays) throws Exception {
        setField(null, BillingClient.class, "userPays", pays);
    }

    /**
     * Creates a client whose answers go to the queue, then idles once so work posted to the main
     * thread during creation runs. Calling it again is how the logging test picks up a changed
     * setting.
     */
    private void createClient() {
        GooglePlayBillingProvider.createBillingClient(activity, answers::add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next answer, letting the main thread run while the billing calls complete. */
    private JSONObject answer() throws Exception {
        // Runs up to 500 rounds of an idle followed by a 10 ms poll, about five seconds in all.
        // The idle in each round lets answers posted to the main thread reach the queue, and the
        // test fails only after every round comes back empty.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String answer = answers.poll(10, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return new JSONObject(answer);
            }
        }
        throw new AssertionError("no answer");
    }

    private JSONObject purchase(String json) throws Exception {
        GooglePlayBillingProvider.purchase(activity, json);
        return answer();
    }

    @Test
    public void everyCallBeforeTheClientAnswersNotInitialized() throws Exception {
        // Without createBillingClient every call is expected to answer resultCode 5 with empty
        // lists or an empty token. purchase takes no listener, so its answer reaches the queue
        // through setPurchaseListener.
        GooglePlayBillingProvider.setPurchaseListener(answers::add);
        GooglePlayBillingProvider.getSkuList("{\"skuType\":\"inapp\",\"skuList\":[\"gem_pack_100\"]}", answers::add);
        JSONObject skuList = answer();
        assertEquals(5, skuList.getInt("resultCode"));
        assertEquals(0, skuList.getJSONArray("skuDetails").length());
        GooglePlayBillingProvider.purchase(activity, "{}");
        assertTrue(answer().has("purchases"));
        GooglePlayBillingProvider.consume("{}", answers::add);
        assertEquals("", answer().getString("purchaseToken"));
        GooglePlayBillingProvider.getRemainTransactions("{}", answers::add);
        JSONObject remain = answer();
        assertEquals(5, remain.getInt("resultCode"));
        assertEquals(0, remain.getJSONArray("purchases").length());
        GooglePlayBillingProvider.showInAppMessage(activity, answers::add);
        assertEquals(5, answer().getInt("resultCode"));
    }

    @Test
    public void createClientTakesLoggingFromTheGameSettings() {
        // UseLog is read from the cpp_native_shared preferences when the client is created. TRUE
        // is expected to turn Log.useLog on, and no turns it off on the next creation.
        activity.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit().putString("UseLog", "TRUE").commit();
        createClient();
        assertTrue(Log.useLog);
        activity.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit().putString("UseLog", "no").commit();
        createClient();
        assertFalse(Log.useLog);
    }

    @Test
    public void skuListGivesPricesOfBothKinds() throws Exception {
        createClient();
        // An unknown product is dropped from skuDetails rather than failing the call: two ids are
        // asked and one is listed. A price of $0.99 is 990000 micros, at a million micros per
        // currency unit.
        GooglePlayBillingProvider.getSkuList("{\"skuType\":\"inapp\",\"skuList\":[\"gem_pack_100\",\"unknown\"]}", answers::add);
        JSONObject inapp = answer();
        assertEquals(0, inapp.getInt("resultCode"));
        JSONArray inappList = inapp.getJSONArray("skuDetails");
        assertEquals(1, inappList.length());
        assertEquals("gem_pack_100", inappList.getJSONObject(0).getString("sku"));
        assertEquals("$0.99", inappList.getJSONObject(0).getString("price"));
        assertEquals(990000, inappList.getJSONObject(0).getLong("priceAmountMicros"));
        assertEquals("USD", inappList.getJSONObject(0).getString("priceCurrencyCode"));

        GooglePlayBillingProvider.getSkuList("{\"skuType\":\"subs\",\"skuList\":[\"monthly_pass\"]}", answers::add);
        JSONObject subs = answer().getJSONArray("skuDetails").getJSONObject(0);
        // Subscriptions carry no top-level price; prices sit in each offer's pricing phases. The
        // first phase has billingCycleCount 1 over P1M. The next phase omits billingCycleCount and
        // costs 4990000 micros, which is 4.99.
        assertFalse(subs.has("price"));
        JSONObject offer = subs.getJSONArray("subscriptionOfferDetails").getJSONObject(0);
        assertEquals("monthly-intro-offer-token", offer.getString("offerToken"));
        assertEquals("intro", offer.getJSONArray("offerTags").getString(0));
        JSONArray phases = offer.getJSONArray("pricingPhases");
        assertEquals(1, phases.getJSONObject(0).getInt("billingCycleCount"));
        assertEquals("P1M", phases.getJSONObject(0).getString("billingPeriod"));
        assertFalse(phases.getJSONObject(1).has("billingCycleCount"));
        assertEquals(4990000, phases.getJSONObject(1).getLong("priceAmountMicros"));
    }

    @Test
    public void skuListRejectsBadRequests() throws Exception {
        createClient();
        // Unparseable JSON answers resultCode 2. An empty skuType is named in the resultMessage,
        // and an empty skuList answers resultCode 3 with its own message.
        GooglePlayBillingProvider.getSkuList("not json", answers::add);
        assertEquals(2, answer().getInt("resultCode"));
        GooglePlayBillingProvider.getSkuList("{\"skuType\":\"\",\"skuList\":[\"a\"]}", answers::add);
        assertEquals("Request parameter is invalid. (skuType is empty.)", answer().getString("resultMessage"));
        GooglePlayBillingProvider.getSkuList("{\"skuType\":\"inapp\",\"skuList\":[]}", answers::add);
        JSONObject empty = answer();
        assertEquals(3, empty.getInt("resultCode"));
        assertEquals("Request parameter is invalid. (skuList is empty.)", empty.getString("resultMessage"));
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        createClient();
        // With userPays off, the purchase flow ends as cancelled, with resultCode 1 and no
        // purchases.
        JSONObject cancelled = purchase("{\"skuType\":\"inapp\",\"sku\":\"gem_pack_100\",\"playerId\":\"p1\",\"profileId\":\"f1\"}");
        assertEquals(1, cancelled.getInt("resultCode"));
        assertEquals(0, cancelled.getJSONArray("purchases").length());
    }

    @Test
    public void paidPurchaseIsOwnedThenConsumed() throws Exception {
        createClient();
        setUserPays(true);
        JSONObject bought = purchase("{\"skuType\":\"inapp\",\"sku\":\"gem_pack_100\",\"playerId\":\"player-9\",\"profileId\":\"profile-9\"}");
        assertEquals(0, bought.getInt("resultCode"));
        JSONObject purchase = bought.getJSONArray("purchases").getJSONObject(0);
        assertEquals("gem_pack_100", purchase.getJSONArray("skus").getString(0));
        assertEquals(1, purchase.getInt("purchaseState"));
        assertEquals("profile-9", purchase.getString("obfuscatedProfileId"));
        String sha = String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest("player-9".getBytes(StandardCharsets.UTF_8))));
        assertEquals(sha, purchase.getString("obfuscatedAccountId"));
        String token = purchase.getString("purchaseToken");

        // The unconsumed in-app purchase is still listed under inapp and absent under subs, since
        // remaining transactions are filtered by skuType.
        GooglePlayBillingProvider.getRemainTransactions("{\"skuType\":\"inapp\"}", answers::add);
        JSONArray remaining = answer().getJSONArray("purchases");
        assertEquals(1, remaining.length());
        assertEquals(token, remaining.getJSONObject(0).getString("purchaseToken"));
        GooglePlayBillingProvider.getRemainTransactions("{\"skuType\":\"subs\"}", answers::add);
        assertEquals(0, answer().getJSONArray("purchases").length());

        GooglePlayBillingProvider.consume("{\"skuType\":\"inapp\",\"purchaseToken\":\"" + token + "\"}", answers::add);
        JSONObject consumed = answer();
        assertEquals(0, consumed.getInt("resultCode"));
        assertEquals(token, consumed.getString("purchaseToken"));
        // Consuming the same token a second time answers resultCode 7 with detailCode 8.
        GooglePlayBillingProvider.consume("{\"skuType\":\"inapp\",\"purchaseToken\":\"" + token + "\"}", answers::add);
        JSONObject again = answer();
        assertEquals(7, again.getInt("resultCode"));
        assertEquals(8, again.getInt("detailCode"));
    }

    @Test
    public void paidSubscriptionIsAcknowledged() throws Exception {
        createClient();
        setUserPays(true);
        JSONObject bought = purchase("{\"skuType\":\"subs\",\"sku\":\"monthly_pass\",\"playerId\":\"p\",\"profileId\":\"f\","
                + "\"offerToken\":\"monthly-intro-offer-token\"}");
        String token = bought.getJSONArray("purchases").getJSONObject(0).getString("purchaseToken");
        // For a subscription, consume is expected to acknowledge rather than remove it: it answers
        // 0, and the purchase remains listed with isAcknowledged true.
        GooglePlayBillingProvider.consume("{\"skuType\":\"subs\",\"purchaseToken\":\"" + token + "\"}", answers::add);
        assertEquals(0, answer().getInt("resultCode"));
        GooglePlayBillingProvider.getRemainTransactions("{\"skuType\":\"subs\"}", answers::add);
        assertTrue(answer().getJSONArray("purchases").getJSONObject(0).getBoolean("isAcknowledged"));
    }

    @Test
    public void purchaseRejectsBadRequests() throws Exception {
        createClient();
        setUserPays(true);
        // An unknown sku is rejected with resultCode 3 and no purchase. A subscription without
        // offerToken is rejected with a message naming it, and each empty required field is named
        // the same way.
        JSONObject unknown = purchase("{\"skuType\":\"inapp\",\"sku\":\"nothing\",\"playerId\":\"p\",\"profileId\":\"f\"}");
        assertEquals(3, unknown.getInt("resultCode"));
        assertEquals(0, unknown.getJSONArray("purchases").length());
        assertEquals("Request parameter is invalid. (offerToken is empty.)",
                purchase("{\"skuType\":\"subs\",\"sku\":\"monthly_pass\",\"playerId\":\"p\",\"profileId\":\"f\"}").getString("resultMessage"));
        String[][] emptyFields = {
            {"{\"skuType\":\"\",\"sku\":\"s\",\"playerId\":\"p\",\"profileId\":\"f\"}", "skuType is empty."},
            {"{\"skuType\":\"inapp\",\"sku\":\"\",\"playerId\":\"p\",\"profileId\":\"f\"}", "sku is empty."},
            {"{\"skuType\":\"inapp\",\"sku\":\"s\",\"playerId\":\"\",\"profileId\":\"f\"}", "playerId is empty."},
            {"{\"skuType\":\"inapp\",\"sku\":\"s\",\"playerId\":\"p\",\"profileId\":\"\"}", "profileId is empty."}};
        for (String[] emptyField : emptyFields) {
            assertEquals("Request parameter is invalid. (" + emptyField[1] + ")", purchase(emptyField[0]).getString("resultMessage"));
        }
        // A request missing the other fields entirely answers resultCode 2, the same code as
        // unparseable JSON in skuListRejectsBadRequests.
        assertEquals(2, purchase("{\"skuType\":\"inapp\"}").getInt("resultCode"));
    }

    @Test
    public void inAppMessageNeedsNoAction() throws Exception {
        createClient();
        // With nothing for the user to act on, the message answers 0 with no purchase token. No
        // second answer follows, even after six seconds of looper time.
        GooglePlayBillingProvider.showInAppMessage(activity, answers::add);
        JSONObject shown = answer();
        assertEquals(0, shown.getInt("resultCode"));
        assertEquals(0, shown.getInt("inAppMessageResponseCode"));
        assertFalse(shown.has("inAppMessagePurchaseToken"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(answers.poll());
    }

    @Test
    public void countrySyncsAtProcessStartAndReportsOnlyChanges() throws Exception {
        // Creating the client is expected to report the country once, as US.
        List<String> countries = new ArrayList<>();
        GooglePlayBillingProvider.setBillingConfigChangeListener(countries::add);
        createClient();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("US", GooglePlayBillingProvider.getBillingConfigCountry());
        assertEquals(List.of("US"), countries);

        // The process goes to the background and comes back: the same country is not reported again.
        controller.pause().stop();
        // The two seconds of looper time let the delayed process-level stop of
        // ProcessLifecycleOwner take effect before the activity returns. After the return the
        // country is unchanged, so the listener must still hold only US.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("US"), countries);
    }
}
