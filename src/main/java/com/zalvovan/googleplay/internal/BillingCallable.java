/*
 * Turns the asynchronous work method into a blocking call: call starts work, then waits on a
 * one-count latch until the callback stores a result.
 */
package com.zalvovan.googleplay.internal;

import java.util.concurrent.CountDownLatch;

public abstract class BillingCallable {
    private static final String TAG = "BillingCallable";
    public abstract void work(Callback<String> callback);
    private String result;

    public String call() {
        CountDownLatch count = new CountDownLatch(1);
        Log.d(TAG, "wait: " + hashCode());
        work(new Callback<String>() {
            @Override
            public void invoke(String result) {
                BillingCallable.this.result = result;
                count.countDown();
            }
        });

        try {
            // If interrupted, call still returns the result field as it stands, null when no
            // callback has fired.
            count.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "return: " + hashCode());
        return result;
    }
}
