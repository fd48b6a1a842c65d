package online.alrezo.mobile.nativemodule

import android.content.Context
import java.util.Locale

/**
 * Tabelas mínimas de idiomas (pt, en, es) para rótulos vistos pelo usuário emitidos
 * nativamente pelo app, como canais e textos de notificação.
 */
object NexStrings {
  /**
   * This key in the "nex_prefs" preferences holds the chosen language. A blank value or "system"
   * means follow the device.
   */
  const val PREF_LANGUAGE = "app_language"

  private val table: Map<String, Map<String, String>> = mapOf(
    // Canais de notificação.
    "channel_messages" to mapOf("pt" to "Mensagens", "en" to "Messages", "es" to "Mensajes"),
    "channel_messages_desc" to mapOf(
      "pt" to "Mensagens diretas, grupos e menções em servidores",
      "en" to "Direct messages, groups and mentions in servers",
      "es" to "Mensajes directos, grupos y menciones en servidores",
    ),
    "channel_incoming" to mapOf("pt" to "Chamadas recebidas", "en" to "Incoming calls", "es" to "Llamadas entrantes"),
    "channel_incoming_desc" to mapOf(
      "pt" to "Toque de chamada de voz e vídeo",
      "en" to "Ringtone for voice and video calls",
      "es" to "Tono de llamadas de voz y video",
    ),
    "channel_ongoing" to mapOf("pt" to "Chamada em andamento", "en" to "Ongoing call", "es" to "Llamada en curso"),
    "channel_ongoing_desc" to mapOf(
      "pt" to "Mantém a chamada ativa com o app em segundo plano",
      "en" to "Keeps the call running while the app is in the background",
      "es" to "Mantiene la llamada activa con la app en segundo plano",
    ),

    "someone" to mapOf("pt" to "Alguém", "en" to "Someone", "es" to "Alguien"),
    "voice_call" to mapOf("pt" to "Chamada de voz do NEX", "en" to "NEX voice call", "es" to "Llamada de voz de NEX"),
    "video_call" to mapOf("pt" to "Chamada de vídeo do NEX", "en" to "NEX video call", "es" to "Videollamada de NEX"),
    "nex_call" to mapOf("pt" to "Chamada do NEX", "en" to "NEX call", "es" to "Llamada de NEX"),

    "in_call" to mapOf("pt" to "Em chamada", "en" to "In a call", "es" to "En llamada"),
    "group_call" to mapOf("pt" to "Chamada em grupo — %s", "en" to "Group call — %s", "es" to "Llamada grupal — %s"),
    "mentioned_you" to mapOf("pt" to "%s mencionou você", "en" to "%s mentioned you", "es" to "%s te mencionó"),
    "new_message" to mapOf("pt" to "Nova mensagem", "en" to "New message", "es" to "Mensaje nuevo"),
    "new_activity" to mapOf("pt" to "Nova atividade", "en" to "New activity", "es" to "Nueva actividad"),

    "voice_message" to mapOf("pt" to "🎤 Mensagem de voz", "en" to "🎤 Voice message", "es" to "🎤 Mensaje de voz"),
    "sticker" to mapOf("pt" to "🎨 Figurinha", "en" to "🎨 Sticker", "es" to "🎨 Sticker"),
    "attachment" to mapOf("pt" to "📎 Anexo", "en" to "📎 Attachment", "es" to "📎 Archivo adjunto"),
    "story" to mapOf("pt" to "📸 Story compartilhado", "en" to "📸 Shared story", "es" to "📸 Historia compartida"),
    "group" to mapOf("pt" to "Grupo", "en" to "Group", "es" to "Grupo"),

    // Ações das notificações de chamada.
    "answer" to mapOf("pt" to "Atender", "en" to "Answer", "es" to "Contestar"),
    "decline" to mapOf("pt" to "Recusar", "en" to "Decline", "es" to "Rechazar"),
    "hang_up" to mapOf("pt" to "Desligar", "en" to "Hang up", "es" to "Colgar"),
  )

  /// Idioma: o escolhido no app ou, se vazio ou "system", o do aparelho. O código é comparado
  /// em minúsculas até o hífen. Idioma não suportado cai em português se veio do app e em
  /// inglês se veio do aparelho.
  fun language(ctx: Context): String {
    // The preference is read on every call, so a language change applies to the next string
    // without a restart.
    val stored = ctx.getSharedPreferences("nex_prefs", Context.MODE_PRIVATE)
      .getString(PREF_LANGUAGE, null)
    val source = if (stored.isNullOrBlank() || stored == "system") {
      Locale.getDefault().language
    } else stored
    // The code is lowercased and cut at the hyphen, so "pt-BR" and "ES-MX" become "pt" and "es".
    return when (source.lowercase(Locale.ROOT).substringBefore('-')) {
      "pt" -> "pt"
      "en" -> "en"
      "es" -> "es"
      else -> if (stored.isNullOrBlank() || stored == "system") "en" else "pt"
    }
  }

  /// Texto traduzido, preenchendo os argumentos de formato em ordem. Chave desconhecida
  /// devolve a própria chave.
  fun get(ctx: Context, key: String, vararg args: Any?): String {
    // An unknown key is returned as is, and any arguments are ignored.
    val entry = table[key] ?: return key
    // Sem texto no idioma atual, usa o português.
    val template = entry[language(ctx)] ?: entry["pt"] ?: key
    // With no arguments, "%s" stays literal in the result. Formatting uses the default locale.
    return if (args.isEmpty()) template else String.format(template, *args)
  }
}
