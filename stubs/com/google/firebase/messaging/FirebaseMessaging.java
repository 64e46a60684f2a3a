// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the FCM server and Play services that
// issue tokens are not here): getToken() issues a registration token once, keeps it for the
// process, and hands it out through a real Tasks Task completed off the caller's thread.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.call(executor, this::issueToken);
    }

    private synchronized String issueToken() {
        if (token == null) {
            byte[] bytes = new byte[105];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return token;
    }
}
