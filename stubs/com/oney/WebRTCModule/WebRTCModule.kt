// Stand-in for react-native-webrtc's Android module, which needs React Native. The org.webrtc
// classes are the real ones; the tracks that calls would create are handed to it instead.
package com.oney.WebRTCModule

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule

class WebRTCModuleOptions {
  var enableMediaProjectionService = false
  var audioDeviceModule: AudioDeviceModule? = null

  companion object {
    private val instance = WebRTCModuleOptions()

    @JvmStatic
    fun getInstance(): WebRTCModuleOptions = instance
  }
}

class WebRTCModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private val tracks = ConcurrentHashMap<String, MediaStreamTrack>()

  override fun getName(): String = "WebRTCModule"

  /** Local tracks and those of every peer connection share one table here. */
  fun getTrack(pcId: Int, trackId: String): MediaStreamTrack? = tracks[trackId]

  fun addTrack(track: MediaStreamTrack) {
    tracks[track.id()] = track
  }
}

class WebRTCModulePackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == "WebRTCModule") WebRTCModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf("WebRTCModule" to ReactModuleInfo("WebRTCModule", "WebRTCModule", false, false, false, false))
  }
}

/**
 * A video track kept in Kotlin: the real one's sinks live in native code. Each frame given to it
 * goes to its sinks.
 */
class LocalVideoTrack(private val trackId: String) : VideoTrack(1L) {
  private val sinks = CopyOnWriteArrayList<VideoSink>()

  override fun id(): String = trackId

  override fun addSink(sink: VideoSink) {
    sinks.add(sink)
  }

  override fun removeSink(sink: VideoSink) {
    sinks.remove(sink)
  }

  fun deliver(frame: VideoFrame) = sinks.forEach { it.onFrame(frame) }
}
