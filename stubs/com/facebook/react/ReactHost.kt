// Stand-in for React Native's host (com.facebook.react:react-android is not served here, and its
// runtime needs Android-only native libraries and the JavaScript bundle). It creates the native
// modules of its packages as the real host does; there is no JavaScript engine behind them.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.oney.WebRTCModule.WebRTCModulePackage

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage

abstract class BaseReactPackage : ReactPackage {
  abstract fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?

  abstract fun getReactModuleInfoProvider(): ReactModuleInfoProvider
}

/** Autolinked packages: here react-native-webrtc's. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(WebRTCModulePackage())
}

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set

  /** Creates the context and every module its packages list; a running host stays as it is. */
  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    for (pkg in packages.filterIsInstance<BaseReactPackage>()) {
      for (name in pkg.getReactModuleInfoProvider().getReactModuleInfos().keys) {
        pkg.getModule(name, reactContext)?.let { reactContext.modules.add(it) }
      }
    }
    reactContext.active = true
    currentReactContext = reactContext
  }

  /** Ends the React instance: its modules are invalidated. */
  fun destroy() {
    val reactContext = currentReactContext ?: return
    currentReactContext = null
    reactContext.active = false
    reactContext.modules.forEach { it.invalidate() }
  }
}

object ReactNativeApplicationEntryPoint {
  /** The real one loads React Native's native libraries; there are none to load here. */
  @JvmStatic
  fun loadReactNative(context: Context) {}
}

open class ReactActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val host = (application as ReactApplication).reactHost
    host.start()
    host.currentReactContext?.currentActivity = this
  }

  override fun onDestroy() {
    val reactContext = (application as ReactApplication).reactHost.currentReactContext
    if (reactContext?.currentActivity === this) reactContext.currentActivity = null
    super.onDestroy()
  }
}
