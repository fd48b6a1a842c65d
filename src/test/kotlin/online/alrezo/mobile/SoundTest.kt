/*
 * Tests voice recording, the soundboard, and audio file inspection and trimming under Robolectric
 * shadows. PcmAudioTrack lets AudioTrack accept 16-bit sample writes, and the @Before decoder
 * passes raw PCM through unchanged. As a result, the samples feed() registers with the shadow
 * extractor are exactly what the code under test decodes. remote() serves a sound from the local
 * Server and registers its samples for that URL's cache file, so a download followed by decoding
 * reads known values. Private fields of NexVoiceRecorder and NexSoundboard are read by reflection
 * to check state the module does not report.
 */
package online.alrezo.mobile

import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Duration
import online.alrezo.mobile.nativemodule.NexAudioTap
import online.alrezo.mobile.nativemodule.NexSoundboard
import online.alrezo.mobile.nativemodule.NexVoiceRecorder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Robolectric's AudioTrack, which also takes 16-bit samples, as the device does. */
@Implements(AudioTrack::class)
class PcmAudioTrack : ShadowAudioTrack() {
  /**
   * Reports every sample as written without storing any, so ShortArray writes return at once.
   */
  @Implementation
  @Suppress("FunctionName")
  protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int = size
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PcmAudioTrack::class])
class SoundTest {
  /**
   * JUnit makes a new instance per test, so each test gets its own server and port, closed in
   * stop().
   */
  private val server = Server()
  private val nex = App.nexNative()

  @Before
  fun decoder() {
    // The device's decoder for raw PCM hands its input through.
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
  }

  @After
  fun stop() = server.close()

