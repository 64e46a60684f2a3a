// Part of the Google sign-in stand-ins (Google's servers, which issue id tokens, are not here):
// issues an unsigned JWT-form id token whose audience is the requested server client id, for the
// device's one stand-in account. Both the legacy GoogleSignIn stand-in and the Credential Manager
// provider stand-in use it.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

public final class IdTokenIssuer {
    public static final String ACCOUNT_EMAIL = "player@example.com";
    private static final String ACCOUNT_SUBJECT = "100000000000000000001";

    private IdTokenIssuer() {
    }

    public static String issue(String serverClientId) {
        long now = System.currentTimeMillis() / 1000;
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        try {
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject claims = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", serverClientId)
                    .put("sub", ACCOUNT_SUBJECT)
                    .put("email", ACCOUNT_EMAIL)
                    .put("iat", now)
                    .put("exp", now + 3600)
                    .put("jti", encode(nonce));
            return encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                    + encode(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
