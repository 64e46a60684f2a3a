/*
 * Wraps Credential Manager sign-in with Google behind static methods that forward to one lazily
 * built instance. createConfiguration must run first: it builds the CredentialManager for the
 * given activity and the sign-in option for the client ID. Until then, signIn and signOut only log
 * and return. signIn sends one request holding that option and reports through SignInCallback an
 * int code, a message and the ID token, with an empty token on every failure. signInLegacy reuses
 * the stored client ID to run the fragment-based flow instead.
 */
package com.zalvovan.googlesignin;

import android.app.Activity;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialCustomException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

public class GoogleSignInNative {
    private static final String TAG = "GoogleSignInNative";
    /**
     * Result codes given to the callback are 0 on success and a negative value on failure. Each
     * Credential Manager exception class that handleFailure tells apart has its own code, and -9
     * covers anything else, including a bad or unexpected credential.
     */
    private static final int SIGN_IN_RESULT_SUCCESS = 0;
    private static final int SIGN_IN_RESULT_CONFIGURATION_ERROR = -1;
    private static final int SIGN_IN_RESULT_CUSTOM_ERROR = -2;
    private static final int SIGN_IN_RESULT_INTERRUPTED_ERROR = -3;
    private static final int SIGN_IN_RESULT_UNSUPPORTED_ERROR = -4;
    private static final int SIGN_IN_RESULT_USER_CANCELED_ERROR = -5;
    private static final int SIGN_IN_RESULT_UNKNOWN_ERROR = -6;
    private static final int SIGN_IN_RESULT_NO_CREDENTIAL_ERROR = -7;
    private static final int SIGN_IN_RESULT_EXCEPTION = -9;

    /**
     * This field is static, unlike the manager, so signInLegacy can read the client ID from it. It
     * is set only by createConfiguration, and each call replaces it.
     */
    private static GetSignInWithGoogleOption googleSignInOption;
    /**
     * Tied to the activity given to the latest createConfiguration call; null until then.
     */
    private CredentialManager credentialManager;

    // Singleton holder pattern
    private static GoogleSignInNative getInstance() {
        return GoogleSignInNativeHolder.instance;
    }

    /**
     * The nested holder class is loaded on the first getInstance call, so the instance is created
     * lazily and only once. Class initialization makes that creation thread-safe.
     */
    private static class GoogleSignInNativeHolder {
        static final GoogleSignInNative instance = new GoogleSignInNative();
    }

    public static void createConfiguration(Activity activity, String clientId) {
        getInstance().createConfigurationInternal(activity, clientId);
    }

    private void createConfigurationInternal(Activity activity, String clientId) {
        credentialManager = CredentialManager.create(activity);
        googleSignInOption = new GetSignInWithGoogleOption.Builder(clientId).build();

        Log.d(TAG, "Create Configuration. ClientId: " + clientId);
    }

    public static void signIn(Activity activity, SignInCallback callback) {
        getInstance().signInInternal(activity, callback);
    }

    private void signInInternal(Activity activity, SignInCallback callback) {
        // With no configuration the callback is never invoked, so a caller waiting on it gets no
        // answer.
        if (credentialManager == null) {
            Log.e(TAG, " credentialManager is null. Please Call createConfiguration() method");
            return;
        }

        // Create the Credential Manager request
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(googleSignInOption)
                        .build();
        Log.d(TAG, "Create request " + request);

        // No cancellation signal is passed. Runnable::run as executor runs onResult and onError on
        // the thread that delivers them, with no handoff to another thread such as the UI thread.
        credentialManager.getCredentialAsync(activity, request, null, Runnable::run, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse result) {
                Log.d(TAG, "CredentialManagerCallback onResult");
                // Extract credential from the result returned by Credential Manager
                handleSignIn(result);
            }

            @Override
            public void onError(GetCredentialException e) {
                Log.e(TAG, "CredentialManagerCallback onError");
                Log.e(TAG, "Message " + e.getMessage());
                handleFailure(e);
            }

            private void handleSignIn(GetCredentialResponse result) {
                Credential credential = result.getCredential();
                // Only a custom credential of the Google ID token type yields a token. Any other
                // credential, or data that createFrom cannot parse, ends as code -9 with an empty
                // token.
                if (credential instanceof CustomCredential) {
                    CustomCredential customCredential = (CustomCredential) credential;
                    if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(customCredential.getType())) {
                        try {
                            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(customCredential.getData());
                            String idTokenString = googleIdTokenCredential.getIdToken();

                            Log.d(TAG, "idTokenString received");
                            callback.onSignIn(SIGN_IN_RESULT_SUCCESS, "Success", idTokenString);
                        } catch (Exception e) {
                            Log.e(TAG, "Received an invalid google id token response", e);
                            callback.onSignIn(SIGN_IN_RESULT_EXCEPTION, "Received an invalid google id token response", "");
                        }
                    } else {
                        // Catch any unrecognized custom credential type here.
                        Log.e(TAG, "Unexpected type of credential");
                        callback.onSignIn(SIGN_IN_RESULT_EXCEPTION, "Unexpected type of credential", "");
                    }
                } else {
                    // Catch any unrecognized credential type here.
                    Log.e(TAG, "Unexpected type of credential");
                    callback.onSignIn(SIGN_IN_RESULT_EXCEPTION, "Unexpected type of credential", "");
                }
            }

