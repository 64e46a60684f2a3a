/*
 * Runs each callable's blocking call on one shared background thread, then passes its result to
 * the given callback on that thread.
 */
package com.zalvovan.googleplay.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GooglePlayBillingExecutor {
    private static final String TAG = "GooglePlayBillingExecutor";
    /**
     * One worker thread runs callables in submission order, so a call that never returns stalls
     * all later ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void execute(final BillingCallable callable, final Callback<String> callback) {
        Log.d(TAG, "execute: " + callable.hashCode());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "call: " + callable.hashCode());
                String ret = callable.call();
                Log.d(TAG, "return: " + callable.hashCode());
                callback.invoke(ret);
            }
        });
    }
}
