package online.alrezo.mobile.nativemodule

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * MediaCache nativo Android: escreve bytes remotos/data: no filesystem real
 * e devolve `file://`.
 *
 * - [staticFrame] decodifica o downsample com BitmapFactory (inSampleSize) e
 *   reescreve como PNG.
 * - [materialize] persiste data: em nex-data/.
 *
 * Todo download tem timeout e limite de tamanho.
 */
object NexMediaCache {

    /**
     * Both entry points share this pool, so at most three reads or decodes run at once and further
     * calls wait in the queue.
     */
    private val io = Executors.newFixedThreadPool(3)
    /**
     * The 20 MiB cap applies to data: payloads after decoding and to HTTP bodies while they
     * stream.
     */
    private const val MAX_BYTES = 20 * 1024 * 1024
    /**
     * Downsampling stops before either side would fall below this many pixels, so a large source
     * keeps both sides at or above 512.
     */
    private const val MAX_STATIC_SIDE = 512

    fun materialize(
        ctx: Context,
        url: String,
        onDone: (uri: String?, error: Exception?) -> Unit,
    ) {
        io.execute {
            try {
                // Só data: precisa de materialização; as demais URLs voltam como estão.
                if (!url.startsWith("data:")) {
                    onDone(url, null)
                    return@execute
                }
                val (mime, bytes) = decodeDataUri(url)
                // Nome pelo hash da URI inteira.
                val file = File(dir(ctx, "nex-data"), sha1(url) + "." + extFor(mime))
                // A missing or zero-length file is written again, and an existing non-empty one is
                // reused, because the name is derived from the same URI.
                if (!file.exists() || file.length() == 0L) writeAtomically(file, bytes)
                onDone(Uri.fromFile(file).toString(), null)
            } catch (e: Exception) {
                onDone(null, e)
            }
        }
    }

    fun staticFrame(
        ctx: Context,
        url: String,
        headersJson: String,
        onDone: (uri: String?, error: Exception?) -> Unit,
    ) {
        io.execute {
            try {
                // The key hashes only the URL, so the same URL requested with different headers
                // maps to one cached PNG.
                val file = File(dir(ctx, "nex-static"), sha1(url) + ".png")
                if (file.exists() && file.length() > 0) {
                    onDone(Uri.fromFile(file).toString(), null)
                    return@execute
                }
                val bytes = readBytes(ctx, url, headersJson)
                // This first pass reads only the dimensions into bounds and allocates no pixels.
                // Undecodable bytes leave outWidth at -1, so the loop below does not run.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                // Example: for a 3000x2000 source, sample 1 gives 1500x1000, which passes, so
                // sample becomes 2. Sample 2 gives 750x500, where the height fails, so decoding
                // yields about 1500x1000.
                while ((bounds.outWidth / (sample * 2)) >= MAX_STATIC_SIDE &&
                    (bounds.outHeight / (sample * 2)) >= MAX_STATIC_SIDE
                ) {
                    sample *= 2
                }
                // A null bitmap means the format could not be decoded, and it reaches onDone as an
                // error.
                val bitmap = BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sample },
                ) ?: throw IllegalStateException("Imagem não suportada")
                // A temp of its own per call, so two calls for the same URL never write one file.
                val tmp = File.createTempFile(file.name + ".", ".tmp", file.parentFile)
                // PNG is lossless, so the quality argument is ignored.
                tmp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                // The bitmap is freed right after compressing, because only the file is kept.
                bitmap.recycle()
                if (!tmp.renameTo(file)) tmp.delete()
                onDone(Uri.fromFile(file).toString(), null)
            } catch (e: Exception) {
                onDone(null, e)
            }
        }
    }

    private fun readBytes(ctx: Context, url: String, headersJson: String): ByteArray {
        if (url.startsWith("data:")) return decodeDataUri(url).second
        if (url.startsWith("file:")) return File(Uri.parse(url).path ?: "").readBytes()
        val parsed = Uri.parse(url)
        if (parsed.scheme != "https" && parsed.scheme != "http") {
            throw IllegalArgumentException("URL inválida")
        }
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            // Each key of the JSON object becomes a request header, with its value read as a
            // string. A blank string adds no headers.
            if (headersJson.isNotBlank()) {
                val headers = JSONObject(headersJson)
                for (key in headers.keys()) conn.setRequestProperty(key, headers.getString(key))
            }
            // Reading responseCode sends the request, so the timeouts and headers must be set
            // before this line.
            if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
            conn.inputStream.use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(64 * 1024)
                var total = 0
                // The total is checked per 64 KiB chunk, so an oversized body fails as soon as it
                // passes MAX_BYTES instead of being buffered in full.
                while (true) {
                    val n = input.read(chunk)
                    if (n < 0) break
                    total += n
                    if (total > MAX_BYTES) throw IllegalStateException("Arquivo grande demais")
                    buffer.write(chunk, 0, n)
                }
                buffer.toByteArray()
            }
        } finally {
            // disconnect runs on success and on every throw, including the size and status errors.
            conn.disconnect()
        }
    }

    private fun decodeDataUri(url: String): Pair<String, ByteArray> {
        val comma = url.indexOf(',')
        if (comma < 0) throw IllegalArgumentException("data: inválido")
        // Index 5 skips "data:". For "data:image/png;base64,..." meta is "image/png;base64" and
        // mime is "image/png".
        val meta = url.substring(5, comma)
        val mime = meta.substringBefore(';').ifBlank { "application/octet-stream" }
        val payload = url.substring(comma + 1)
        val bytes = if (meta.endsWith(";base64")) {
            Base64.decode(payload, Base64.DEFAULT)
        } else {
            // Payloads that are not base64 are percent-decoded and then turned into UTF-8 bytes.
            Uri.decode(payload).toByteArray()
        }
        if (bytes.size > MAX_BYTES) throw IllegalStateException("Arquivo grande demais")
        return mime to bytes
    }

    /**
     * Any other MIME type gets the "bin" extension, so the file name still varies only by hash.
     */
    private fun extFor(mime: String): String = when (mime.lowercase()) {
        "image/png" -> "png"
        "image/jpeg", "image/jpg" -> "jpg"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        else -> "bin"
    }

    /** Temp com sufixo único (nanoTime): duas chamadas simultâneas não se sobrescrevem;
     *  rename atômico não expõe escrita parcial. */
    private fun writeAtomically(target: File, bytes: ByteArray) {
        val tmp = File(target.parentFile, target.name + "." + System.nanoTime() + ".tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(target)) tmp.delete()
    }

    /**
     * mkdirs runs on every call and does nothing when the directory already exists.
     */
    private fun dir(ctx: Context, name: String): File =
        File(ctx.cacheDir, name).also { it.mkdirs() }

    /**
     * The result is lowercase hex with two characters per byte, 40 characters for SHA-1.
     */
    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
