package online.alrezo.mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start here: Robolectric hosts it, and NexNative is called as JavaScript would. */
@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test
  fun start() {
    App.start()
    val nex = App.nexNative()
    println("getAppInfo: " + App.call(nex::getAppInfo).value)
    println("getSystemSettings: " + App.call(nex::getSystemSettings).value)
  }
}