            private void handleFailure(GetCredentialException e) {
                // The first instanceof match picks the code; for example, a user dismissing the
                // picker raises GetCredentialCancellationException and is reported as -5. The
                // exception message is passed on as is.
                if (e instanceof GetCredentialProviderConfigurationException) {
                    callback.onSignIn(SIGN_IN_RESULT_CONFIGURATION_ERROR, e.getMessage(), "");
                } else if (e instanceof GetCredentialCustomException) {
                    callback.onSignIn(SIGN_IN_RESULT_CUSTOM_ERROR, e.getMessage(), "");
                } else if (e instanceof GetCredentialInterruptedException) {
                    callback.onSignIn(SIGN_IN_RESULT_INTERRUPTED_ERROR, e.getMessage(), "");
                }  else if (e instanceof GetCredentialUnsupportedException) {
                    callback.onSignIn(SIGN_IN_RESULT_UNSUPPORTED_ERROR, e.getMessage(), "");
                } else if (e instanceof GetCredentialCancellationException) {
                    callback.onSignIn(SIGN_IN_RESULT_USER_CANCELED_ERROR, e.getMessage(), "");
                } else if (e instanceof GetCredentialUnknownException) {
                    callback.onSignIn(SIGN_IN_RESULT_UNKNOWN_ERROR, e.getMessage(), "");
                } else if (e instanceof NoCredentialException) {
                    callback.onSignIn(SIGN_IN_RESULT_NO_CREDENTIAL_ERROR, e.getMessage(), "");
                } else {
                    // Exception not covered above
                    callback.onSignIn(SIGN_IN_RESULT_EXCEPTION, e.getMessage(), "");
                }
            }
        });
    }

    /**
     * Needs createConfiguration to have run, since the client ID comes from the static option.
     * Each call fetches or adds the legacy fragment on this activity and rebuilds its client
     * before starting sign-in.
     */
    public static void signInLegacy(Activity activity, SignInCallback callback) {
        GoogleSignInNativeLegacy googleSignInLegacy = GoogleSignInNativeLegacy.initialize(activity);
        googleSignInLegacy.createConfiguration(activity, googleSignInOption.getServerClientId());
        // Results come from the legacy fragment, whose codes differ: -1 there means its own
        // failure, not the configuration error that -1 means in this class.
        googleSignInLegacy.signIn(callback);
    }

    public static void signOut() {
        getInstance().signOutInternal();
    }

    private void signOutInternal() {
        if (credentialManager == null) {
            Log.e(TAG, " credentialManager is null. Please Call createConfiguration() method");
            return;
        }

        // Clears the stored credential state. The outcome is only logged; no callback reaches the
        // caller.
        ClearCredentialStateRequest request = new ClearCredentialStateRequest();
        credentialManager.clearCredentialStateAsync(request, null, Runnable::run, new CredentialManagerCallback<Void, ClearCredentialException>() {
            @Override
            public void onResult(Void result) {
                Log.d(TAG, "Sign Out Success" + result);
            }

            @Override
            public void onError(ClearCredentialException e) {
                Log.e(TAG, "Sign Out Failed" + e);
            }
        });
    }
}
