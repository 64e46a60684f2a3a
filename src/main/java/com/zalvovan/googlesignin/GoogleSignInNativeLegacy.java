/*
 * Runs the older Google Sign-In flow through a headless fragment added to the activity, so the
 * sign-in screen's result comes back to this fragment's onActivityResult. The order is: initialize
 * to get the attached fragment, createConfiguration to build the client, then signIn, which stores
 * the callback and starts the sign-in intent. The returned account becomes a callback with code 0
 * and its ID token, or a failure code and an empty token.
 */
package com.zalvovan.googlesignin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * The fragment is for legacy google sign-in.
 */
public class GoogleSignInNativeLegacy extends Fragment {
    private static final String TAG = "GoogleSignInNativeLegacy";
    /**
     * Request code that onActivityResult matches to pick out the sign-in result from any other
     * activity results this fragment receives.
     */
    private static final int RC_SIGN_IN = 999;
    private static final int RC_SIGN_IN_RESULT_SUCCESS = 0;
    /**
     * -1 is used both for a missing client and for an account without an ID token. Google status
     * codes from a failed task are passed through unchanged instead.
     */
    private static final int RC_SIGN_IN_RESULT_FAIL = -1;

    public static final String FRAGMENT_TAG = "googlesignin.GoogleSignInNativeLegacy";

    private GoogleSignInClient googleSignInClient;
    /**
     * Set on each signIn before the intent starts and read later when the result arrives. A newer
     * signIn replaces it.
     */
    private SignInCallback callback;

    public static GoogleSignInNativeLegacy initialize(Activity activity) {
        return getFragment(activity);
    }

    public void createConfiguration(Activity activity, String clientId) {
        // The ID token is requested for the given client ID, and email and basic profile are
        // requested as well. Each call builds a new client that replaces the previous one.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken(clientId)
                .build();

        Log.d(TAG, "Create Configuration. ClientId: " + clientId);
        googleSignInClient = GoogleSignIn.getClient(activity, signInOptions);
    }

    public void signIn(SignInCallback callback) {
        this.callback = callback;

        if (googleSignInClient == null) {
            Log.e(TAG, "googleSignInClient is null. Please Call createConfiguration() method");
            callback.onSignIn(RC_SIGN_IN_RESULT_FAIL, "googleSignInClient is null. Please Call createConfiguration() method","");
            return;
        }

        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void signOut() {
        if (googleSignInClient == null) {
            Log.e(TAG, " googleSignInClient is null. Please Call createConfiguration() method");
            return;
        }
        googleSignInClient.signOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The resultCode is ignored. A cancelled or failed sign-in screen shows up as an
        // ApiException from the task instead.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Reuses the fragment found by tag so repeated calls share one instance. The add is carried
     * out at once, so the fragment is attached when signIn starts the sign-in screen from it.
     */
    private static GoogleSignInNativeLegacy getFragment(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        GoogleSignInNativeLegacy fragment = (GoogleSignInNativeLegacy) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            Log.d(TAG, " create fragment");
            fragment = new GoogleSignInNativeLegacy();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(fragment, GoogleSignInNativeLegacy.FRAGMENT_TAG);
            transaction.commit();
            fragmentManager.executePendingTransactions();
        }
        return fragment;
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a task failure as ApiException. Its status code becomes the
            // callback code, and the status code's readable name becomes the message.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String idTokenString = account.getIdToken();
            String email = account.getEmail();
            Log.d(TAG, " idToken: " + (idTokenString == null ? "null" : "***"));
            Log.d(TAG, " email: " + email);

            if (idTokenString == null) {
                callback.onSignIn(RC_SIGN_IN_RESULT_FAIL, "IdToken is null or empty","");
            } else {
                callback.onSignIn(RC_SIGN_IN_RESULT_SUCCESS,"Success", idTokenString);
            }
        } catch (ApiException error) {
            int signInStatusCode = error.getStatusCode();
            Log.w(TAG, "signInStatusCode:" +  signInStatusCode);
            callback.onSignIn(signInStatusCode,GoogleSignInStatusCodes.getStatusCodeString(error.getStatusCode()),"");
        }
    }
}
