package online.alrezo.mobile.nativemodule

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

// Quadros de som: baixa, decodifica (PCM mono 48k), toca localmente e
// prepara recortes WAV pra upload.

object NexSoundboard {

  // Downloads e decodificações: no máximo 2 em paralelo.
  private val io: ExecutorService = Executors.newFixedThreadPool(2)

  // Cache em RAM limitado em entradas: o menos usado sai primeiro (LRU,
  // ordem de acesso).
  private const val MAX_CLIPS = 32
  private const val MAX_DOWNLOAD = 2 * 1024 * 1024         // áudio cru de quadro
  private const val MAX_PLAY_SECONDS = 5.2                 // teto de qualquer toque
  private const val MAX_UPLOAD_SOURCE = 25L * 1024 * 1024  // fonte do recorte local
  private const val MAX_OVERLAP = 6                        // vozes simultâneas
  private const val RATE = 48_000

  // PCM mono float 48k decodificado, chaveado pela URL do quadro.
  private val clips =
    object : LinkedHashMap<String, FloatArray>(16, 0.75f, true) {
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, FloatArray>?) = size > MAX_CLIPS
    }

  // Voz do monitor: um clipe com ganho e posição de leitura (em samples de 48k).
  private class Voice(val data: FloatArray, val gain: Float) { var pos = 0.0 }

  class Bus {
    private val lock = Any()
    private val voices = ArrayList<Voice>(MAX_OVERLAP)

    fun add(data: FloatArray, gain: Float) {
      // Zero or negative gain is ignored, so silent voices never take a slot.
      if (gain <= 0f) return

      synchronized(lock) {
        // Teto de vozes, mais antiga sai (martelada não cria coro).
        while (voices.size >= MAX_OVERLAP) voices.removeAt(0)
        voices.add(Voice(data, gain))
      }
    }

    fun clear() = synchronized(lock) { voices.clear() }

    val busy: Boolean
      get() = synchronized(lock) { voices.isNotEmpty() }

    // Mixa as vozes no buffer PCM 16-bit interleavado do stream alvo
    // (rate/channels dele), somando ao que já está lá. Reamostragem por
    // interpolação linear; o resultado satura nos limites de 16 bits.
    fun mixInto(buf: ByteBuffer, offset: Int, bytes: Int, rate: Int, channels: Int) {
      // This guard prevents division by a zero rate or channel count.
      if (rate <= 0 || channels <= 0) return

      synchronized(lock) {
        if (voices.isEmpty()) return
        val frames = bytes / (channels * 2)
        // Each output frame advances a voice by 48000/rate clip samples. At 44.1k that is about
        // 1.088, so a 48k clip keeps its pitch and duration on any stream rate.
        val step = RATE.toDouble() / rate

        for (f in 0 until frames) {
          var sample = 0f

          for (v in voices) {
            val idx = v.pos.toInt()

            if (idx < v.data.size) {
              val frac = (v.pos - idx).toFloat()
              val a = v.data[idx]
              val b = if (idx + 1 < v.data.size) v.data[idx + 1] else a

              sample += (a + (b - a) * frac) * v.gain
              v.pos += step
            }
          }

          // A frame that mixes to exactly zero leaves the buffer untouched, but the voice
          // positions have already advanced.
          if (sample == 0f) continue
          val s = sample * Short.MAX_VALUE

          for (c in 0 until channels) {
            val at = offset + (f * channels + c) * 2
            // Voices are added to the stream's existing PCM, not written over it. The sum
            // saturates instead of wrapping.
            val mixed = (buf.getShort(at) + s).coerceIn(-32768f, 32767f).toInt()
            buf.putShort(at, mixed.toShort())
          }
        }

        // Finished voices are dropped only after the whole buffer. A voice that runs out
        // mid-buffer just stops contributing.
        voices.removeAll { it.pos.toInt() >= it.data.size }
      }
    }
  }

  val monitorBus = Bus()

  // Baixa (se preciso), decodifica e devolve a duração em ms. Não toca nada.
  fun prepare(ctx: Context, url: String, headersJson: String, onDone: (Long?, Exception?) -> Unit) {
    io.execute {
      try {
        val clip = load(ctx, url, headersJson)
        // 249600 samples at 48k is 5200 ms.
        onDone(clip.size.toLong() * 1000 / RATE, null)
      } catch (e: Exception) {
        onDone(null, e)
      } }
  }

  // Toca localmente: com o playout ativo vai pro monitor (mesma pista de
  // saída); fora do ar cai num AudioTrack efêmero próprio.
  fun preview(ctx: Context, url: String, headersJson: String, gain: Float, onDone: (Exception?) -> Unit) {
    io.execute {
      try {
        playLocal(load(ctx, url, headersJson), gain.coerceIn(0f, 2f))
        onDone(null)
      } catch (e: Exception) {
        onDone(e)
      } }
  }

  fun stopAll() {
    monitorBus.clear()
    stopStandalone()
  }

  // Descarta o clipe da RAM e do disco: a próxima carga refaz o download.
  fun forget(ctx: Context, url: String) {
    synchronized(clips) { clips.remove(url) }
    runCatching { cacheFile(ctx, url).delete() }
  }

  fun status(): JSONObject =
    JSONObject()
      .put("playoutActive", NexAudioTap.playoutActive())
      .put("monitorBusy", monitorBus.busy)

  private fun playLocal(clip: FloatArray, gain: Float) {
    if (gain <= 0f) return

    if (NexAudioTap.playoutActive()) {
      // Stopping the standalone track first keeps the two local paths from playing at once.
      stopStandalone()
      monitorBus.add(clip, gain)
      return
    }

    playStandalone(clip, gain)
  }

  private var standalone: AudioTrack? = null

  @Synchronized
  private fun stopStandalone() {
    runCatching {
      standalone?.apply {
        pause()
        flush()
        release()
      }
    }

    standalone = null
  }

  // Fora do ar: um AudioTrack efêmero de USAGE_MEDIA em modo STATIC, com o
  // clipe inteiro escrito antes do play.
  @Synchronized
  private fun playStandalone(clip: FloatArray, gain: Float) {
    stopStandalone()
    val pcm = ShortArray(clip.size) { i -> (clip[i] * gain * Short.MAX_VALUE).coerceIn(-32768f, 32767f).toInt().toShort() }

    val track = AudioTrack.Builder()
      .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
      .setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(RATE)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build(),
      )
      .setBufferSizeInBytes(maxOf(pcm.size * 2, 4096))
      .setTransferMode(AudioTrack.MODE_STATIC)
      .build()

    // In STATIC mode, the data must be written before play.
    track.write(pcm, 0, pcm.size)
    track.play()
    standalone = track
  }

  // PCM mono float 48k do quadro: cache → (baixa) → decodifica.
  private fun load(ctx: Context, url: String, headersJson: String): FloatArray {
    // The lock covers only map access. Two loads of the same URL can both download and decode, and
    // the last put wins.
    synchronized(clips) { clips[url] }?.let { return it }

    // Arquivos locais decodificam direto da URI; só URL remota passa pelo
    // cache de disco.
    val uri = Uri.parse(url)
    val pcm =
      if (uri.scheme == "file" || uri.scheme == "content")
        try {
          decodeMono48k(ctx, uri, MAX_PLAY_SECONDS)
        } catch (e: Exception) {
          // For local URIs, every decode failure, including "no audio", is reported as
          // decode_failed.
          throw SoundError("decode_failed", "Este aparelho não conseguiu abrir esse som (formato não suportado aqui).")
        }
      else {
        val file = cacheFile(ctx, url)
        // A zero-length cache file counts as absent.
        if (!file.exists() || file.length() == 0L) download(url, headersJson, file)

        try {
          decodeMono48k(ctx, Uri.fromFile(file), MAX_PLAY_SECONDS)
        } catch (e: SoundError) {
          throw e
        } catch (e: Exception) {
          // Arquivo que o aparelho não decodifica: descarta pra baixar de
          // novo na próxima vez.
          file.delete()
          throw SoundError("decode_failed", "Este aparelho não conseguiu abrir esse som (formato não suportado aqui).")
        }
      }

    synchronized(clips) { clips[url] = pcm }
    return pcm
  }

  private fun cacheFile(ctx: Context, url: String): File {
    val dir = File(ctx.cacheDir, "nex-sounds").apply { mkdirs() }
    // The name is the 40-hex SHA-1 of the URL, so the same URL always maps to the same file.
    return File(dir, url.sha1())
  }

  private fun download(url: String, headersJson: String, file: File) {
    if (Uri.parse(url).scheme !in listOf("https", "http"))
      throw SoundError("bad_url", "Endereço de som inválido.")

    val connection = URL(url).openConnection() as HttpURLConnection
    // Baixa pra um temp e troca: carga concorrente da mesma URL não lê
    // arquivo pela metade.
    val tmp = File(file.parentFile, file.name + "." + System.nanoTime() + ".tmp")

    try {
      connection.connectTimeout = 15_000
      connection.readTimeout = 20_000
      if (headersJson.isNotBlank()) {
        val headers = JSONObject(headersJson)
        for (name in headers.keys()) connection.setRequestProperty(name, headers.getString(name))
      }

      val code = connection.responseCode

      if (code == 404) throw SoundError("missing", "Esse som não existe mais.")
      if (code !in 200..299) throw SoundError("load_failed", "Não foi possível carregar o som.")

      var total = 0

      connection.inputStream.use { input ->
        tmp.outputStream().use { output ->
          val buf = ByteArray(32 * 1024)

          while (true) {
            val n = input.read(buf)
            if (n < 0) break

            total += n
            // The size is checked before writing, so a file of exactly 2,097,152 bytes is accepted
            // and larger ones are deleted.
            if (total > MAX_DOWNLOAD) {
              tmp.delete()
              throw SoundError("load_failed", "Arquivo de som grande demais.")
            }

            output.write(buf, 0, n)
          }
        }
      }

      // When the rename fails, the temp is removed and this call leaves no cache file.
      if (!tmp.renameTo(file)) tmp.delete()
    } catch (e: SoundError) {
      throw e
    } catch (e: Exception) {
      // A body cut off by a network error or timeout leaves no partial temp behind.
      tmp.delete()
      throw SoundError("load_failed", "Não foi possível carregar o som.")
    } finally {
      connection.disconnect()
    }
  }

  // ── Decodificação genérica MediaExtractor + MediaCodec ────────────────────
  // Entrega PCM mono float ao callback por pedaços (chunk, frames, rate). O
  // callback devolve false pra parar cedo. Devolve (rate, canais) da saída.
  // Não decide nada sobre duração máxima: é responsabilidade de quem chama.
  private fun decodeStream(ctx: Context, uri: Uri, onChunk: (FloatArray, Int, Int) -> Boolean): Pair<Int, Int> {
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null

    try {
      extractor.setDataSource(ctx, uri, null)

      var track = -1
      var format: MediaFormat? = null

      for (i in 0 until extractor.trackCount) {
        val f = extractor.getTrackFormat(i)
        if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
          track = i
          format = f
          break
        }
      }

      if (track < 0 || format == null)
        throw SoundError("decode_failed", "O arquivo não tem áudio.")

      extractor.selectTrack(track)
      val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
      codec = decoder
      decoder.configure(format, null, null, 0)
      decoder.start()

      // These are the container's values. The decoder's declared output format replaces them on
      // INFO_OUTPUT_FORMAT_CHANGED.
      var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
      var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
      var floatPcm = false
      val info = MediaCodec.BufferInfo()
      var buf = FloatArray(4096)
      var eos = false

      while (true) {
        if (!eos) {
          val input = decoder.dequeueInputBuffer(10_000)
          if (input >= 0) {
            val frame = decoder.getInputBuffer(input)!!
            val read = extractor.readSampleData(frame, 0)

            if (read < 0) {
              // An empty buffer flagged end-of-stream makes the decoder emit its remaining output.
              decoder.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              eos = true
            } else {
              decoder.queueInputBuffer(input, 0, read, extractor.sampleTime, 0)
              extractor.advance()
            }
          }
        }

        when (val output = decoder.dequeueOutputBuffer(info, 10_000)) {
          MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            val f = decoder.outputFormat
            rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            floatPcm = f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
              f.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
          }
          MediaCodec.INFO_TRY_AGAIN_LATER -> {}
          else -> if (output >= 0) {
            val raw = decoder.getOutputBuffer(output)!!.order(ByteOrder.nativeOrder())
            (raw as Buffer).position(info.offset)
            (raw as Buffer).limit(info.offset + info.size)

            // Misturo pra mono. Formato do decoder: o declarado na saída
            // manda — float ou 16-bit.
            val ch = maxOf(1, channels)
            // Bytes per frame are channels times 4 for float or times 2 for 16-bit. For example,
            // 4096 bytes of stereo 16-bit is 1024 frames.
            val frames = info.size / (ch * if (floatPcm) 4 else 2)
            // This buffer is reused across chunks and only grows, so onChunk gets the same array
            // every time and must copy what it keeps before returning.
            if (buf.size < frames) buf = FloatArray(frames)

            for (i in 0 until frames) {
              var sum = 0f

              for (c in 0 until ch)
                sum += if (floatPcm) raw.getFloat() else raw.getShort() / 32768f

              buf[i] = sum / ch
            }

            decoder.releaseOutputBuffer(output, false)

            // A zero-frame output skips the callback but still checks the end-of-stream flag, so
            // an empty final buffer ends the loop.
            val keep = frames == 0 || onChunk(buf, frames, rate)

            if (!keep || info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
              return Pair(rate, channels)
            }
          }
        }
      }
    } finally {
      // Cleanup errors are swallowed so they neither hide the original exception nor skip
      // releasing the extractor.
      runCatching { codec?.stop() }
      runCatching { codec?.release() }
      extractor.release()
    }
  }

  // Decodifica pro PCM mono float 48k, guardando no máximo maxSeconds da
  // fonte. Mistura pra mono e reamostra por interpolação linear.
  private fun decodeMono48k(ctx: Context, uri: Uri, maxSeconds: Double): FloatArray {
    var out = FloatArray(RATE * 6)
    var outCount = 0
    var srcRate = RATE

    decodeStream(ctx, uri) { chunk, frames, rate ->
      srcRate = rate
      // The cap is measured in source seconds at the decoded rate. For example, 5.2 s at 44.1k is
      // 229320 frames, and the 288000-float start covers that. 96k grows it to 499200.
      val maxOut = (maxSeconds * rate).toInt()
      if (out.size < maxOut) out = out.copyOf(maxOut)

      val take = minOf(frames, maxOut - outCount)
      System.arraycopy(chunk, 0, out, outCount, maxOf(0, take))
      outCount += maxOf(0, take)

      outCount < maxOut
    }

    if (outCount == 0) throw SoundError("decode_failed", "O som está vazio.")

    // Trimming happens before resampling. Here 229320 frames at 44.1k become 249600 samples at
    // 48k.
    return resample(out, outCount, srcRate, RATE)
  }

  private fun resample(src: FloatArray, srcN: Int, srcRate: Int, dstRate: Int): FloatArray {
    if (srcRate == dstRate) return src.copyOf(srcN)

    // Integer division truncates, and at least one sample is always produced.
    val n = maxOf(1, (srcN.toLong() * dstRate / srcRate).toInt())
    val dst = FloatArray(n)
    val ratio = srcRate.toDouble() / dstRate

    for (i in 0 until n) {
      val pos = i * ratio
      val idx = pos.toInt()
      val frac = (pos - idx).toFloat()
      dst[i] =
        if (idx + 1 >= srcN) src[srcN - 1]
        else {
          val a = src[idx]
          a + (src[idx + 1] - a) * frac
        }
    }

    return dst
  }

  // ── Upload local com recorte ──────────────────────────────────────────────

  // Teto de leitura do fileInfo (10 min da fonte).
  private const val MAX_TOTAL_SECONDS = 10L * 60L

  // Erro com código legível por quem chama.
  class SoundError(val code: String, message: String) : Exception(message)

  // fileInfo: duração, taxa, canais, tamanho e picos (um valor por ~10ms,
  // compactados em até `bars` barras), lendo no máximo MAX_TOTAL_SECONDS.
  fun fileInfo(ctx: Context, uriStr: String, bars: Int, onDone: (JSONObject?, Exception?) -> Unit) {
    io.execute {
      try {
        val uri = Uri.parse(uriStr)
        val size = sizeOf(ctx, uri)
        // An unknown size (-1) passes this check.
        if (size > MAX_UPLOAD_SOURCE) throw SoundError("too_large", "Arquivo grande demais para recortar aqui (máx. 25 MB).")

        var totalSamples = 0L
        var bucket = 480
        val peaks = ArrayList<Float>()
        var max = 0f
        var n = 0

        val (rate, channels) = decodeStream(ctx, uri) { chunk, frames, r ->
          bucket = maxOf(1, r / 100) // ~10ms por barra

          for (i in 0 until frames) {
            max = maxOf(max, abs(chunk[i]))
            if (++n >= bucket) { peaks.add(max); max = 0f; n = 0 }
          }

          totalSamples += frames
          // Decoding stops after 10 minutes at the source rate, which is 26,460,000 frames at
          // 44.1k. The last chunk can overshoot slightly, and durationMs counts it.
          totalSamples < MAX_TOTAL_SECONDS * r
        }

        if (n > 0) peaks.add(max)
        if (totalSamples == 0L) throw SoundError("decode_failed", "O som está vazio.")

        // Step is at least 1, so bars never outnumber peaks. For example, 6000 peaks (60 s) into
        // 200 bars gives step 30, so each bar is the max of 300 ms. When bars is 0 or less, the
        // array is empty.
        val step = maxOf(1.0, peaks.size.toDouble() / bars)
        val compact = JSONArray()
        var pos = 0.0

        while (pos < peaks.size && compact.length() < bars) {
          val start = pos.toInt()
          pos += step
          // Each bar covers at least one peak even when step rounds down.
          val end = minOf(peaks.size, maxOf(pos.toInt(), start + 1))
          var m = 0f
          for (i in start until end) m = maxOf(m, peaks[i])
          compact.put((m * 1000).roundToInt() / 1000.0)
        }

        onDone(
          JSONObject()
            .put("durationMs", totalSamples * 1000L / rate)
            .put("sampleRate", rate)
            .put("channels", channels)
            .put("size", size)
            .put("peaks", compact),
          null,
        )
      } catch (e: SoundError) {
        onDone(null, e)
      } catch (e: Exception) {
        onDone(null, SoundError("decode_failed", "Não foi possível ler esse arquivo de áudio. Ele pode estar corrompido ou num formato que o aparelho não abre."))
      }
    }
  }

  // trimToWav: recorta o trecho [startMs, startMs + lengthMs), reamostra pra
  // no máximo 48k e grava WAV PCM 16-bit mono no cache.
  fun trimToWav(ctx: Context, uriStr: String, startMs: Long, lengthMs: Long, onDone: (JSONObject?, Exception?) -> Unit) {
    io.execute {
      try {
        val uri = Uri.parse(uriStr)

        var out = FloatArray(RATE * 6)
        var outCount = 0
        var frameIdx = 0L
        var srcRate = RATE

        decodeStream(ctx, uri) { chunk, frames, rate ->
          srcRate = rate
          val scale = rate.toLong()

          // Limites do trecho em frames do rate real, que só o decode revela.
          val dstStart = startMs * scale / 1000
          // The window is in source-rate frames. startMs 1500 with lengthMs 2000 at 44.1k keeps
          // frames 66150 until 154350.
          val dstEnd = lengthMs * scale / 1000 + dstStart
          // Growing to the window length keeps outCount inside the array, because at most dstEnd -
          // dstStart frames are copied.
          if (out.size < (dstEnd - dstStart).toInt()) out = out.copyOf((dstEnd - dstStart).toInt())

          for (i in 0 until frames) {
            val globalIdx = frameIdx + i
            if (globalIdx in dstStart until dstEnd) out[outCount++] = chunk[i]
          }

          frameIdx += frames
          frameIdx < dstEnd
        }

        if (outCount == 0) throw SoundError("decode_failed", "O trecho escolhido está vazio.")

        // Só reduz a taxa: nunca passa de 48k.
        val wav = resample(out, outCount, srcRate, minOf(srcRate, RATE))

        // Limpa WAVs temporários com mais de 1h.
        val dir = File(ctx.cacheDir, "nex-sound-upload").apply { mkdirs() }
        // Files older than 3,600,000 ms are deleted before the new WAV is written.
        dir.listFiles()?.forEach { f -> if (System.currentTimeMillis() - f.lastModified() > 60 * 60 * 1000) f.delete() }

        val file = File(dir, "som-${System.currentTimeMillis()}.wav")
        writeWav(file, wav, minOf(srcRate, RATE))

        onDone(JSONObject().put("uri", Uri.fromFile(file).toString()).put("size", file.length()).put("durationMs", wav.size.toLong() * 1000 / minOf(srcRate, RATE)), null)
      } catch (e: SoundError) {
        onDone(null, e)
      } catch (e: Exception) {
        onDone(null, SoundError("decode_failed", "Não foi possível recortar esse áudio."))
      }
    }
  }

  // WAV PCM 16-bit mono com o cabeçalho padrão de 44 bytes.
  private fun writeWav(file: File, pcm: FloatArray, rate: Int) {
    val dataSize = pcm.size * 2
    val buf = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size is the file length minus 8: 36 header bytes after it, plus data.
    buf.put("RIFF".toByteArray()).putInt(36 + dataSize)
    buf.put("WAVE".toByteArray())
    buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1) // PCM, mono
      .putInt(rate).putInt(rate * 2).putShort(2).putShort(16)        // byteRate, blockAlign, bits
    buf.put("data".toByteArray()).putInt(dataSize)
    for (s in pcm) {
      // Values are clamped to [-1, 1] and scaled by 32767, so -1 becomes -32767.
      val v = (s.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
      buf.putShort(v)
    }
    file.writeBytes(buf.array())
  }

  private fun sizeOf(ctx: Context, uri: Uri): Long =
    if (uri.scheme == "file") File(uri.path ?: "").length()
    else runCatching { ctx.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1 }.getOrDefault(-1)

  private fun String.sha1(): String =
    MessageDigest.getInstance("SHA-1")
      .digest(toByteArray())
      .joinToString("") { "%02x".format(it) }
}
