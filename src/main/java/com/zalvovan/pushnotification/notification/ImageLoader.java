/*
 * Fills a payload's big-picture and large-icon bitmaps, then calls the listener once when they are
 * ready. A value containing an http or https scheme is downloaded on a cached thread pool. Any
 * other non-empty value is decoded at once on the caller's thread as a downsampled local file. The
 * payload is changed in place and is shared with the download threads. The listener runs on the
 * caller's thread when nothing needs downloading, and on a pool thread after all downloads finish
 * or time out.
 */
package com.zalvovan.pushnotification.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zalvovan.pushnotification.data.NotificationPayload;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ImageLoader {
    public interface CompleteListener {
        void onComplete();
    }

    private final String TAG = "ImageLoader";
    /**
     * Each ImageLoader owns its own pool, and both the waiting runnable and the download tasks run
     * on it, so one call with two downloads can use three threads.
     */
    private final ExecutorService imageDownloadThreadPool = Executors.newCachedThreadPool();

    /**
     * bigPictureUrl and largeIconUrl must be non-null because isEmpty is called on them. An empty
     * value leaves its bitmap field untouched, and the listener is invoked exactly once on every
     * path.
     */
    public void setImageBitmap(NotificationPayload payload, final CompleteListener listener) {

        final ArrayList<Callable<Object>> callableList = new ArrayList<>();

        if (!payload.bigPictureUrl.isEmpty()) {

            // The scheme is matched anywhere in the string, not only as a prefix, so any value
            // containing it takes the download branch.
            if (payload.bigPictureUrl.contains("http://") || payload.bigPictureUrl.contains("https://")) {
                callableList.add(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // This field is written on a pool thread and read by the listener only
                        // after invokeAll has returned.
                        payload.bigPictureBitmap = downloadBitmap(payload.bigPictureUrl);
                        if (payload.bigPictureBitmap == null) {
                            Log.w(TAG, "BigPictureBitmap download is fail : " + payload.bigPictureUrl);
                        }
                        return this;
                    }
                });
            } else {
                // Local files are decoded before any download task is submitted, so this bitmap is
                // already set when the listener runs.
                payload.bigPictureBitmap = loadBitmap(payload.bigPictureUrl);
                if (payload.bigPictureBitmap == null) {
                    Log.w(TAG, "BigPictureBitmap load is fail : " + payload.bigPictureUrl);
                }
            }


        }

        if (!payload.largeIconUrl.isEmpty()){
            if (payload.largeIconUrl.contains("http://") || payload.largeIconUrl.contains("https://")) {
                callableList.add(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        payload.largeIconBitmap = downloadBitmap(payload.largeIconUrl);
                        if (payload.largeIconBitmap == null) {
                            Log.w(TAG, "largeIconBitmap download is fail : " + payload.largeIconUrl);
                        }
                        return this;
                    }
                });
            } else {
                payload.largeIconBitmap = loadBitmap(payload.largeIconUrl);
                if (payload.largeIconBitmap == null) {
                    Log.w(TAG, "largeIconBitmap load is fail : " + payload.largeIconUrl);
                }
            }
        }

        // With no downloads queued, onComplete runs synchronously here, before setImageBitmap
        // returns.
        if (callableList.isEmpty()) {
            listener.onComplete();
        } else {
            // invokeAll blocks until its tasks end, so it is wrapped in a pool runnable to keep
            // the caller from blocking.
            imageDownloadThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // invokeAll waits up to 20 seconds in total and cancels any task still
                        // running at that point. The listener then runs with whatever bitmaps were
                        // assigned by then, and the returned futures are ignored.
                        imageDownloadThreadPool.invokeAll(callableList, 20000, TimeUnit.MILLISECONDS);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // This is reached after a timeout or an interrupt as well as after normal
                    // completion.
                    listener.onComplete();
                }
            });
        }
    }

    /**
     * Returns null when the connection or read throws an IOException, or when BitmapFactory cannot
     * decode the bytes. Each 15-second timeout applies separately, but the whole download is still
     * bounded by the 20-second invokeAll limit.
     */
    private Bitmap downloadBitmap(final String url){
        Bitmap bitmap = null;
        try {
            URL _url = new URL(url);
            URLConnection conn = _url.openConnection();
            conn.setDoInput(true);
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.connect();

            try (InputStream is = conn.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(is);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Decodes in two passes: the first only fills outWidth and outHeight, and the second decodes
     * pixels at the computed sample size. Any exception is logged and yields null.
     */
    private Bitmap loadBitmap(String imageFilePath) {
        Bitmap result = null;

        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilePath, option);

            option.inSampleSize = calculateInSampleSize(option);
            option.inJustDecodeBounds = false;

            result = BitmapFactory.decodeFile(imageFilePath, option);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns a power of two, doubling only while both halved dimensions, divided by the factor,
     * stay at or above 400 high and 1000 wide. For example, a 4000x1600 image gives halves
     * 2000x800, then the factor goes 1→2→4, stopping when 800/4=200 falls below 400. The result is
     * 4, which decodes to 1000x400. A 500x800 image passes the outer check, but 250 is below 1000,
     * so it gets 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        final int bigThan = 400;
        final int widthThan = 1000;
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > bigThan || width > widthThan) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= bigThan && (halfWidth / inSampleSize) >= widthThan) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

}
