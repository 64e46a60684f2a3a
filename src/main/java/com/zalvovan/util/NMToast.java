/*
 * Shows toast-style text in a window added through the activity's WindowManager, with toasts
 * played one after another on a shared background thread. show turns the duration into
 * milliseconds and enqueues a runnable on ToastQueue. That runnable posts the view's addition to
 * the main thread, sleeps the queue thread for the delay, then posts the removal. ToastQueue
 * refuses new toasts once five are pending; its count drops as each one starts or is dequeued.
 * cancel drops a pending entry by its id, and if the view is showing it interrupts the sleeping
 * queue thread and removes the view itself.
 */
package com.zalvovan.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.zalvovan.util.internal.ToastView;

public class NMToast {
    private static final String TAG = NMToast.class.getCanonicalName();

    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    /**
     * Milliseconds that show uses for LENGTH_SHORT and LENGTH_LONG.
     */
    private static final long SHORT_DURATION_TIMEOUT = 4000;
    private static final long LONG_DURATION_TIMEOUT = 7000;

    /**
     * Converted by dpToPx; at density 2.0 the toast sits 128 px above the bottom edge.
     */
    private static final int TOAST_Y_OFFSET_DP = 64;

    private final Activity activity;
    private final View view;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private final int duration;
    /**
     * Stays -1 until a show is accepted; because ids start at 1, cancel with -1 finds no pending
     * message to remove.
     */
    private int queueId = -1;
    /**
     * Window add and remove are posted here so they run on the main thread, not on the queue
     * thread.
     */
    private final Handler handler =  new Handler(Looper.getMainLooper());

    public static NMToast makeText(Activity activity, int resId, int duration) {
        return makeText(activity, activity.getResources().getText(resId),  duration);
    }

    public static NMToast makeText(Activity activity, CharSequence text, int duration) {
        return new NMToast(activity, text, duration);
    }

    private NMToast(Activity activity, CharSequence text, int duration) {
        this.activity = activity;
        this.duration = duration;
        // Uses the activity's WindowManager, so the window depends on that activity; a
        // BadTokenException in addToastView is caught and printed.
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        view = createToastView(activity, text);
        params = createLayoutParams();
    }

    public void show() {
        long delay;

        // any other duration is taken as milliseconds
        switch (duration) {
            case LENGTH_SHORT:
                delay = SHORT_DURATION_TIMEOUT;
                break;
            case LENGTH_LONG:
                delay = LONG_DURATION_TIMEOUT;
                break;
            default:
                delay = duration;
                break;
        }

        // enqueue returns -1 when the queue is full; the toast is then dropped and queueId keeps
        // its previous value.
        int id = ToastQueue.get().enqueue(new Runnable() {
            @Override
            public void run() {
                // Runs on the queue thread. The sleep blocks the toasts after it, which is what
                // shows them one at a time. An interrupt from cancel ends the sleep and skips
                // removeToastView here, because cancel removes the view itself.
                try {
                    addToastView();
                    Thread.sleep(delay);
                    removeToastView();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        if (id != -1) {
            queueId = id;
        }
    }

    public void cancel() {
        ToastQueue.get().dequeue(queueId);
        // A non-null parent means the posted addView has already run, so the toast is on screen.
        if (view.getParent() != null) {
            ToastQueue.get().interrupt();
            removeToastView();
        }
    }

    private View createToastView(Context context, CharSequence text) {
        ToastView toastView = new ToastView(context);
        toastView.setText(text);
        return toastView;
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Bottom-centre gravity, resolved against the current layout direction so it holds for
        // right-to-left layouts.
        params.gravity = Gravity.getAbsoluteGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, activity.getResources().getConfiguration().getLayoutDirection());
        params.y = dpToPx(activity, TOAST_Y_OFFSET_DP);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = android.R.style.Animation_Toast;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            params.setFitInsetsIgnoringVisibility(true);
        }
        // Not focusable and not touchable, so input passes to the activity underneath; the screen
        // stays on while the toast is attached.
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        return params;
    }

    private void addToastView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Adding a view that is already attached throws, so any earlier attachment is
                // removed first.
                if (view.getParent() != null) {
                    windowManager.removeView(view);
                }
                try {
                    windowManager.addView(view, params);
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void removeToastView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view.getParent() != null) {
                    // removeViewImmediate detaches the view synchronously rather than on a later
                    // frame.
                    windowManager.removeViewImmediate(view);
                }
            }
        });
    }

    /**
     * Rounds to the nearest pixel, for example 64 dp at density 2.625 gives 168.
     */
    private int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * One instance and one HandlerThread shared by every NMToast, so toasts from different
     * activities also wait their turn.
     */
    private static class ToastQueue {
        private static final int MAX_QUEUE_COUNT = 5;

        private static class ToastQueueHolder {
            static final ToastQueue instance = new ToastQueue();
        }

        public static ToastQueue get() {
            return ToastQueueHolder.instance;
        }

        private final HandlerThread thread;
        private final Handler handler;
        /**
         * Used as the message's what field, so each enqueued toast can be found and removed by id;
         * it starts at 1.
         */
        private int autoId;
        private final Object lock;
        private int queueCount;

        private ToastQueue() {
            thread = new HandlerThread("ToastHandlerThread");
            autoId = 1;
            lock = new Object();
            queueCount = 0;

            thread.start();

            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Decrementing before running means the count covers waiting toasts only, not
                    // the one on screen.
                    subQueueCount();  // Decrease the queueCount before running runnable.
                    ((Runnable) msg.obj).run();
                }
            };
        }

        public int enqueue(Runnable runnable) {
            if (queueCount >= MAX_QUEUE_COUNT) {
                Log.w(TAG, "Already queued " + queueCount + " toasts. Not showing more.");
                return -1;
            }

            Message msg = handler.obtainMessage();
            msg.what = autoId;
            msg.obj = runnable;
            handler.sendMessage(msg);
            addQueueCount();

            // Post-increment: the first call returns 1 and leaves autoId at 2.
            return autoId++;
        }

        /**
         * Decrements only when the message is still pending, so cancelling a toast that has
         * already started leaves the count alone.
         */
        public void dequeue(int id) {
            if (handler.hasMessages(id)) {
                handler.removeMessages(id);
                subQueueCount();
            }
        }

        /**
         * Interrupts the queue thread. If it is not sleeping at that moment, the interrupt status
         * stays set, and the next Thread.sleep throws immediately.
         */
        public void interrupt() {
            thread.interrupt();
        }

        private void addQueueCount() {
            synchronized (lock) {
                queueCount++;
            }
        }

        private void subQueueCount() {
            synchronized (lock) {
                queueCount--;
            }
        }
    }
}
