package online.alrezo.mobile.nativemodule

import org.webrtc.audio.AudioDeviceModule

/**
 * Holds the WebRTC audio device module created at application start, so
 * other native modules can share the same instance.
 */
object NexAudio {
    /**
     * Volatile so the instance set in Application.onCreate is visible on other threads. It is null
     * until then.
     */
    @Volatile
    var adm: AudioDeviceModule? = null
}
