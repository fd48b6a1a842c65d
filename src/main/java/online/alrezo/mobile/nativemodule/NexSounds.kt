package online.alrezo.mobile.nativemodule

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import online.alrezo.mobile.R

/**
 * Sons curtos da interface (entrar, sair, mudo, chamando...), pré-carregados num SoundPool.
 * Nome: o do recurso sem o prefixo nex_ ("join", "ringback") ou o nome hw_ inteiro ("hw_join").
 */
object NexSounds {
    private var pool: SoundPool? = null
    private val sounds = HashMap<String, Int>()
    private var loopStream = 0

    @Synchronized
    fun preload(ctx: Context) {
        if (pool != null) return
        val soundPool = SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
        for (field in R.raw::class.java.fields) {
            val name = when {
                field.name.startsWith("nex_") -> field.name.removePrefix("nex_")
                field.name.startsWith("hw_") -> field.name
                else -> continue
            }
            sounds[name] = soundPool.load(ctx, field.getInt(null), 1)
        }
        pool = soundPool
    }

    /** Unknown names play nothing. */
    @Synchronized
    fun play(ctx: Context, name: String) {
        preload(ctx)
        val sound = sounds[name] ?: return
        pool?.play(sound, 1f, 1f, 1, 0, 1f)
    }

    /** One loop at a time: a new loop replaces the old one. */
    @Synchronized
    fun startLoop(ctx: Context, name: String) {
        preload(ctx)
        val sound = sounds[name] ?: return
        stopLoop()
        loopStream = pool?.play(sound, 1f, 1f, 1, -1, 1f) ?: 0
    }

    @Synchronized
    fun stopLoop() {
        if (loopStream != 0) pool?.stop(loopStream)
        loopStream = 0
    }
}
