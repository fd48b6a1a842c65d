/*
 * Turns call-notification button broadcasts into actions for NexNativeModule. Hangup sends a
 * hangup action. Decline first dismisses the incoming-call notification, then forwards the extra's
 * JSON if there is one. Any other action is ignored.
 */
package online.alrezo.mobile.nativemodule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/** Actions des notifications d'appel (raccrocher, refuser). */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_HANGUP -> NexNativeModule.dispatchAction(
                JSONObject().put("type", "hangup")
            )
            ACTION_DECLINE -> {
                NexNotifications.dismissIncomingCall(context)
                // The extra must hold a JSON object string. When the extra is absent, only the
                // notification is dismissed.
                intent.getStringExtra("online.alrezo.mobile.LAUNCH_ACTION")
                    ?.let { NexNativeModule.dispatchAction(JSONObject(it)) }
            }
        }
    }

    companion object {
        const val ACTION_HANGUP = "online.alrezo.mobile.HANGUP"
        const val ACTION_DECLINE = "online.alrezo.mobile.DECLINE_CALL"
    }
}
