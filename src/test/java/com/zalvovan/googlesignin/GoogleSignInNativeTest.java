/*
 * Tests GoogleSignInNative under Robolectric. Each test builds a fresh activity whose contexts
 * lack the framework credential service. It then drives signIn, signInLegacy or signOut and
 * collects every callback answer in results as a {code, message, idToken} triple.
 * configuredSignInGetsATokenForTheClientIdAndSignOutForgetsIt runs the real path through the
 * provider registered in the manifest. failuresMapToTheirCodes instead uses reflection to put a
 * proxy into the private credentialManager field of the object that the private getInstance
 * returns. That proxy answers synchronously, so those sign-ins report without idling the main
 * looper.
 */
package com.zalvovan.googlesignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialCustomException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.domerrors.AbortError;
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Name order: the first test runs before any createConfiguration in this process. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInNativeTest {
    /**
     * Passed to createConfiguration and expected back as the "aud" claim of every token returned
     * on success.
     */
    static final String CLIENT_ID = "1234-web.apps.googleusercontent.com";

    /**
     * Answers are appended in callback order and never cleared automatically, so a second answer
     * within one test lands at index 1.
     */
    final List<Object[]> results = new ArrayList<>();
    Activity activity;

    /**
     * Has the callback shape that signIn and signInLegacy accept as this::record. The int code is
     * boxed to Integer, so assertEquals against int literals compares Integers.
     */
    void record(int code, String message, String idToken) {
        results.add(new Object[] {code, message, idToken});
    }

    /**
     * Splits the token on dots, base64url-decodes the second segment as UTF-8 JSON and returns its
     * "aud". It throws if the token has fewer than two segments or no "aud" claim.
     */
    static String audienceOf(String idToken) throws Exception {
        String claims = idToken.split("\\.")[1];
        return new JSONObject(new String(Base64.getUrlDecoder().decode(claims), StandardCharsets.UTF_8)).getString("aud");
    }

    /**
     * Robolectric's Android 15 offers the framework credential service, which never answers here.
     * Without it Credential Manager uses the provider registered in the manifest, as on devices
     * before Android 14.
     */
    @Before
    public void deviceWithoutFrameworkCredentialService() {
        // setup() drives the activity through create, start and resume, so it can start activities
        // for result and receive results.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Removes the service from both the activity's base context and the application's base
        // context, so a lookup through either context finds none.
        for (Context context : new Context[] {activity.getBaseContext(), activity.getApplication().getBaseContext()}) {
            ((ShadowContextImpl) Shadow.extract(context)).removeSystemService(Context.CREDENTIAL_SERVICE);
        }
    }

    @Test
    public void beforeConfigurationSignInReturnsWithoutAnAnswer() {
        // createConfiguration has not yet run anywhere in this process, so this sign-in has no
        // configuration.
        GoogleSignInNative.signIn(activity, this::record);
        // Idling runs any work posted to the main looper; results stays empty, so an unconfigured
        // signIn posts no answer at all, not even an error code.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void configuredSignInGetsATokenForTheClientIdAndSignOutForgetsIt() throws Exception {
        GoogleSignInNative.createConfiguration(activity, CLIENT_ID);
        GoogleSignInNative.signIn(activity, this::record);
        shadowOf(Looper.getMainLooper()).idle();
        // Success is exactly one answer: code 0, message "Success", and a token whose audience is
        // CLIENT_ID.
        assertEquals(1, results.size());
        assertEquals(0, results.get(0)[0]);
        assertEquals("Success", results.get(0)[1]);
        assertEquals(CLIENT_ID, audienceOf((String) results.get(0)[2]));
        // The provider keeps the signed-in client id in its own preferences file; after sign-in
        // that id must be CLIENT_ID.
        String providerState = "signed_in_client_id";
        assertEquals(CLIENT_ID, activity.getSharedPreferences("google_credential_provider", Context.MODE_PRIVATE)
                .getString(providerState, null));

        // The looper is idled before checking, so signOut's effect on the provider state is
        // visible even if it runs as posted work.
        GoogleSignInNative.signOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSharedPreferences("google_credential_provider", Context.MODE_PRIVATE)
                .getString(providerState, null));
    }

    /** Credential Manager answering with the given error or response, as a fake of its interface. */
    private static void credentialManagerAnswers(Object answer) throws Exception {
        // Reaches private members by name, so renaming getInstance or credentialManager breaks
        // this helper only at run time.
        Method getInstance = GoogleSignInNative.class.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Field manager = GoogleSignInNative.class.getDeclaredField("credentialManager");
        manager.setAccessible(true);
        // The proxy implements the CredentialManager interface. Every method other than
        // getCredentialAsync returns null, which would fail on unboxing for any method with a
        // primitive return type.
        manager.set(getInstance.invoke(null), Proxy.newProxyInstance(CredentialManager.class.getClassLoader(),
                new Class<?>[] {CredentialManager.class}, (proxy, method, args) -> {
                    // args[4] is the callback in getCredentialAsync(context, request,
                    // cancellationSignal, executor, callback). The executor is ignored, so the
                    // answer arrives on the calling thread before signIn returns.
                    if (method.getName().equals("getCredentialAsync")) {
                        @SuppressWarnings("unchecked")
                        CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback =
                                (CredentialManagerCallback<GetCredentialResponse, GetCredentialException>) args[4];
                        // An exception answer goes to onError. Any other answer is cast to
                        // GetCredentialResponse, so a value of another type would throw
                        // ClassCastException here.
                        if (answer instanceof GetCredentialException) {
                            callback.onError((GetCredentialException) answer);
                        } else {
                            callback.onResult((GetCredentialResponse) answer);
                        }
                    }
                    return null;
                }));
    }

    @Test
    public void failuresMapToTheirCodes() throws Exception {
        GoogleSignInNative.createConfiguration(activity, CLIENT_ID);
        // Each row pairs a Credential Manager answer with the code signIn must report. Both the
        // DOM error and a password credential response, which is a credential of an unexpected
        // type, map to -9. No row expects -8.
        Object[][] failures = {
            {new GetCredentialProviderConfigurationException("config"), -1},
            {new GetCredentialCustomException("custom-type", "custom"), -2},
            {new GetCredentialInterruptedException("interrupted"), -3},
            {new GetCredentialUnsupportedException("unsupported"), -4},
            {new GetCredentialCancellationException("cancelled"), -5},
            {new GetCredentialUnknownException("unknown"), -6},
            {new NoCredentialException("none"), -7},
            {new GetPublicKeyCredentialDomException(new AbortError(), "dom"), -9},
            {new GetCredentialResponse(new PasswordCredential("player", "secret")), -9}};
        for (Object[] failure : failures) {
            // Cleared each round so that index 0 holds this round's answer.
            results.clear();
            // Installs a new proxy each round, replacing the previous one on the same instance.
            credentialManagerAnswers(failure[0]);
            GoogleSignInNative.signIn(activity, this::record);
            assertEquals(failure[1], results.get(0)[0]);
            // Failures report an empty string as the token, not null.
            assertEquals("", results.get(0)[2]);
        }
    }

    @Test
    public void legacySignInAnswersThroughTheFragment() throws Exception {
        GoogleSignInNative.createConfiguration(activity, CLIENT_ID);
        // The legacy path starts a sign-in screen for result instead of calling Credential
        // Manager.
        GoogleSignInNative.signInLegacy(activity, this::record);
        ShadowActivity.IntentForResult signInScreen = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent is handed back as its own result data with RESULT_OK; receiveResult
        // routes it to the component that started it for result.
        shadowOf(activity).receiveResult(signInScreen.intent, Activity.RESULT_OK, signInScreen.intent);
        assertEquals(0, results.get(0)[0]);
        assertEquals("Success", results.get(0)[1]);
        assertEquals(CLIENT_ID, audienceOf((String) results.get(0)[2]));

        GoogleSignInNative.signInLegacy(activity, this::record);
        signInScreen = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling with null data must yield code 12501 and an empty token. That answer sits at
        // index 1 because results was not cleared after the first round.
        shadowOf(activity).receiveResult(signInScreen.intent, Activity.RESULT_CANCELED, null);
        assertEquals(12501, results.get(1)[0]);
        assertEquals("", results.get(1)[2]);
    }
}
