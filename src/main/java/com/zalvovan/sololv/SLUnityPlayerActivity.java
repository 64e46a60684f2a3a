/*
 * Game activity that, on creation, starts NmssSa initialization on a background thread, hands a
 * new NotificationClickReceiver the application context once per context, and rebroadcasts launch
 * intents inside the app package. Pause, resume and touch-down events are forwarded to NmssSa. The
 * init state is static and guarded by mLock: the running thread, an in-progress flag and a pending
 * result string. The result reaches Unity through UnitySendMessage once both init has finished and
 * onUnityReady has been called, whichever happens last. Unity can abort init with cancelInitNmss
 * or restart it with retryInitNmss.
 */
package com.zalvovan.sololv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.preference.NotificationSharedPref;
import com.zalvovan.pushnotification.remote.NotificationClickReceiver;

import nmss.app.NmssSa;

public class SLUnityPlayerActivity extends UnityPlayerActivity {
    /**
     * Assigned in onCreate before executeInit, so the init thread always finds an instance to call
     * init on.
     */
    private static volatile NmssSa nmssaInstanceObject;

    /**
     * Owner of the init state. It is cleared by the thread's own finally block or by
     * cancelInitNmss, which lets an abandoned thread see that it no longer owns the state.
     */
    private static Thread mCurrentInitThread = null;
    private static final Object mLock = new Object();

    private static volatile boolean mIsUnityReady = false;
    /**
     * Null means no pending result; it is read and written only under mLock.
     */
    private static String mInitResult = null; // Stores pending result string like "InitSuccess"

    private static volatile boolean mIsInitializing = false;

    /**
     * The application context that the click receiver is registered on, once per process.
     */
    private static Context mClickReceiverContext = null;

    // Unity Settings
    private static final String UNITY_GAME_OBJECT_NAME = "NmssManager";
    private static final String UNITY_CALLBACK_METHOD_NAME = "OnNmssInitComplete";

