// Stand-in for Play services' GoogleSignInClient: its sign-in intent is the sign-in screen's
// request, carrying the options' server client id; the signed-in state lives in GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putExtra(GoogleSignIn.EXTRA_EMAIL, options.email);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return Tasks.forResult(null);
    }
}
