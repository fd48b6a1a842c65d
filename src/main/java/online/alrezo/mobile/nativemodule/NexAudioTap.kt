package online.alrezo.mobile.nativemodule

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Ponto de interceptação da escrita do áudio de playout (o remoto) no
 * AudioTrack: soma o barramento de monitor do [NexSoundboard] por cima do
 * buffer antes de tocar.
 */
object NexAudioTap {

    /** Último momento (elapsedRealtime) em que houve playout. */
    @Volatile var lastPlayoutAt: Long = 0L
        private set

    @JvmStatic
    fun write(track: AudioTrack, buffer: ByteBuffer, size: Int, mode: Int): Int {
        try {
            // Set before mixing, so a failed mix still counts as playout. playoutActive treats
            // under 600 ms as recent: lastPlayoutAt 10000 and now 10599 is active, and 10600 is
            // not.
            lastPlayoutAt = SystemClock.elapsedRealtime()
            // Soma o monitor do soundboard por cima do buffer de playout antes
            // da escrita. Só PCM 16-bit.
            if (track.audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
                // A duplicate, so mixing leaves the caller's position and limit untouched. Native
                // order matches the 16-bit PCM samples. Mixing covers size bytes from the current
                // position.
                val dup = buffer.duplicate().order(ByteOrder.nativeOrder())
                NexSoundboard.monitorBus.mixInto(
                    dup, buffer.position(), size,
                    track.sampleRate, track.channelCount,
                )
            }
        } catch (_: Throwable) {
            // Mixagem é best-effort: qualquer problema não pode derrubar a chamada.
        }
        // The write always happens, whether the mix succeeded or not.
        return track.write(buffer, size, mode)
    }

    /** Houve playout recente (menos de 600ms). */
    fun playoutActive(now: Long = SystemClock.elapsedRealtime()): Boolean =
        now - lastPlayoutAt < 600L
}
