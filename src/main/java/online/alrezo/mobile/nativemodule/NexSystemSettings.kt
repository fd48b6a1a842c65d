package online.alrezo.mobile.nativemodule

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.format.DateFormat
import java.util.Locale
import org.json.JSONObject

/** Ajustes do aparelho que o app segue: tema, tamanho da fonte, animações, relógio e idioma. */
object NexSystemSettings {

    fun snapshot(ctx: Context): JSONObject {
        val config = ctx.resources.configuration
        return JSONObject()
            .put("darkMode", config.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
            .put("fontScale", config.fontScale.toDouble())
            // Animations removed in the accessibility settings set the scale to 0.
            .put("reduceMotion", animatorScale(ctx) == 0f)
            .put("is24Hour", DateFormat.is24HourFormat(ctx))
            .put("language", Locale.getDefault().toLanguageTag())
    }

    /** Calls [onChange] with a new snapshot whenever one of its values changes. */
    fun listen(ctx: Context, onChange: (JSONObject) -> Unit) {
        val app = ctx.applicationContext
        var last = snapshot(app).toString()
        val check = {
            val now = snapshot(app)
            val text = now.toString()
            if (text != last) {
                last = text
                onChange(now)
            }
        }
        app.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) = check()
            override fun onLowMemory() {}
        })
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = check()
        }
        app.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, observer,
        )
        app.contentResolver.registerContentObserver(
            Settings.System.getUriFor(Settings.System.TIME_12_24), false, observer,
        )
    }

    private fun animatorScale(ctx: Context): Float =
        Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
}
