/*
 * Forwards each launch or new intent as an in-app broadcast before the Unity activity handles it.
 * The broadcast copies the intent's action and extras and records which lifecycle method sent it.
 */
package com.zalvovan.unity

import android.content.Intent
import android.os.Bundle
import com.unity3d.player.UnityPlayerActivity

open class NMUnityPlayerActivity : UnityPlayerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The broadcast goes out before super.onCreate runs, so receivers see the launch intent
        // before Unity starts.
        passIntentByBroadcast(intent)
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent?) {
        passIntentByBroadcast(intent)
        super.onNewIntent(intent)
    }

    fun passIntentByBroadcast(intent: Intent?) {
        intent?.let {
            // An intent that has no action or no extras is not forwarded.
            if (it.action != null) {
                val extras = it.extras
                if (extras != null) {
                    val broadcastIntent = Intent()
                    broadcastIntent.putExtras(extras)
                    broadcastIntent.setAction(it.action)
                    // Setting the package limits delivery to receivers in this app.
                    broadcastIntent.setPackage(packageName)

                    // Frame 3 is the lifecycle method that forwarded the intent
                    val stackTrace = Thread.currentThread().getStackTrace()
                    // With fewer than four frames the sender name is "unknown".
                    val caller = if (stackTrace.size >= 4) stackTrace[3].methodName else "unknown"
                    broadcastIntent.putExtra("broadcastSenderName", caller)

                    sendBroadcast(broadcastIntent)
                    return
                }
            }
        }
    }
}
