/*
 * Tests TasSdk.initialize under Robolectric, where a receiver registered by each test stands in
 * for the TAS manager that hears the content request broadcast. initializeOffMainThread runs
 * initialize on a pool thread while the test thread idles the main looper. Broadcasts sent during
 * the call are therefore delivered, and a receiver can make a second call while the first is still
 * running.
 */
package com.zalvovan.tas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.zalvovan.tas.sdk.TasSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TasSdkTest {
    /**
     * Overrides nothing, which compiles only because every OnMessageListener method has a body; it
     * just supplies a non-null listener.
     */
    private final OnMessageListener listener = new OnMessageListener() { };

    private static Activity activity(boolean tasEnabled) {
        // setup() takes the activity through create, start and resume, and the tas_enabled extra
        // rides on the intent it was launched with.
        return Robolectric.buildActivity(Activity.class, new Intent().putExtra("tas_enabled", tasEnabled)).setup().get();
    }

    private static IntentFilter contentRequest() {
        IntentFilter request = new IntentFilter("com.zalvovan.tas.action.GET_TAS_CONTENT");
        // A filter with a data scheme matches only intents whose data URI has that scheme, so the
        // request must carry a tascontent URI to be heard.
        request.addDataScheme("tascontent");
        return request;
    }

    /** Runs initialize as the game does, off the main thread, while the main thread delivers broadcasts. */
    private static boolean initializeOffMainThread(Context context) throws Exception {
        // supplyAsync runs on the common ForkJoinPool, which leaves the test thread free to drive
        // the main looper.
        CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(
                () -> TasSdk.getInstance().initialize(context, new OnMessageListener() { }));
        // At most 300 rounds of idle plus a 10 ms sleep, about 3 s in all; each idle runs queued
        // main-looper work such as receiver callbacks.
        for (int i = 0; i < 300 && !result.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A future still pending here gets 5 s more, after which get throws TimeoutException and
        // the test fails.
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void invalidCallersAndUnsupportedEnvironmentsAreRefused() {
        // Each call is refused in turn: a null context, a wrapper rather than the Activity itself,
        // a null listener, and an activity launched with tas_enabled false.
        assertFalse(TasSdk.getInstance().initialize(null, listener));
        Activity activity = activity(true);
        assertFalse(TasSdk.getInstance().initialize(new ContextWrapper(activity), listener));
        assertFalse(TasSdk.getInstance().initialize(activity, null));
        assertFalse(TasSdk.getInstance().initialize(activity(false), listener));
    }

    @Test
    public void noContentInTimeFailsAndASecondCallWhileOneRunsIsRefused() throws Exception {
        Activity activity = activity(true);
        List<Boolean> secondCalls = new ArrayList<>();
        // The TAS manager receives the content request but sends nothing; meanwhile the game calls again.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main thread during one of the idle rounds, while the first
                // initialize call is still pending on its pool thread.
                secondCalls.add(TasSdk.getInstance().initialize(activity, listener));
            }
        }, contentRequest(), Context.RECEIVER_EXPORTED);

        assertFalse(initializeOffMainThread(activity));
        assertEquals(List.of(false), secondCalls);
    }

    @Test
    public void receivedContentIsWrittenToTheExpansionFile() throws Exception {
        Activity activity = activity(true);
        byte[] content = {0x50, 0x4b, 0x03, 0x04, 1, 2, 3};
        // The TAS manager answers the content request. Robolectric hands a receiver that requires
        // a permission only what is sent with that permission.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Answers from inside the request's delivery; the reply's data URI has scheme
                // tascontent with com.zalvovan.tasmanager as its scheme-specific part.
                context.sendBroadcast(new Intent("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT")
                        .setData(Uri.fromParts("tascontent", "com.zalvovan.tasmanager", null))
                        .putExtra(Intent.EXTRA_STREAM, content), "com.zalvovan.tas.permission.RESOLVE_TAS_CONTENT");
            }
        }, contentRequest(), Context.RECEIVER_EXPORTED);

        // The expansion is dex code, which the JVM cannot load: initialize ends false after the write.
        assertFalse(initializeOffMainThread(activity));
        // If nothing was written, readAllBytes throws NoSuchFileException and the test errors.
        File expansion = new File(new File(activity.getFilesDir(), "tas"), "expansion.jar");
        assertArrayEquals(content, Files.readAllBytes(expansion.toPath()));
    }
}
