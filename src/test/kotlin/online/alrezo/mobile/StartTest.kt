/*
 * Checks how the app starts and the NexNative module's plain services. These cover the launch
 * activity sharing WebRTC's audio device module and dispatching a launch action, the package
 * handing out the module, preferences and encrypted storage. They also cover settings intents,
 * microphone mute and the clipboard. Results are read through App helpers, emitted events through
 * App.events, and started activities through Robolectric's shadow of the application.
 */
package online.alrezo.mobile

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import com.oney.WebRTCModule.WebRTCModuleOptions
import java.security.Security
import keystore.DeviceKeyStoreProvider
import online.alrezo.mobile.nativemodule.NexAudio
import online.alrezo.mobile.nativemodule.NexNativeModule
import online.alrezo.mobile.nativemodule.NexNativePackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.audio.JavaAudioDeviceModule

@RunWith(RobolectricTestRunner::class)
class StartTest {
  /**
   * Intent extra key under which a launch action's JSON travels.
   */
  private val action = "online.alrezo.mobile.LAUNCH_ACTION"

  @Test
  fun startSharesTheAudioModuleAndDispatchesTheLaunchActionOnce() {
    val intent = Intent().putExtra(action, """{"type":"open","data":{"userId":"u1"}}""")
    val activity = App.start(intent).get()
    // NexAudio and the WebRTC module must hold the very same device module instance, not two equal
    // ones.
    assertSame(WebRTCModuleOptions.getInstance().audioDeviceModule, NexAudio.adm)
    assertSame(activity, App.context().currentActivity)
    assertEquals(listOf("""{"type":"open","data":{"userId":"u1"}}"""), App.events("NexNative.action"))
    // The extra is removed after dispatch, so handling the same intent again emits nothing. A
    // malformed JSON payload emits nothing either, which leaves exactly one event.
    assertFalse(activity.intent.hasExtra(action))
    NexNativeModule.handleLaunchIntent(activity.intent)
    NexNativeModule.handleLaunchIntent(Intent().putExtra(action, "{broken"))
    assertEquals(1, App.events("NexNative.action").size)
  }

  @Test
  fun packageGivesNexNativeByItsNameOnly() {
    val nexPackage = NexNativePackage()
    // Only the name NexNative yields a module; any other name gives null.
    assertTrue(nexPackage.getModule("NexNative", App.context()) is NexNativeModule)
    assertNull(nexPackage.getModule("Other", App.context()))
    // The module is listed as a TurboModule.
    assertTrue(nexPackage.getReactModuleInfoProvider().getReactModuleInfos().getValue("NexNative").isTurboModule)
  }

  @Test
  fun preferences() {
    val nex = App.nexNative()
    App.call { nex.prefSet("theme", "dark", it) }
    assertEquals("dark", App.call { nex.prefGet("theme", it) }.value)
    App.call { nex.prefDelete("theme", it) }
    assertNull(App.call { nex.prefGet("theme", it) }.value)
  }

  @Test
  fun secureStorageKeepsOnlyCiphertext() {
    // Registers the keystore provider with java.security before the module is created.
    Security.addProvider(DeviceKeyStoreProvider())
    val nex = App.nexNative()
    assertEquals(null, App.call { nex.secureSet("session", "s3cret", it) }.code)
    assertEquals("s3cret", App.call { nex.secureGet("session", it) }.value)
    // The stored value is Base64. Decoded, it must not contain the plain text, while secureGet
    // still returns it.
    val stored = App.application.getSharedPreferences("nex_secure", 0).getString("session", null)!!
    assertFalse(String(android.util.Base64.decode(stored, 0)).contains("s3cret"))
    App.call { nex.secureDelete("session", it) }
    assertNull(App.call { nex.secureGet("session", it) }.value)
  }

  @Test
  fun notificationSettingsAndFullScreenIntent() {
    val nex = App.nexNative()
    nex.openNotificationSettings()
    val started = shadowOf(App.application).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
    // The settings screen is opened for this app's own package.
    assertEquals("online.alrezo.mobile", started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    val manager = App.application.getSystemService(NotificationManager::class.java)
    // Compared with the system's own answer, so the test holds whichever way the platform decides.
    assertEquals(manager.canUseFullScreenIntent(), App.call(nex::canUseFullScreenIntent).value)
  }

  @Test
  fun micMuteReachesTheSharedAudioModule() {
    val nex = App.nexNative()
    // Reads WebRTC's private microphoneMute flag by reflection on the shared module's audio input.
    val input = (NexAudio.adm as JavaAudioDeviceModule).audioInput
    val muted = input.javaClass.getDeclaredField("microphoneMute").apply { isAccessible = true }
    nex.setMicMuted(true)
    assertTrue(muted.getBoolean(input))
    nex.setMicMuted(false)
    assertFalse(muted.getBoolean(input))
  }

  @Test
  fun copyTextPutsItOnTheClipboard() {
    App.nexNative().copyText("hello")
    val clipboard = App.application.getSystemService(ClipboardManager::class.java)
    assertEquals("hello", clipboard.primaryClip!!.getItemAt(0).text)
  }
}