    static NmssSa.DetectCallBack NmssDetectCallBack = new NmssSa.DetectCallBack() {
        @Override
        public void onDetectNotify(int nRet, String szMsg)
        {
        }

        @Override
        public void InitCallbackStrings(){
            // Replaces the message text for code "4" on the shared NmssSa instance.
            NmssSa.getInstObj().SetCustomMsg("4",  "Cannot run in an emulator environment.");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        nmssaInstanceObject = NmssSa.getInstObj();
        CPPNativeShredPref.getInstance().init(this);
        NotificationSharedPref.getInstance().init(this);
        // Comparing against the stored application context means a recreated activity in the same
        // process skips this call. A fresh process, where the static field is null again, makes
        // the call once.
        if (mClickReceiverContext != getApplicationContext()) {
            mClickReceiverContext = getApplicationContext();
            new NotificationClickReceiver().setOnIntentEventReceiver(mClickReceiverContext);
        }
        executeInit();
        // Runs before super.onCreate, so the launching intent is rebroadcast as soon as the
        // activity is created.
        passIntentByBroadcast(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Each intent delivered to an already running activity is rebroadcast the same way as the
        // launch intent.
        passIntentByBroadcast(intent);
        super.onNewIntent(intent);
    }

    private void passIntentByBroadcast(Intent intent)
    {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        // Both are required because the broadcast copies the action and every extra.
        if(action == null || extras == null) {
            return;
        }

        Intent broadcastIntent = new Intent();
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Takes the method name four frames up the current stack as the sender name; with fewer
        // than four frames it becomes "unknown".
        String broadcastSenderName = stackTrace.length >= 4 ? stackTrace[3].getMethodName() : "unknown";
        broadcastIntent.putExtra("broadcastSenderName", broadcastSenderName)
            .putExtras(extras)
            .setAction(action)
            .setPackage(getPackageName());

        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onPause() {
        NmssSa.getInstObj().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        NmssSa.getInstObj().onResume();
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            float x = event.getX();
            float y = event.getY();
            // Only press-down coordinates are reported; moves and releases are not. The event
            // still reaches super unchanged.
            NmssSa.getInstObj().GetPoint(x, y);

        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * The flag is checked and set, and the thread started, under the lock, so only one init
     * thread runs at a time. The thread's finally block clears it.
     */
    private void executeInit() {
        synchronized (mLock) {
            if (mIsInitializing) {
                Log.w("SLUnityPlayerActivity", "Initialization is already in progress.");
                return;
            }
            mIsInitializing = true;

            // The anonymous Runnable captures this activity, which init receives as its context.
            mCurrentInitThread = new Thread(new Runnable() {
                 @Override
                 public void run() {
                     String resultMessage = null;
                     try {
                         // 1. Check interrupt state before starting heavy work
                         // If already interrupted, report cancellation without initializing
                         if (Thread.currentThread().isInterrupted()) {
                             resultMessage = "InitCancelled: Thread was interrupted before initialization";
                             // Returning here still runs the finally block, so the cancellation
                             // message is recorded and delivered.
                             return;
                         }

                         // This call blocks, and an interrupt may not stop it, so the flag is
                         // checked again afterwards.
                         nmssaInstanceObject.init(SLUnityPlayerActivity.this, NmssDetectCallBack);

                         // 2. Check interrupt state after heavy work
                         // If interrupted during init(), handle it as cancelled
                         if (Thread.currentThread().isInterrupted()) {
                             resultMessage = "InitCancelled: Thread was interrupted during initialization";
                         } else {
                             resultMessage = "InitSuccess";
                         }

                     } catch (Exception e) {
                         // Catch InterruptedException or any other exception
                         if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                             // An exception counts as cancellation when it is an
                             // InterruptedException or the interrupt flag is set; any other
                             // failure yields "InitFailed: " plus its message.
                             resultMessage = "InitCancelled: Initialization was cancelled";
                         } else {
                             e.printStackTrace();
                             resultMessage = "InitFailed: " + e.getMessage();
                         }
                     } finally {
                         synchronized (mLock) {
                             // A thread that cancel gave up on no longer owns the state, and its
                             // result is dropped.
                             if (mCurrentInitThread == Thread.currentThread()) {
                                 mIsInitializing = false;
                                 mCurrentInitThread = null;
                                 mInitResult = resultMessage;

                                 // If Unity is not ready yet, the result waits in mInitResult for
                                 // onUnityReady. Otherwise it is sent right away, still under
                                 // mLock.
                                 if (mIsUnityReady) {
                                     sendInitResultMessage();
                                 }
                             }
                         }
                     }
                 }
             });
            // The thread is started inside the lock, so a concurrent executeInit already sees
            // mIsInitializing set to true.
            mCurrentInitThread.start();
        }
    }

    /**
     * Callable from Unity; it does nothing unless a live init thread exists.
     */
    public static void cancelInitNmss() {
         synchronized (mLock) {
            Log.d("SLUnityPlayerActivity", "Cancelling NMSS initialization from Unity request.");
             if (mCurrentInitThread != null && mCurrentInitThread.isAlive()) {
                 mCurrentInitThread.interrupt();

                 try {
                     // Waiting releases mLock, so the init thread's finally block can run and
                     // deliver its cancellation result meanwhile.
                     mLock.wait(100);

                     // If the thread finished during the wait, its finally block has already
                     // nulled mCurrentInitThread, so the null check must come first.
                     if (mCurrentInitThread != null && mCurrentInitThread.isAlive()) {
                         // Android has no Thread.stop; the thread is left to end on its own.
                         Log.w("SLUnityPlayerActivity", "Thread still alive after interrupt, leaving it");
                     }
                 } catch (InterruptedException e) {
                     Thread.currentThread().interrupt();
                 }

                 // The state is reset even if the thread is still alive. That thread's finally
                 // block then finds a different owner and drops its result, and a new init can
                 // start immediately.
                 mCurrentInitThread = null;
                 mIsInitializing = false;
             }
         }
     }

    /**
     * A running init is cancelled first, then a new thread starts after a 200 ms pause. The nested
     * calls re-enter mLock, which Java monitors allow.
     */
    public void retryInitNmss() {
         synchronized (mLock) {
             if (mIsInitializing) {
                 cancelInitNmss();

                 try {
                     Thread.sleep(200);
                 } catch (InterruptedException e) {
                     Thread.currentThread().interrupt();
                 }
             }

            Log.d("SLUnityPlayerActivity", "Retrying NMSS initialization from Unity request.");
             executeInit();
         }
     }


    public static boolean isInitializing() {
        synchronized (mLock) {
            return mIsInitializing;
        }
    }

    /**
     * Marks Unity as ready to receive messages and delivers any pending init result.
     */
    public static void onUnityReady() {
        synchronized (mLock) {
            Log.d("SLUnityPlayerActivity", "Unity is ready now.");
            // Nothing in this code resets the flag, so every later result is sent straight from
            // the init thread's finally block.
            mIsUnityReady = true;

            if (mInitResult != null) {
                // A result that finished before Unity was ready is delivered here.
                sendInitResultMessage();
            }
        }
    }

    /**
     * Every caller holds mLock, so reading, sending and clearing the result cannot interleave with
     * the init thread or onUnityReady.
     */
    private static void sendInitResultMessage() {
        if (mInitResult == null) {
            return;
        }

        Log.d("SLUnityPlayerActivity", "Sending message to Unity: " + mInitResult);

        // The message is "InitSuccess" or text beginning "InitCancelled: " or "InitFailed: ".
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, mInitResult);

         // Clear result after sending to prevent duplicates
        mInitResult = null;
    }
}
