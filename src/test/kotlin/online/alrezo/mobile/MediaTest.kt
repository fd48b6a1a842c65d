package online.alrezo.mobile

import android.app.DownloadManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.YuvImage
import android.net.Uri
import android.util.Base64
import com.oney.WebRTCModule.LocalVideoTrack
import com.oney.WebRTCModule.WebRTCModule
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

/** The device's NV21 JPEG encoder, which Robolectric lacks: to RGB, then its JPEG encoder. */
@Implements(YuvImage::class)
class Nv21Encoder {
  companion object {
    @JvmStatic
    @Implementation
    @Suppress("UNUSED_PARAMETER")
    fun nativeCompressToJpeg(
      yuv: ByteArray, format: Int, width: Int, height: Int, offsets: IntArray, strides: IntArray,
      quality: Int, stream: OutputStream, storage: ByteArray,
    ): Boolean {
      val pixels = IntArray(width * height) { i ->
        val (x, y) = i % width to i / width
        val luma = (yuv[offsets[0] + y * strides[0] + x].toInt() and 255).toFloat()
        val chroma = offsets[1] + y / 2 * strides[1] + x / 2 * 2
        val (v, u) = (yuv[chroma].toInt() and 255) - 128 to (yuv[chroma + 1].toInt() and 255) - 128
        val channel = { f: Float -> f.toInt().coerceIn(0, 255) }
        Color.rgb(channel(luma + 1.402f * v), channel(luma - 0.344f * u - 0.714f * v), channel(luma + 1.772f * u))
      }
      return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
  }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [Nv21Encoder::class])
class MediaTest {
  private val nex = App.nexNative()

  private fun read(uri: Any?) = File(Uri.parse(uri as String).path!!).readBytes()

  @Test
  fun downloadFileEnqueuesTheRequest() {
    val id = App.call {
      nex.downloadFile("https://files.example/a.pdf", """{"Authorization":"Bearer t"}""", "a/b:c.pdf", "", it)
    }.value as String
    val manager = App.application.getSystemService(DownloadManager::class.java)
    val request = shadowOf(shadowOf(manager).getRequest(id.toLong()))
    assertEquals("a_b_c.pdf", request.title)
    assertEquals("application/octet-stream", request.mimeType)
    assertEquals("Bearer t", request.requestHeaders.single { it.first == "Authorization" }.second)
    assertTrue(request.destination.toString().endsWith("/Download/NEX/a_b_c.pdf"))
    assertEquals("E_DOWNLOAD", App.call { nex.downloadFile("ftp://files.example/a", "{}", "a", "", it) }.code)
  }

  @Test
  fun writeCacheFileWritesTheDecodedBytes() {
    val uri = App.call { nex.writeCacheFile("aGVsbG8=", "a/b:c.txt", it) }.value as String
    assertEquals(Uri.fromFile(File(App.application.cacheDir, "nex-media/a_b_c.txt")).toString(), uri)
    assertEquals("hello", String(read(uri)))
    assertEquals("E_CACHE_FILE", App.call { nex.writeCacheFile("=AQID", "x", it) }.code)
  }

  @Test
  fun cacheMediaMaterializesDataUris() {
    val uri = App.call { nex.cacheMedia("data:image/png;base64,AQID", it) }.value as String
    assertArrayEquals(byteArrayOf(1, 2, 3), read(uri))
    assertTrue(uri.endsWith(".png"))
    assertEquals(uri, App.call { nex.cacheMedia("data:image/png;base64,AQID", it) }.value)
    assertEquals("a b", String(read(App.call { nex.cacheMedia("data:,a%20b", it) }.value)))
    assertEquals("https://files.example/p.png", App.call { nex.cacheMedia("https://files.example/p.png", it) }.value)
  }

  @Test
  fun staticFrameIsADownsampledPng() {
    val source = File(App.application.cacheDir, "big.png")
    source.outputStream().use { Bitmap.createBitmap(2100, 1100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val url = Uri.fromFile(source).toString()
    val frame = App.call { nex.staticFrame(url, "", it) }.value
    val bitmap = BitmapFactory.decodeByteArray(read(frame), 0, read(frame).size)
    assertEquals(1050 to 550, bitmap.width to bitmap.height)
    source.delete()
    assertEquals(frame, App.call { nex.staticFrame(url, "", it) }.value)
    val text = Uri.fromFile(File(App.application.cacheDir, "text.png").apply { writeText("not an image") })
    assertEquals("E_STATIC_FRAME", App.call { nex.staticFrame(text.toString(), "", it) }.code)
  }

  @Test
  fun captureVideoFrameEncodesTheNextFrame() {
    val track = LocalVideoTrack("cam")
    App.context().getNativeModule(WebRTCModule::class.java)!!.addTrack(track)
    val answer = App.send { nex.captureVideoFrame("cam", 160.0, 80.0, it) }
    val (w, h) = 320 to 240
    val plane = { size: Int, value: Int -> ByteBuffer.allocateDirect(size).apply { repeat(size) { put(value.toByte()) }; rewind() } }
    val buffer = JavaI420Buffer.wrap(w, h, plane(w * h, 120), w, plane(w * h / 4, 90), w / 2, plane(w * h / 4, 200), w / 2, null)
    track.deliver(VideoFrame(buffer, 0, 0L))
    App.idleUntil { answer() != null }
    val uri = answer()!!.value as String
    assertTrue(uri.startsWith("data:image/jpeg;base64,"))
    val jpeg = Base64.decode(uri.substringAfter(","), Base64.DEFAULT)
    assertEquals(160, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
    assertEquals("E_FRAME", App.call { nex.captureVideoFrame("nope", 160.0, 80.0, it) }.code)
  }
}
