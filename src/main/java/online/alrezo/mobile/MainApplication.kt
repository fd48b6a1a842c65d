/*
 * Builds the React Native host from the autolinked packages plus NexNativePackage, and at startup
 * prepares shared native state before React Native loads. onCreate creates one WebRTC audio device
 * module and hands the same instance to both react-native-webrtc's options and NexAudio. It then
 * registers the bundled fonts, and calls loadReactNative last, after the module and fonts are in
 * place.
 */
package online.alrezo.mobile

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.oney.WebRTCModule.WebRTCModuleOptions
import online.alrezo.mobile.nativemodule.NexAudio
import online.alrezo.mobile.nativemodule.NexNativePackage
import org.webrtc.audio.JavaAudioDeviceModule

class MainApplication : Application(), ReactApplication {

  /**
   * Lazy, so the host and its package list are built on first access rather than at construction,
   * when applicationContext is available.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
        context = applicationContext,
        packageList =
            PackageList(this).packages.apply {
              // The app's own native package is appended after the autolinked ones.
              add(NexNativePackage())
            },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Inject our own ADM into react-native-webrtc and hand the same
    // instance to NexAudio so it is shared.
    WebRTCModuleOptions.getInstance().enableMediaProjectionService = true
    // The audio module is built with the hardware noise suppressor and the volume logger both
    // turned off.
    val adm = JavaAudioDeviceModule.builder(this)
        .setUseHardwareNoiseSuppressor(false)
        .setEnableVolumeLogger(false)
        .createAudioDeviceModule()
    WebRTCModuleOptions.getInstance().audioDeviceModule = adm
    NexAudio.adm = adm

    // Custom fonts, registered once at startup:
    // ReactFontManager.addCustomFont(context, "<React name>", R.font.<file>),
    // with React name = the fontFamily used in the app's Text.style.
    val fonts = ReactFontManager.getInstance()
    fonts.addCustomFont(this, "Figtree", R.font.figtree)
    fonts.addCustomFont(this, "Poppins", R.font.poppins)
    fonts.addCustomFont(this, "Playfair Display", R.font.playfair)
    fonts.addCustomFont(this, "Space Mono", R.font.spacemono)
    fonts.addCustomFont(this, "Pixelify Sans", R.font.pixelify)
    fonts.addCustomFont(this, "Fredoka", R.font.fredoka)
    fonts.addCustomFont(this, "Grenze Gotisch", R.font.grenze)
    fonts.addCustomFont(this, "Permanent Marker", R.font.marker)
    fonts.addCustomFont(this, "Righteous", R.font.righteous)
    fonts.addCustomFont(this, "Oswald", R.font.oswald)

    // Runs last, after the media projection flag, audio module and fonts are already registered.
    loadReactNative(this)
  }
}
