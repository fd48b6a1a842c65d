/*
 * Receives FCM pushes and turns their data map into the JSON shapes that NexNotifications takes. A
 * new registration token is stored in nex_prefs under PREF_TOKEN and then passed to
 * NexNativeModule.emitPushToken. Incoming messages branch on the "type" key: "call" shows an
 * incoming-call notification, "call_cancel" dismisses it, and "message" shows a message
 * notification with its title and body localized on the device. Any other type, or a missing one,
 * is ignored.
 */
package online.alrezo.mobile.nativemodule

import android.content.Context

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

/**
 * Serviço FCM do NEX: mapeia o payload custom (chamada, cancelamento de
 * chamada, mensagem) para o JSON das notificações nativas.
 */
class NexMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // apply() updates the preferences in memory at once and writes them to disk in the
        // background.
        getSharedPreferences("nex_prefs", Context.MODE_PRIVATE)
            .edit().putString(PREF_TOKEN, token).apply()
        NexNativeModule.emitPushToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        when (d["type"]) {
            "call" -> {
                // Any kind other than "group", including a missing one, is treated as a direct
                // call with fromId and callType.
                val isGroup = d["kind"] == "group"
                val data = if (isGroup) JSONObject().put("kind", "group")
                    .put("groupId", d["groupId"] ?: "")
                else JSONObject().put("kind", "dm")
                    .put("fromId", d["userId"] ?: "")
                    .put("callType", d["callType"] ?: "voice")
                val groupName = d["groupName"]
                // Example: a group with groupName "Team" gets the group_call string built with
                // "Team". A group with a blank name, or a dm with a blank caller, gets the generic
                // nex_call string if the "caller" or "groupName" key exists, and otherwise gets
                // "callerName". A dm with a non-blank caller shows that caller as given.
                val callerName =
                    if (isGroup && !groupName.isNullOrBlank())
                        NexStrings.get(this, "group_call", groupName)
                    else {
                        val caller = d["caller"]
                        if (isGroup || caller.isNullOrBlank()) {
                            // Com "caller"/"groupName" presentes mas vazios: mensagem
                            // genérica localizada; sem eles, usa "callerName" se vier.
                            if (d.containsKey("caller") || d.containsKey("groupName"))
                                NexStrings.get(this, "nex_call")
                            else d["callerName"] ?: NexStrings.get(this, "nex_call")
                        } else caller
                    }
                // callType defaults to "voice" both here and inside the dm data, so the two always
                // agree.
                NexNotifications.showIncomingCall(
                    this,
                    JSONObject()
                        .put("callerName", callerName)
                        .put("callType", d["callType"] ?: "voice")
                        .put("data", data),
                )
            }
            "call_cancel" -> NexNotifications.dismissIncomingCall(this)
            "message" -> {
                // A tradução acontece aqui, no aparelho, usando o idioma local;
                // title/body já prontos no payload são usados tal qual.
                val (title, body) = localizedMessage(d)
                NexNotifications.showMessage(
                    this,
                    JSONObject()
                        .put("tag", d["tag"] ?: "nex")
                        .put("title", title)
                        .put("body", body)
                        .put("subtitle", d["subtitle"] ?: "")
                        .put(
                            "data",
                            JSONObject()
                                .put("kind", d["kind"] ?: "")
                                .apply {
                                    // Only ids present in the push are copied, so absent ones stay
                                    // out of the JSON rather than appearing as empty strings.
                                    d["userId"]?.let { put("userId", it) }
                                    d["groupId"]?.let { put("groupId", it) }
                                    d["serverId"]?.let { put("serverId", it) }
                                    d["channelId"]?.let { put("channelId", it) }
                                    d["messageId"]?.let { put("messageId", it) }
                                },
                        ),
                )
            }
        }
    }

    /** (título, corpo) de um push "message". Sem `previewKind`, os
     *  `title`/`body` do payload são usados tal qual. */
    private fun localizedMessage(d: Map<String, String>): Pair<String, String> {
        val kind = d["previewKind"] ?: return (d["title"] ?: "NEX") to (d["body"] ?: "")
        // Unknown preview kinds fall back to the generic new_message text. Blank "text" previews
        // also use it.
        val preview = when (kind) {
            "text" -> d["previewText"].orEmpty().ifBlank { NexStrings.get(this, "new_message") }
            "attachment" -> NexStrings.get(this, "attachment")
            "sticker" -> NexStrings.get(this, "sticker")
            "voice" -> NexStrings.get(this, "voice_message")
            "activity" -> NexStrings.get(this, "new_activity")
            "story" -> NexStrings.get(this, "story")
            else -> NexStrings.get(this, "new_message")
        }
        val who = d["sender"].orEmpty().ifBlank { NexStrings.get(this, "someone") }
        // Example: kind "group", sender "X", previewKind "sticker" gives the group name as the
        // title and "X: " followed by the sticker string as the body.
        return when (d["kind"]) {
            "group" ->
                (d["groupName"].orEmpty().ifBlank { NexStrings.get(this, "group") }) to "$who: $preview"
            "channel" ->
                if (d["mentioned"] == "1") NexStrings.get(this, "mentioned_you", who) to preview
                else "#${d["channelName"].orEmpty()}" to "$who: $preview"
            // Fallback ao genérico se o remetente chegar vazio.
            else -> (d["sender"].orEmpty().ifBlank { NexStrings.get(this, "new_message") }) to preview
        }
    }

    companion object {
        /**
         * This is the shared-preferences key under which onNewToken saves the latest token.
         */
        const val PREF_TOKEN = "push_token"
    }
}
