package online.alrezo.mobile

import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import online.alrezo.mobile.nativemodule.NexNativeModule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** What a promise settled with: the value, or the reject code and message. */
data class Settled(val value: Any?, val code: String? = null, val message: String? = null)

/** The app as Robolectric starts it from the manifest, and NexNative as its React host made it. */
object App {
  val application get() = RuntimeEnvironment.getApplication() as MainApplication

  fun start(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

  fun nexNative(): NexNativeModule = context().getNativeModule(NexNativeModule::class.java)!!

  /** The React context, the app started first if it isn't yet. */
  fun context(): ReactApplicationContext {
    if (application.reactHost.currentReactContext == null) start()
    return application.reactHost.currentReactContext!!
  }

  /** Calls a promise method as JavaScript would; the answer is there once it settles. */
  fun send(method: (Promise) -> Unit): () -> Settled? {
    val settled = AtomicReference<Settled>()
    method(PromiseImpl({ settled.set(Settled(it)) }, { code, message -> settled.set(Settled(null, code, message)) }))
    return settled::get
  }

  /** Calls a promise method as JavaScript would, running the main looper until it settles. */
  fun call(method: (Promise) -> Unit): Settled {
    val answer = send(method)
    idleUntil { answer() != null }
    return answer()!!
  }

  /** Runs the main looper until [done], for work that ends on other threads. */
  fun idleUntil(done: () -> Boolean) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
    while (!done()) {
      idle()
      check(System.nanoTime() < deadline) { "timed out" }
      Thread.sleep(1)
    }
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Payloads of the events emitted to JavaScript under [name]. */
  fun events(name: String): List<String> =
    ShadowLog.getLogsForTag(ReactApplicationContext.EVENT_TAG)
      .map { it.msg }
      .filter { it.startsWith("$name ") }
      .map { it.removePrefix("$name ") }
}