  /** A 44.1 kHz 16-bit mono clip of [frames] samples of [value], as the device's extractor reads [uri]. */
  private fun feed(uri: Uri, frames: Int, value: Short = 16384) {
    // Two bytes per 16-bit sample, in native order because the pass-through decoder hands these
    // bytes on unchanged.
    val pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.nativeOrder())
    repeat(frames) { pcm.putShort(value) }
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44_100, 1)
    // Keyed by the data source of uri, so only an extractor opened on that same uri gets this
    // track.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(App.application, uri, null), format, pcm.array())
  }

  /** A remote sound: served as [size] bytes, decoded from its cache file as [frames] samples. */
  private fun remote(path: String, frames: Int, size: Int = 1000): String {
    val url = server.url + path
    server.serve(path, ByteArray(size))
    // The cache name is the lower-case hex SHA-1 of the full URL, under nex-sounds. If it differs
    // from the soundboard's file name, the decode finds no registered track.
    val name = MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
    feed(Uri.fromFile(File(App.application.cacheDir, "nex-sounds/$name")), frames)
    return url
  }

  /** Starts recording; the device's encoder writes the recorder's output file. */
  private fun record(): File {
    App.call(nex::startVoiceRecording)
    val output = NexVoiceRecorder::class.java.getDeclaredField("file").apply { isAccessible = true }
    // Fills the recorder's file with bytes 1, 2 and 3, which Base64 encodes as AQID, the value
    // stopVoiceRecording must hand back.
    return (output.get(NexVoiceRecorder) as File).apply { writeBytes(byteArrayOf(1, 2, 3)) }
  }

  @Test
  fun voiceMessageIsRecordedAndHandedOver() {
    // Before any recording, the level reads 0.0 and stopping rejects with E_NOT_RECORDING.
    assertEquals(0.0, App.call(nex::getVoiceRecordingLevel).value)
    assertEquals("E_NOT_RECORDING", App.call(nex::stopVoiceRecording).code)
    val file = record()
    val voice = JSONObject(App.call(nex::stopVoiceRecording).value as String)
    assertEquals("AQID", voice.getString("base64"))
    assertEquals("audio/mp4", voice.getString("mime"))
    assertTrue(voice.has("durationMs"))
    // Handing the recording over deletes its file, and cancelling deletes it as well.
    assertFalse(file.exists())
    val cancelled = record()
    nex.cancelVoiceRecording()
    assertFalse(cancelled.exists())
  }

  @Test
  fun soundboardPlaysAloneOrThroughTheCallMix() {
    val url = remote("/boom", 22_050)
    // 22,050 frames at 44,100 Hz are half a second, so prepare resolves with 500.0 milliseconds.
    assertEquals(500.0, App.call { nex.soundboardPrepare(url, "", it) }.value)
    // Runs the main-looper work due within one simulated second before previewing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(null, App.call { nex.soundboardPreview(url, "", 1.0, it) }.code)
    val standalone = NexSoundboard::class.java.getDeclaredField("standalone").apply { isAccessible = true }
    // With no call playout seen yet, the preview plays on its own AudioTrack.
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, (standalone.get(NexSoundboard) as AudioTrack).playState)

    val track = AudioTrack.Builder()
      .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48_000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
      .build()
    // Eight bytes hold four 16-bit mono samples for one playout write.
    val playout = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder())
    // A write through the tap marks call playout as active, which routes the next preview into the
    // mix.
    NexAudioTap.write(track, playout, 8, AudioTrack.WRITE_BLOCKING)
    App.call { nex.soundboardPreview(url, "", 1.0, it) }
    // Once playout is active, the standalone track is gone and status reports the monitor as busy.
    assertEquals(null, standalone.get(NexSoundboard))
    assertEquals("""{"playoutActive":true,"monitorBusy":true}""", App.call(nex::soundboardStatus).value)
    playout.clear()
    // The first sample is 30,000 and the second is silent, before the clip is mixed in on the next
    // write.
    playout.putShort(0, 30_000).putShort(2, 0)
    NexAudioTap.write(track, playout, 8, AudioTrack.WRITE_BLOCKING)
    // 30,000 plus the clip's level of 16,384 would exceed 16 bits, so the sum is clamped to
    // 32,767. The silent sample takes only the clip, which comes out as 16,383.
    assertEquals(32_767, playout.getShort(0).toInt())
    assertEquals(16_383, playout.getShort(2).toInt())
    nex.soundboardStop()
    // Stopping frees the monitor, but playout stays active.
    assertEquals("""{"playoutActive":true,"monitorBusy":false}""", App.call(nex::soundboardStatus).value)

    // Forgetting deletes the cached file, so preparing again must download it a second time,
    // giving two server hits.
    nex.soundboardForget(url)
    assertEquals(0, File(App.application.cacheDir, "nex-sounds").list()!!.size)
    App.call { nex.soundboardPrepare(url, "", it) }
    assertEquals(2, server.hits.get())
  }

  @Test
  fun soundboardDownloadErrors() {
    // A 404 rejects with missing. A body one byte over 2 MiB is refused with load_failed, even
    // though its samples are registered.
    server.serve("/gone", status = 404)
    assertEquals("missing", App.call { nex.soundboardPrepare(server.url + "/gone", "", it) }.code)
    val huge = remote("/huge", 10, size = 2 * 1024 * 1024 + 1)
    assertEquals("load_failed", App.call { nex.soundboardPrepare(huge, "", it) }.code)
  }

  @Test
  fun audioFileInfoAndTrim() {
    // The file's ten bytes are never decoded; the extractor answers for its uri with one second of
    // samples from feed().
    val file = File(App.application.cacheDir, "clip.raw").apply { writeBytes(ByteArray(10)) }
    val uri = Uri.fromFile(file)
    feed(uri, 44_100)
    val info = JSONObject(App.call { nex.audioFileInfo(uri.toString(), 20.0, it) }.value as String)
    assertEquals(1000, info.getInt("durationMs"))
    assertEquals(44_100, info.getInt("sampleRate"))
    assertEquals(1, info.getInt("channels"))
    assertEquals(20, info.getJSONArray("peaks").length())
    // Each sample is 16,384 of a 32,768 full scale, so every peak is about 0.5, and 20 peaks come
    // back as asked.
    assertEquals(0.5, info.getJSONArray("peaks").getDouble(0), 0.001)

    // The result is 22,050 frames, 500 ms at 44.1 kHz, from a start of 250 ms, so the third
    // argument acts as a length here.
    val trim = JSONObject(App.call { nex.audioFileTrim(uri.toString(), 250.0, 500.0, it) }.value as String)
    val wav = ByteBuffer.wrap(File(Uri.parse(trim.getString("uri")).path!!).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    // Standard WAV header offsets: channels at 22, sample rate at 24, bits per sample at 34 and
    // data size at 40, with 44 header bytes before the data.
    assertEquals("RIFF", String(wav.array(), 0, 4))
    assertEquals(1, wav.getShort(22).toInt())
    assertEquals(44_100, wav.getInt(24))
    assertEquals(16, wav.getShort(34).toInt())
    assertEquals(22_050 * 2, wav.getInt(40))
    assertEquals(44 + 22_050 * 2, wav.capacity())
    // A start of 5000 ms lies past the one-second clip and rejects with decode_failed.
    assertEquals("decode_failed", App.call { nex.audioFileTrim(uri.toString(), 5000.0, 500.0, it) }.code)
  }
}
