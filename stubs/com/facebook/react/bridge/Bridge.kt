// Stand-in for React Native's bridge (see com/facebook/react/ReactHost.kt). With no JavaScript
// engine here, events sent to JavaScript are written to android.util.Log under EVENT_TAG.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.util.Log

interface NativeModule {
  fun getName(): String

  fun invalidate()
}

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) :
  NativeModule {
  val reactApplicationContext: ReactApplicationContext
    get() = reactContext

  override fun invalidate() {}
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  internal val modules = mutableListOf<NativeModule>()
  @Volatile internal var active = false
  @Volatile var currentActivity: Activity? = null

  /** True while the host that made this context runs. */
  fun hasActiveReactInstance(): Boolean = active

  fun <T : NativeModule> getNativeModule(moduleClass: Class<T>): T? =
    modules.firstOrNull { moduleClass.isInstance(it) }?.let { moduleClass.cast(it) }

  fun emitDeviceEvent(eventName: String, data: Any?) {
    Log.i(EVENT_TAG, "$eventName $data")
  }

  companion object {
    const val EVENT_TAG = "ReactNativeJS"
  }
}

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, throwable: Throwable?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

/** The JavaScript side's promise: hands the settled result to its callbacks. */
class PromiseImpl(
  private val onResolve: (Any?) -> Unit,
  private val onReject: (code: String, message: String?) -> Unit,
) : Promise {
  override fun resolve(value: Any?) = onResolve(value)

  override fun reject(code: String, throwable: Throwable?) = onReject(code, throwable?.message)

  override fun reject(code: String, message: String?) = onReject(code, message)

  /**
   * This stub drops the throwable and passes on only the code and message, unlike React Native's
   * PromiseImpl, which also sends the throwable's stack trace to JavaScript.
   */
  override fun reject(code: String, message: String?, throwable: Throwable?) =
    onReject(code, message)
}

object UiThreadUtil {
  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}
