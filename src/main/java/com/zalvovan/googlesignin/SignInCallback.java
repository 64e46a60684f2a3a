package com.zalvovan.googlesignin;

/**
 * Receives a sign-in result: code 0 with the id token on success, or a negative code (or the
 * Google status code on the legacy path) with an empty token. The game's scripts hand it in.
 */
public interface SignInCallback {
    void onSignIn(int code, String message, String idToken);
}
