/*
 * Loads an expansion jar that a separate manager package sends at runtime, then forwards calls to
 * it through reflection. initialize checks the context, the listener and the environment, and
 * deletes any earlier jar. It then registers a broadcast receiver, broadcasts a content request
 * and waits up to 500 ms on a latch, which ContentWriter counts down on its own handler thread
 * after writing the received bytes. If the latch opens in time and the file is readable, a
 * DexClassLoader loads the expansion class, and its static methods are cached for sendMessage and
 * sendAsyncMessage. initInProgress stays true only after a successful initialize, so later calls
 * return false; each failure path clears it so a retry is possible.
 */
package com.zalvovan.tas.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.tas.OnMessageListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TasSdk {


    public String getVersion() {
        return tasSDKVersion;
    }

    private final int reserved = 0;
    /**
     * Returned by getVersion and passed to the expansion's optional static setSdkVersion.
     */
    private final String tasSDKVersion = "v1.4.3";
    private final String TAG = "TAS-SDK";

    /**
     * Set by compareAndSet when initialize starts and cleared on every failing return, so only a
     * successful run leaves it true.
     */
    private AtomicBoolean initInProgress = new AtomicBoolean(false);

    private TasSdk() {
    }

    /**
     * The holder class is initialized once, on the first getInstance call, which creates the
     * single instance.
     */
    private static class InstanceHolder {
        static TasSdk instance = new TasSdk();
    }


    public static TasSdk getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * Assigned by registerResolveReceiver, used by resolveReceiver to hand bytes to the writer
     * thread, and nulled by unregisterResolveReceiver.
     */
    private ContentWriter contentHandler;

    /**
     * Receives the expansion content sent by the TAS manager.
     */
    private BroadcastReceiver resolveReceiver = new BroadcastReceiver() {

        private final String resolveAction = "com.zalvovan.tas.action.RESOLVE_TAS_CONTENT";

        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();

            Log.i(TAG, "Received - action= " + receivedAction);

            if (receivedAction.equals(resolveAction)) {
                // The content travels as a byte array in EXTRA_STREAM; a missing extra gives null,
                // which ContentWriter counts as a failed write.
                byte[] content = intent.getByteArrayExtra(Intent.EXTRA_STREAM);
                Message msg = contentHandler.obtainMessage(ContentWriter.MESSAGE_WRITE, content);
                contentHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Null gives false. On API 34 and later only an Activity can pass, and only when its launch
     * intent or its parent activity intent carries tas_enabled=true, so an Application context
     * gets false there. Below API 34 it is true when any installed instrumentation targets the
     * manager package.
     */
    @SuppressWarnings("deprecation")
    private boolean isSupportedEnvironment(Context context) {
        boolean supported = false;

        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;

                    // check in the context
                    supported = activity.getIntent().getBooleanExtra("tas_enabled", false);
                    if (!supported) {
                        // check in the parent context
                        Intent intent = activity.getParentActivityIntent();
                        if (intent != null) {
                            supported = intent.getBooleanExtra("tas_enabled", false);
                        }
                    }
                }
            } else {
                // supported when an instrumentation targets the TAS manager
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    // A null target package with flags 0 lists the instrumentation entries of
                    // every installed package.
                    for (InstrumentationInfo info : packageManager.queryInstrumentation(null, 0)) {
                        if (info.targetPackage.equals("com.zalvovan.tasmanager")) {
                            supported = true;
                            break;
                        }
                    }
                }
            }
        }

        return supported;
    }

    /**
     * Sends an explicit broadcast to the manager package with a data URI such as
     * tascontent:com.zalvovan.tasmanager. The URI's scheme matches the data scheme that
     * registerResolveReceiver's filter requires for the reply.
     */
    private void requestContent(Context context) {
        if (context == null) {
            return;
        }

        String action = "com.zalvovan.tas.action.GET_TAS_CONTENT";
        String targetPackageName = "com.zalvovan.tasmanager";
        Intent intent = new Intent(action);
        intent.setPackage(targetPackageName);
        intent.setData(Uri.fromParts("tascontent", targetPackageName, null));

        Log.d(TAG, "send request for content");

        context.sendBroadcast(intent);
    }

    /**
     * Starts a new HandlerThread on each call and passes its handler as the scheduler, so
     * onReceive and the file write both run off the caller's thread. It must run before
     * requestContent, or a fast reply could arrive with no receiver registered.
     */
    private void registerResolveReceiver(Context context, CountDownLatch latch, File file) {
        if (context == null || latch == null || file == null) {
            return;
        }

        IntentFilter filter = new IntentFilter("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT");
        filter.addDataScheme("tascontent");

        HandlerThread handlerThread = new HandlerThread(context.getPackageName() + "_" + ContentWriter.class.getSimpleName() + "Thread");
        handlerThread.start();
        contentHandler = new ContentWriter(handlerThread.getLooper(), latch, file);

        // Only a sender that holds the signature permission (the TAS manager) can deliver content.
        String senderPermission = "com.zalvovan.tas.permission.RESOLVE_TAS_CONTENT";
        // The flag-taking overload exists from API 33; RECEIVER_EXPORTED lets a broadcast from
        // another package reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(resolveReceiver, filter, senderPermission, contentHandler, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(resolveReceiver, filter, senderPermission, contentHandler);
        }
    }

    /**
     * The IllegalArgumentException thrown when the receiver is not registered is swallowed.
     * quitSafely lets messages that are already due finish, then stops the writer thread.
     */
    private void unregisterResolveReceiver(Context context) {
        if (context != null) {
            try {
                context.unregisterReceiver(resolveReceiver);
            } catch (IllegalArgumentException ignored) {
            }

            if (contentHandler != null) {
                contentHandler.getLooper().quitSafely();
                contentHandler = null;
            }
        }
    }

    /**
     * Non-null once a jar has been loaded, even if the expansion's initialize later returned
     * false; getPhysicalScreenSize depends on it.
     */
    private DexClassLoader expansionClassLoader = null;

    private Method sendMessageMethod = null;
    private Method sendAsyncMessageMethod = null;


    /**
     * @param context  activity or application context
     * @param listener listener of real-time messages from the TAS manager
     * @return true if TAS SDK initialized
     */
    public boolean initialize(Context context, final OnMessageListener listener) {
        boolean initialized = false;
        boolean expansionResolved = false;

        // A second call while a first is running, or after one succeeded, returns false here
        // without touching state.
        if (!initInProgress.compareAndSet(false, true)) {
            Log.i(TAG, "SDK has already proceed init process");
            return false;
        }

        // Only an Activity or Application context is accepted; a Service or other wrapper context
        // is rejected.
        if (context == null || !(context instanceof Activity || context instanceof Application)) {
            Log.i(TAG, "SDK initialized fail - Context is not valid");
            initInProgress.set(false);
            return false;
        }

        if (listener == null) {
            Log.i(TAG, "SDK initialized fail - OnMessageListener is not valid");
            initInProgress.set(false);
            return false;
        }

        if (!isSupportedEnvironment(context)) {
            Log.i(TAG, "SDK initialized fail - Not Supported Environment");
            initInProgress.set(false);
            return false;
        }

        File dir = new File(context.getFilesDir(), "tas");
        if (dir.exists() || dir.mkdir()) {
            File file = new File(dir, "expansion.jar");

            // Removing a leftover jar means the exists() check below only sees a file written
            // during this run.
            if (file.exists()) {
                file.delete();
            }

            // Count 1: ContentWriter releases it after its first write attempt, whether that
            // attempt succeeded or failed.
            CountDownLatch latch = new CountDownLatch(1);
            registerResolveReceiver(context, latch, file);
            requestContent(context);

            try {
                // await returns false after 500 ms without a countdown. The receiver is
                // unregistered in both outcomes, so later broadcasts are not written.
                expansionResolved = latch.await(500, TimeUnit.MILLISECONDS);
                unregisterResolveReceiver(context);

                if (!expansionResolved) {
                    Log.i(TAG, "SDK initialized fail - Not Supported Environment");
                    initInProgress.set(false);
                    return false;
                }

                try {
                    String filePath = file.getAbsolutePath();
                    if (!TextUtils.isEmpty(filePath) && file.exists() && file.canRead()) {

                        // The code cache dir serves as the optimized output dir. The app's class
                        // loader is the parent, so classes such as OnMessageListener resolve to
                        // the app's copies.
                        expansionClassLoader = new DexClassLoader(filePath, context.getCodeCacheDir().getAbsolutePath(), null, context.getClassLoader());
                        Class<?> sdkClass = expansionClassLoader.loadClass("com.zalvovan.tas.expansion.TasExpansion");

                        try {
                            //Set tas-sdk version.
                            Method setSdkVersion = sdkClass.getDeclaredMethod("setSdkVersion", String.class);
                            setSdkVersion.invoke(null, tasSDKVersion);
                        } catch (NoSuchMethodException e) {
                            // setSdkVersion is optional in the expansion
                        }

                        // Unlike setSdkVersion, these methods are required: a missing one throws
                        // NoSuchMethodException, the outer catch logs it, and initialized stays
                        // false.
                        sendMessageMethod = sdkClass.getDeclaredMethod("sendMessage", int.class, String.class);
                        sendAsyncMessageMethod = sdkClass.getDeclaredMethod("sendAsyncMessage", String.class);

                        Method initMethod = sdkClass.getDeclaredMethod("initialize", Context.class, Object.class);
                        // The listener is passed as Object to a static initialize(Context,
                        // Object), and its Boolean result is unboxed into the return value.
                        initialized = (boolean) initMethod.invoke(null, context, listener);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Exception occurred while initializing : " + e.toString());
                }

            } catch (InterruptedException e) {
                // If the wait is interrupted, the receiver and writer thread are torn down and the
                // flag is reset, as on a timeout.
                unregisterResolveReceiver(context);
                Log.e(TAG, "Exception occurred while initializing : " + e.toString());
                initInProgress.set(false);
                return false;
            }
        } else {
            Log.i(TAG, "SDK initialized fail - Failed to create dir on internal storage");
            initInProgress.set(false);
            return false;
        }

        // On success initInProgress deliberately stays true, which blocks any further initialize.
        if (initialized) {
            Log.i(TAG, "SDK initialized success");
            return true;

        } else {
            Log.i(TAG, "SDK initialized fail");
            initInProgress.set(false);
            return false;
        }
    }

    /**
     * Static invocation with a null target. Before a successful initialize the cached Method is
     * null, so the call throws, and the exception is only logged and the message dropped.
     */
    public void sendAsyncMessage(String message) {
        try {
            sendAsyncMessageMethod.invoke(null, message);
        } catch (Exception e) {
            Log.i(TAG, "sendAsyncMessage exception");
        }
    }


    public void sendMessage(int type, String message) {
        try {
            sendMessageMethod.invoke(null, type, message);
        } catch (Exception e) {
            Log.i(TAG, "sendMessage exception");
        }
    }

    /**
     * Loads the helper class through the expansion loader on each call. It returns null when no
     * jar was loaded or when any reflection step throws.
     */
    public Point getPhysicalScreenSize(Context context) {
        Point screenSize = null;

        if (expansionClassLoader != null) {
            try {
                Class<?> clazz = expansionClassLoader.loadClass("com.zalvovan.tas.expansion.TasExpansionHelper");
                Method method = clazz.getDeclaredMethod("getPhysicalScreenSize", Context.class);
                screenSize = (Point) method.invoke(null, context);
            } catch (Exception e) {
                Log.i(TAG, "getDevicePhysicalScreenSize exception");
            }
        } else {
            Log.d(TAG, "The dexClassLoader is not available.");
        }

        return screenSize;
    }


    /**
     * Writes the received content to the expansion file.
     */
    class ContentWriter extends Handler {
        /**
         * Message code that the receiver uses for a received content payload.
         */
        public static final int MESSAGE_WRITE = 0;

        private CountDownLatch latch;

        private File outputFile;

        public ContentWriter(Looper looper, CountDownLatch countDownLatch, File file) {
            super(looper);
            latch = countDownLatch;
            outputFile = file;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_WRITE:
                    byte[] decoded = (byte[]) msg.obj;

                    if (decoded != null && decoded.length > 0) {
                        // Create a new output stream for our file location, closed on success and failure
                        try (FileOutputStream downloadedContent = new FileOutputStream(outputFile)) {

                            // On API 34 and later, dynamically loaded files must be read-only. The
                            // stream is already open, so the write below still succeeds after the
                            // flag is set.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                outputFile.setReadOnly();
                            }

                            // Write the received content
                            downloadedContent.write(decoded);

                        } catch (IOException | NullPointerException e) {
                            // A null outputFile makes a later MESSAGE_WRITE throw
                            // NullPointerException in the FileOutputStream constructor, which this
                            // catch absorbs, so nothing more is written.
                            outputFile = null;
                        }
                    } else {
                        outputFile = null;
                    }
                    // A second countDown has no effect once the count is zero.
                    latch.countDown();
                    break;
            }
        }
    }

}
