/*
 * Looks up the device's advertising ID and its limit-ad-tracking flag from Google Play services
 * each time the handler gets a message, and passes both to a callback. The work runs on the thread
 * of the looper given to the constructor. The context and callback are set there too, and the
 * setters can swap them before a later message is handled.
 */
package com.zalvovan.core.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public final class AdvertisingIdHandler extends Handler {
    public interface AdvertisingIdCallback {
        void onReceived(String advertisingId, boolean isLimitAdTrackingEnabled);
    }

    /**
     * Accessor (Getter) for Callback Interface property
     *
     * @return Callback Interface property
     */
    public final AdvertisingIdCallback getAdvertisingIdCallback() {
        return this.advertisingIdCallback;
    }
    /**
     * Mutator (Setter) for Callback Interface property
     *
     * @param advertisingIdCallback Callback Interface property
     */
    public final void setAdvertisingIdCallback(AdvertisingIdCallback advertisingIdCallback) {
        this.advertisingIdCallback = advertisingIdCallback;
    }

    public final Context getContext() {
        return context;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * Any message starts a lookup, and its what and payload are ignored. The Play services call
     * blocks this handler's thread until it returns.
     */
    @Override
    public void handleMessage(Message msg) {
        AdvertisingIdClient.Info info = null;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        // Each caught failure leaves info null, so the callback is skipped and the caller gets no
        // result and no error.
        if (info != null) {
            String advertisingId = info.getId();
            boolean isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();

            // With no callback set, the fetched values are dropped.
            if(advertisingIdCallback != null) {
                advertisingIdCallback.onReceived(advertisingId, isLimitAdTrackingEnabled);
            }
        }


    }


    private Context context;
    /** Callback Interface property */
    private AdvertisingIdCallback advertisingIdCallback;

    /**
     * The looper chooses the thread on which every lookup and callback runs.
     */
    public AdvertisingIdHandler(Looper looper, Context context, AdvertisingIdCallback callback) {
        super(looper);
        this.context = context;
        this.advertisingIdCallback = callback;
    }
}
