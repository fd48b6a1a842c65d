package online.alrezo.mobile

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.SoundPool
import online.alrezo.mobile.nativemodule.NexSounds
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowSoundPool

/** Robolectric's SoundPool, which also keeps the streams stopped. */
@Implements(SoundPool::class)
class StoppingSoundPool : ShadowSoundPool() {
  val stopped = mutableListOf<Int>()

  @Implementation
  fun stop(streamID: Int) {
    stopped += streamID
  }
}

@RunWith(RobolectricTestRunner::class)
class AudioTest {
  private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

  private fun routeIds(json: Any?) =
    JSONObject(json as String).getJSONArray("routes").let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } }

  @Test
  fun callAudioRoutesToTheBestDeviceAndFollowsChanges() {
    val audio = App.application.getSystemService(AudioManager::class.java)
    val bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
    shadowOf(audio).setAvailableCommunicationDevices(
      listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), bluetooth),
    )
    val nex = App.nexNative()
    nex.startCallAudio(false)
    App.idle()
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertEquals(bluetooth, audio.communicationDevice)
    val emitted = App.events("NexNative.audioRoutes").last()
    assertEquals("bluetooth:${bluetooth.id}", JSONObject(emitted).getString("active"))
    assertEquals(listOf("earpiece", "speaker", "bluetooth:${bluetooth.id}"), routeIds(App.call(nex::getAudioRoutes).value))

    assertEquals(true, App.call { nex.setAudioRoute("speaker", it) }.value)
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
    assertEquals(false, App.call { nex.setAudioRoute("usb:9", it) }.value)

    val wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
    shadowOf(audio).addAvailableCommunicationDevice(wired, true)
    App.idle()
    assertEquals(wired, audio.communicationDevice)
    shadowOf(audio).removeAvailableCommunicationDevice(wired, true)
    App.idle()
    assertEquals(bluetooth, audio.communicationDevice)

    nex.stopCallAudio()
    App.idle()
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  @Test
  @Config(shadows = [StoppingSoundPool::class])
  fun uiSoundsPlayTheirRawResource() {
    // A fresh pool, as in a new process, so it is made with this test's shadow.
    val field = NexSounds::class.java.getDeclaredField("pool").apply { isAccessible = true }
    field.set(null, null)
    val nex = App.nexNative()
    val pool = Shadow.extract<StoppingSoundPool>(field.get(null))
    nex.playSound("join")
    nex.playSound("hw_egg")
    nex.playSound("nope")
    assertTrue(pool.wasResourcePlayed(R.raw.nex_join))
    assertTrue(pool.wasResourcePlayed(R.raw.hw_egg))
    assertFalse(pool.wasResourcePlayed(R.raw.nex_ringback))
    nex.startSoundLoop("ringback")
    assertEquals(-1, pool.getResourcePlaybacks(R.raw.nex_ringback).single().loop)
    nex.stopSoundLoop()
    assertEquals(1, pool.stopped.size)
    nex.stopSoundLoop()
    assertEquals(1, pool.stopped.size)
  }
}
