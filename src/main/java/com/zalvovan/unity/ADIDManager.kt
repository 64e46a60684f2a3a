/*
 * Fetches the Google advertising ID on a background thread and hands it, with a state code, to the
 * listener on the main thread.
 */
package com.zalvovan.unity

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object ADIDManager {
    interface ADIDListener {
        fun onNewAdId(state: Int, adId: String)
    }

    private const val STATE_NOT_DETERMINED = 0
    private const val STATE_NOT_RESTRICTED = 1
    private const val STATE_NOT_DENIED = 2
    private const val STATE_NOT_AUTHORIZED = 3

    @JvmStatic
    fun getAdvertisingId(context: Context, listener: ADIDListener) {
        // A worker thread is used because getAdvertisingIdInfo blocks and must not run on the main
        // thread.
        Thread {
            var state = STATE_NOT_DETERMINED
            var id = ""

            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                adInfo.id?.let { if (it.isNotEmpty()) id = it }
                // Limited ad tracking yields state 3 and otherwise state 2, while a null or empty
                // ID leaves id empty.
                state = if (adInfo.isLimitAdTrackingEnabled) STATE_NOT_AUTHORIZED else STATE_NOT_DENIED
            } catch (e: Exception) {
                // Any exception gives state 1 with an empty ID.
                state = STATE_NOT_RESTRICTED
            }

            // The listener is always notified on the main thread
            Handler(Looper.getMainLooper()).post {
                listener.onNewAdId(state, id)
            }
        }.start()
    }
}
