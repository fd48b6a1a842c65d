/*
 * Records mono AAC audio into an MPEG-4 file in the cache directory and returns it as base64.
 * start sets the recorder, output file and start time, level and stop read them, and stop or
 * cancel clear them. Every method is synchronized on the object, so these fields change together.
 */
package online.alrezo.mobile.nativemodule

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import java.io.File
import org.json.JSONObject

/** Enregistrement vocal natif via `MediaRecorder` AAC/M4A. */
object NexVoiceRecorder {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    @Synchronized
    fun start(context: Context) {
        // Any recording already running is stopped and its file deleted before a new one begins.
        cancel()
        val directory = File(context.cacheDir, "nex-voice").apply { mkdirs() }
        val output = File(directory, "voice-${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            MediaRecorder()
        }
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setAudioChannels(1)
            mediaRecorder.setAudioSamplingRate(44_100)
            mediaRecorder.setAudioEncodingBitRate(64_000)
            mediaRecorder.setOutputFile(output.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (error: Exception) {
            // Nothing is kept on failure: the recorder is released and the file deleted. The
            // fields stay empty because they are set only after start succeeds.
            runCatching { mediaRecorder.release() }
            output.delete()
            throw error
        }
        recorder = mediaRecorder
        file = output
        startedAt = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun level(): Double {
        val current = recorder ?: return 0.0
        return try {
            (current.maxAmplitude / 32767.0).coerceIn(0.0, 1.0)
        } catch (_: Exception) {
            0.0
        }
    }

    @Synchronized
    fun stop(): JSONObject {
        val current = recorder ?: throw IllegalStateException("E_NOT_RECORDING")
        val output = file
        val duration = SystemClock.elapsedRealtime() - startedAt
        // The fields are cleared before stopping, so even a failed stop leaves the object ready
        // for a new start.
        recorder = null
        file = null
        try {
            current.stop()
        } catch (error: Exception) {
            output?.delete()
            // MediaRecorder.stop throws when no audio data has been captured yet, for example
            // right after start.
            throw IllegalStateException("E_TOO_SHORT")
        } finally {
            runCatching { current.release() }
        }
        val bytes = output?.readBytes() ?: throw IllegalStateException("E_NO_FILE")
        output.delete()
        return JSONObject()
            .put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .put("durationMs", duration)
            .put("mime", "audio/mp4")
    }

    @Synchronized
    fun cancel() {
        val current = recorder
        recorder = null
        if (current != null) {
            // Errors are ignored here because the recording is discarded anyway.
            runCatching { current.stop() }
            runCatching { current.release() }
        }
        file?.delete()
        file = null
    }
}
