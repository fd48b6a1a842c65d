/*
 * Switches call audio between the earpiece, the speaker and attached headsets. start() saves the
 * current mode, takes voice-communication focus, enters MODE_IN_COMMUNICATION, listens for device
 * changes on the main looper, and applies the default route; stop() undoes each of these. Routes
 * are JSON objects with id, kind and label. Built-in ids are "earpiece" and "speaker", and
 * attached devices use "kind:deviceId". The active flag, selectedRoute and preferSpeaker are
 * shared by the public calls and the device callback, and every successful route change or device
 * event is reported through onRoutesChanged.
 */
package online.alrezo.mobile.nativemodule

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Audio output control for call audio.
 *
 * On API 31+ the device is picked via AudioManager.setCommunicationDevice.
 * Older versions fall back to isSpeakerphoneOn and startBluetoothSco.
 */
class AudioRouter(
    context: Context,
    private val onRoutesChanged: (JSONObject) -> Unit,
) {

    companion object {
        /**
         * Example: TYPE_WIRED_HEADPHONES gives "wired" and TYPE_BLUETOOTH_A2DP gives "bluetooth".
         * The BLE types are compared only on API 31 and above, and any unmatched type becomes
         * "other".
         */
        fun kindFor(type: Int): String = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth"
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> "usb"
            else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                    type == AudioDeviceInfo.TYPE_BLE_SPEAKER)) "bluetooth" else "other"
        }

        /**
         * Earpiece, speaker and "other" devices are not headsets, so they are never auto-selected
         * when they appear.
         */
        fun isHeadsetType(type: Int): Boolean {
            val kind = kindFor(type)
            return kind == "wired" || kind == "usb" || kind == "bluetooth"
        }

        /**
         * Example: a SCO device with id 7 gives "bluetooth:7", while any built-in speaker gives
         * "speaker", so several built-in devices of one kind share an id.
         */
        fun routeIdFor(device: AudioDeviceInfo): String {
            val kind = kindFor(device.type)
            // built-in routes use the kind alone;
            // attached routes get the device id appended
            return if (kind == "earpiece" || kind == "speaker") kind else "$kind:${device.id}"
        }
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Gates the device callback and makes a repeated start or stop skip the setup or teardown.
     */
    private var active = false
    /**
     * Null whenever the router is stopped or no route has been applied yet; routesJson reports it
     * as JSON null.
     */
    private var selectedRoute: String? = null
    /**
     * Consulted only by defaultRoute, and only when no wired, USB or Bluetooth route exists.
     */
    private var preferSpeaker = true
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Restored in stop, so the mode the app found before the call is put back afterwards.
     */
    private var previousMode = AudioManager.MODE_NORMAL

    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            if (!active) return
            // Auto-select a headset when it appears
            val headset = addedDevices.firstOrNull { isHeadsetType(it.type) }
            if (headset != null) applyRoute(routeIdFor(headset))
            emitRoutes()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            if (!active) return
            val removedIds = removedDevices.map { routeIdFor(it) }.toSet()
            // Falls back to the default route only when the selected route was the one unplugged;
            // other removals just refresh the list.
            if (selectedRoute in removedIds) applyRoute(defaultRoute())
            emitRoutes()
        }
    }

    /** Enter call audio mode: focus + communication mode + routing */
    fun start(speakerByDefault: Boolean) {
        // Updated even when already active, so a second start re-picks the route with the new
        // preference without repeating the setup.
        preferSpeaker = speakerByDefault
        if (!active) {
            active = true
            // Captured only on the first start, so later calls never record MODE_IN_COMMUNICATION
            // as the mode to restore.
            previousMode = audioManager.mode
            requestFocus()
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.registerAudioDeviceCallback(deviceCallback, mainHandler)
        }
        applyRoute(defaultRoute())
        emitRoutes()
    }

    fun stop() {
        if (!active) return
        active = false
        try {
            // Any exception from unregistering is swallowed so that the rest of the teardown still
            // runs.
            audioManager.unregisterAudioDeviceCallback(deviceCallback)
        } catch (_: Exception) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice()
        } else {
            if (audioManager.isBluetoothScoOn) {
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
            }
            audioManager.isSpeakerphoneOn = false
        }
        // The mode is restored before focus is abandoned, and selectedRoute is cleared last.
        audioManager.mode = previousMode
        abandonFocus()
        selectedRoute = null
    }

    fun routesJson(): JSONObject {
        val routes = JSONArray()
        for (route in availableRoutes()) routes.put(route)
        // Example:
        // {"routes":[{"id":"speaker","kind":"speaker","label":"Alto-falante"}],"active":"speaker"}.
        return JSONObject().put("routes", routes).put("active", selectedRoute ?: JSONObject.NULL)
    }

    fun setRoute(routeId: String): Boolean {
        val routes = availableRoutes()
        // Ids not in the current list are rejected with false and leave routing untouched.
        if (routes.none { it.getString("id") == routeId }) return false
        return applyRoute(routeId)
    }

    private fun emitRoutes() {
        onRoutesChanged(routesJson())
    }

    private fun availableRoutes(): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        val seen = linkedSetOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (device in audioManager.getAvailableCommunicationDevices()) {
                val id = routeIdFor(device)
                // seen.add returns false for an id already listed, so only the first device for
                // each id is kept.
                if (seen.add(id)) {
                    result.add(routeJson(id, device.type, device.productName?.toString()))
                }
            }
        } else {
            // Legacy path: the built-in earpiece (if present) and speaker,
            // followed by any attached headsets among the outputs.
            val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            var hasEarpiece = false
            for (d in outputs) {
                if (d.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    hasEarpiece = true
                    break
                }
            }
            // The earpiece is listed only if an output reports one, while the speaker is always
            // listed on this path.
            if (hasEarpiece) {
                result.add(routeJson("earpiece", AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, null))
                seen.add("earpiece")
            }
            result.add(routeJson("speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, null))
            seen.add("speaker")
            // Expose attached headsets as well.
            for (d in outputs) {
                val id = routeIdFor(d)
                if (id == "earpiece" || id == "speaker") continue
                // Ids are marked seen before the headset check, so only wired, USB and Bluetooth
                // outputs are added here.
                if (seen.add(id) && isHeadsetType(d.type)) {
                    result.add(routeJson(id, d.type, d.productName?.toString()))
                }
            }
        }
        return result
    }

    private fun routeJson(id: String, type: Int, productName: String?): JSONObject {
        val kind = kindFor(type)
        // Bluetooth, USB and unknown devices use their product name unless it is null or blank.
        val label = when (kind) {
            "earpiece" -> "Telefone"
            "speaker" -> "Alto-falante"
            "bluetooth" -> productName?.takeIf { it.isNotBlank() } ?: "Bluetooth"
            "wired" -> "Fone com fio"
            // USB DAC/audio adapter: use the product name when there is one.
            "usb" -> productName?.takeIf { it.isNotBlank() } ?: "Fone USB"
            else -> productName?.takeIf { it.isNotBlank() } ?: "Dispositivo de áudio"
        }
        return JSONObject().put("id", id).put("kind", kind).put("label", label)
    }

    private fun defaultRoute(): String {
        val ids = availableRoutes().map { it.getString("id") }
        // Priority: wired or USB, then Bluetooth, then the speaker if preferred, then the earpiece
        // if listed, otherwise the speaker. Example: ids [earpiece, speaker, bluetooth:5] give
        // "bluetooth:5" whatever the preference.
        return ids.firstOrNull { it.startsWith("wired") || it.startsWith("usb") }
            ?: ids.firstOrNull { it.startsWith("bluetooth") }
            ?:
            if (preferSpeaker) "speaker" else if ("earpiece" in ids) "earpiece" else "speaker"
    }

    private fun applyRoute(routeId: String): Boolean {
        val applied = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+, an id with no matching communication device returns false and leaves
            // selectedRoute unchanged.
            val device = audioManager.getAvailableCommunicationDevices()
                .firstOrNull { routeIdFor(it) == routeId } ?: return false
            // The platform's boolean result decides whether the route counts as applied.
            audioManager.setCommunicationDevice(device)
        } else {
            applyLegacyRoute(routeId)
        }
        if (applied) {
            selectedRoute = routeId
            // Posted to the main handler, so listeners hear of the change after this call returns;
            // callers that also emit directly can cause the same state to be reported twice.
            mainHandler.post { emitRoutes() }
        }
        return applied
    }

    /**
     * Always reports success. Speaker stops SCO and turns the speakerphone on, Bluetooth turns the
     * speakerphone off and starts SCO, and every other id stops SCO and turns the speakerphone
     * off.
     */
    private fun applyLegacyRoute(routeId: String): Boolean {
        when {
            routeId == "speaker" -> {
                if (audioManager.isBluetoothScoOn) {
                    audioManager.stopBluetoothSco()
                    audioManager.isBluetoothScoOn = false
                }
                audioManager.isSpeakerphoneOn = true
            }
            routeId.startsWith("bluetooth") -> {
                audioManager.isSpeakerphoneOn = false
                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true
            }
            else -> {
                // earpiece/wired/usb: plain mode-in-communication routing
                if (audioManager.isBluetoothScoOn) {
                    audioManager.stopBluetoothSco()
                    audioManager.isBluetoothScoOn = false
                }
                audioManager.isSpeakerphoneOn = false
            }
        }
        return true
    }

    private fun requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .build()
            // Kept so that abandonFocus can release this exact request.
            focusRequest = request
            audioManager.requestAudioFocus(request)
        } else {
            // Before API O, focus is requested with no listener on the voice call stream.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    private fun abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandons only a stored request, then clears it so that a later stop does not release
            // it again.
            focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            focusRequest = null
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(null)
        }
    }
}
