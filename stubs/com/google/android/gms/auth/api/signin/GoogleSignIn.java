// Stand-in for Play services' GoogleSignIn (legacy Google sign-in is done by Play services, which
// are not here). The sign-in screen answers with its request intent when the user picks the
// account, and with no data when the user backs out; the account then carries an id token issued
// for the requested server client id.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_EMAIL = "email";

    static volatile GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !GoogleSignInClient.ACTION_SIGN_IN.equals(data.getAction())) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        String serverClientId = data.getStringExtra(EXTRA_SERVER_CLIENT_ID);
        String idToken = (serverClientId == null) ? null : IdTokenIssuer.issue(serverClientId);
        String email = data.getBooleanExtra(EXTRA_EMAIL, false) ? IdTokenIssuer.ACCOUNT_EMAIL : null;
        signedIn = new GoogleSignInAccount(idToken, email);
        return Tasks.forResult(signedIn);
    }
}
