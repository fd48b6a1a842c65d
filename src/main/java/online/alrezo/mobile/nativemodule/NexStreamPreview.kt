package online.alrezo.mobile.nativemodule

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Base64
import com.facebook.react.bridge.ReactApplicationContext
import com.oney.WebRTCModule.WebRTCModule
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * Captura um quadro de uma transmissão para as prévias. Adiciona um sink ao VideoTrack obtido
 * pelo módulo nativo da react-native-webrtc, toma o primeiro VideoFrame que chegar, o converte
 * em JPEG data-URI e se desregistra.
 */
object NexStreamPreview {
  /**
   * One shared worker thread encodes frames, so encodes run one at a time and never on the thread
   * that delivers frames.
   */
  private val encoder = Executors.newSingleThreadExecutor()
  private val timer = Executors.newSingleThreadScheduledExecutor()

  /**
   * Captura assíncrona do quadro atual. Chama [onDone] com a data-URI JPEG ou com o erro.
   * Se nenhum quadro chegar em 2,5s, falha.
   */
  fun capture(
    ctx: ReactApplicationContext,
    trackId: String,
    maxWidth: Int,
    quality: Int,
    onDone: (String?, Exception?) -> Unit,
  ) {
    val module = try {
      ctx.getNativeModule(WebRTCModule::class.java)
    } catch (_: Exception) {
      null
    }
    val track = module?.getTrack(-1, trackId) as? VideoTrack
    if (track == null) {
      onDone(null, IllegalStateException("Transmissão não encontrada"))
      return
    }

    // The first frame and the timeout race on this flag. Only the side that flips it calls onDone,
    // so onDone runs exactly once per capture.
    val done = AtomicBoolean(false)
    // O sink se retira da trilha depois de processar o primeiro quadro.
    lateinit var sink: VideoSink
    sink = VideoSink { frame ->
      if (!done.compareAndSet(false, true)) return@VideoSink
      // The frame is still used on the encoder thread after this callback returns. Retaining it
      // keeps it alive until the release in finally.
      frame.retain()
      encoder.execute {
        try {
          onDone(encode(frame, maxWidth, quality), null)
        } catch (e: Exception) {
          onDone(null, e)
        } finally {
          frame.release()
          runCatching { track.removeSink(sink) }
        }
      }
    }
    track.addSink(sink)

    timer.schedule({
      if (done.compareAndSet(false, true)) {
        // The timeout detaches the sink itself, since no frame will reach the encoder to do it.
        runCatching { track.removeSink(sink) }
        onDone(null, IllegalStateException("Nenhum quadro da transmissão"))
      }
    }, 2500, TimeUnit.MILLISECONDS)
  }

  // Converte o quadro em data-URI JPEG (encolhida a maxWidth, rotacionada conforme
  // frame.rotation). Os planos I420 são copiados para um vetor NV21 de w*h*3/2 bytes.
  private fun encode(frame: VideoFrame, maxWidth: Int, quality: Int): String {
    val i420 = frame.buffer.toI420() ?: error("Quadro inválido")
    try {
      val w = i420.width
      val h = i420.height
      val nv21 = ByteArray(w * h * 3 / 2)
      val dy = i420.dataY
      for (row in 0 until h) {
        // Rows are copied one at a time to drop stride padding. With width 640 and strideY 704, 64
        // bytes are skipped per row.
        dy.position(row * i420.strideY)
        dy.get(nv21, row * w, w)
      }
      val du = i420.dataU
      val dv = i420.dataV
      val cw = (w + 1) / 2
      val ch = (h + 1) / 2
      var o = w * h
      for (row in 0 until ch) {
        for (col in 0 until cw) {
          // This keeps odd sizes inside the array. At 3x3 the array is 13 bytes and luma fills 9,
          // while cw=ch=2 asks for 8 chroma bytes.
          if (o + 1 >= nv21.size) break
          nv21[o++] = dv.get(row * i420.strideV + col) // V (NV21: VU intercalado, V primeiro)
          nv21[o++] = du.get(row * i420.strideU + col) // U
        }
      }
      val jpeg = ByteArrayOutputStream()
      // This JPEG is only an intermediate step at a fixed quality of 90. The requested quality is
      // used in the final compress.
      YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(Rect(0, 0, w, h), 90, jpeg)
      val full = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())
        ?: error("Falha ao decodificar o quadro")
      // Scaling happens before rotation, so maxWidth limits the unrotated width. For example, a
      // width of 1280 with maxWidth 320 gives a scale of 0.25.
      val scale = if (full.width > maxWidth) maxWidth.toFloat() / full.width else 1f
      val matrix = Matrix().apply {
        postScale(scale, scale)
        if (frame.rotation != 0) postRotate(frame.rotation.toFloat())
      }
      val rotated = Bitmap.createBitmap(full, 0, 0, full.width, full.height, matrix, true)
      val out = ByteArrayOutputStream()
      rotated.compress(Bitmap.CompressFormat.JPEG, quality, out)
      // createBitmap can return the source bitmap itself, so the result is recycled only when it
      // is a separate object.
      if (rotated !== full) rotated.recycle()
      full.recycle()
      return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    } finally {
      i420.release()
    }
  }
}
