/*
 * Covers settings and strings that follow the device. Font scale, dark mode and reduced motion
 * must be reported and emitted on change, and translated strings are picked by the app language.
 * Window orientation and immersive mode are checked on a started activity.
 */
package online.alrezo.mobile

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.provider.Settings
import android.view.WindowInsets
import java.util.Locale
import online.alrezo.mobile.nativemodule.NexStrings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SystemTest {
  @Test
  fun systemSettingsFollowTheDeviceAndEmitChanges() {
    val nex = App.nexNative()
    RuntimeEnvironment.setFontScale(1.5f)
    RuntimeEnvironment.setQualifiers("+night")
    // The forced configuration change is what makes the module read and emit the new font scale
    // and night mode.
    App.application.onConfigurationChanged(App.application.resources.configuration)
    val settings = JSONObject(App.call(nex::getSystemSettings).value as String)
    assertEquals(1.5, settings.getDouble("fontScale"), 0.001)
    assertEquals(true, settings.getBoolean("darkMode"))
    assertEquals(settings.toString(), App.events("NexNative.systemSettings").single())
    // An equal copy of the configuration emits nothing more, so the event count stays at one.
    App.application.onConfigurationChanged(Configuration(App.application.resources.configuration))
    assertEquals(1, App.events("NexNative.systemSettings").size)
    // An animator duration scale of 0 turns reduceMotion on once App.idle() has run the pending
    // work.
    Settings.Global.putFloat(App.application.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    App.idle()
    assertEquals(true, JSONObject(App.events("NexNative.systemSettings").last()).getBoolean("reduceMotion"))
  }

  @Test
  fun stringsFollowTheAppLanguage() {
    val nex = App.nexNative()
    val app = App.application
    nex.setAppLanguage("es-MX")
    assertEquals("Llamada grupal — Team", NexStrings.get(app, "group_call", "Team"))
    nex.setAppLanguage("en")
    assertEquals("Team mentioned you", NexStrings.get(app, "mentioned_you", "Team"))
    // A language without its own strings, here French, falls back to Portuguese.
    nex.setAppLanguage("fr")
    assertEquals("Chamada do NEX", NexStrings.get(app, "nex_call"))
    // The value system follows the JVM default locale, and an unsupported default such as Japan
    // gives English.
    nex.setAppLanguage("system")
    val device = Locale.getDefault()
    try {
      Locale.setDefault(Locale.JAPAN)
      assertEquals("NEX call", NexStrings.get(app, "nex_call"))
    } finally {
      // Restores the default locale so later tests don't run under Japan.
      Locale.setDefault(device)
    }
    // An unknown key comes back as the key itself, with its argument ignored.
    assertEquals("no_such_key", NexStrings.get(app, "no_such_key", "x"))
  }

  @Test
  fun windowOrientationAndImmersiveMode() {
    val activity = App.start().get()
    val nex = App.nexNative()
    nex.setScreenOrientation("landscape")
    App.idle()
    // landscape maps to the sensor-driven landscape mode, and auto clears the request.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    nex.setScreenOrientation("auto")
    App.idle()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    val controller = activity.window.insetsController!!
    val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
    nex.setImmersive(true)
    App.idle()
    // Immersive mode requests both status and navigation bars hidden; turning it off requests both
    // visible.
    assertEquals(0, controller.requestedVisibleTypes and bars)
    nex.setImmersive(false)
    App.idle()
    assertEquals(bars, controller.requestedVisibleTypes and bars)
  }
}
