/*
 * Exposes Android platform features to the React Native layer under the name NexNative, covering
 * secure and plain key-value storage, notifications, call service and audio routing, sounds, push
 * tokens, downloads, media caching, voice recording, soundboard audio, window control, app updates
 * and the clipboard. Most methods forward to Nex helper objects and turn their results or errors
 * into promise outcomes, with fixed rejection codes. Pushes from native code travel back as device
 * events through emit, which drops them while no React instance is active. A companion-held weak
 * reference to the live module lets static callers reach it, and actions that arrive with no
 * active instance are queued until JavaScript drains them through consumeLaunchAction.
 */
package online.alrezo.mobile.nativemodule

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

class NexNativeModule(reactContext: ReactApplicationContext) :
    NativeNexNativeSpec(reactContext) {

    /**
     * Lazy, so SecureStore is first built inside the try of whichever secure method runs first,
     * and a construction failure rejects that call with E_SECURE rather than failing module
     * creation.
     */
    private val secureStore by lazy { SecureStore(reactContext) }
    private val prefs by lazy {
        reactContext.getSharedPreferences("nex_prefs", Context.MODE_PRIVATE)
    }
    /**
     * Each route change reported by the router is pushed to JavaScript as a string on
     * EVENT_AUDIO_ROUTES.
     */
    private val audioRouter by lazy {
        AudioRouter(reactContext) { emit(EVENT_AUDIO_ROUTES, it.toString()) }
    }

    /**
     * Registers this instance as the one that companion callers reach, then prepares notification
     * channels, sounds and the system-settings listener whose snapshots are forwarded on
     * EVENT_SYSTEM_SETTINGS.
     */
    init {
        current = WeakReference(this)
        NexNotifications.ensureChannels(reactContext)
        NexSounds.preload(reactContext)
        NexSystemSettings.listen(reactContext) {
            emit(EVENT_SYSTEM_SETTINGS, it.toString())
        }
    }

    override fun getName(): String = NAME

    override fun invalidate() {
        // Clears the shared reference only if it still points here, so a newer module that already
        // registered itself is not unhooked by an older one being torn down.
        if (current?.get() === this) current = null
        NexVoiceRecorder.cancel()
        super.invalidate()
    }

    /**
     * No-op listener bookkeeping; emit sends events whether or not JavaScript has registered
     * listeners.
     */
    override fun addListener(eventName: String) {}
    override fun removeListeners(count: Double) {}

    override fun secureGet(key: String, promise: Promise) {
        try {
            promise.resolve(secureStore.get(key))
        } catch (error: Exception) {
            promise.reject("E_SECURE", error)
        }
    }

    override fun secureSet(key: String, value: String, promise: Promise) {
        try {
            secureStore.set(key, value)
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("E_SECURE", error)
        }
    }

    override fun secureDelete(key: String, promise: Promise) {
        try {
            secureStore.delete(key)
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("E_SECURE", error)
        }
    }

    /**
     * Resolves null when the key has never been set.
     */
    override fun prefGet(key: String, promise: Promise) {
        promise.resolve(prefs.getString(key, null))
    }

    override fun prefSet(key: String, value: String, promise: Promise) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the promise resolves before the disk write finishes.
        prefs.edit().putString(key, value).apply()
        promise.resolve(null)
    }

    override fun prefDelete(key: String, promise: Promise) {
        prefs.edit().remove(key).apply()
        promise.resolve(null)
    }

    override fun showMessageNotification(payloadJson: String) {
        // Malformed payload JSON, or any failure while showing the notification, is swallowed, and
        // JavaScript gets no signal.
        runCatching { NexNotifications.showMessage(reactApplicationContext, JSONObject(payloadJson)) }
    }

    override fun cancelNotification(tag: String) {
        NexNotifications.cancel(reactApplicationContext, tag)
    }

    override fun cancelAllNotifications() {
        NexNotifications.cancelAll(reactApplicationContext)
    }

    override fun showIncomingCall(payloadJson: String) {
        runCatching { NexNotifications.showIncomingCall(reactApplicationContext, JSONObject(payloadJson)) }
    }

    override fun dismissIncomingCall() {
        NexNotifications.dismissIncomingCall(reactApplicationContext)
    }

    override fun openNotificationSettings() {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, reactApplicationContext.packageName)
            // Needed because the activity is started from the application context, which has no
            // task of its own.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        reactApplicationContext.startActivity(intent)
    }

    override fun canUseFullScreenIntent(promise: Promise) {
        // Only API 34 and above let the app query full-screen intent permission; on older versions
        // the result is always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val manager = reactApplicationContext.getSystemService(NotificationManager::class.java)
            promise.resolve(manager.canUseFullScreenIntent())
        } else {
            promise.resolve(true)
        }
    }

    /**
     * Hands over every queued action once: the list is copied into a JSON array string and cleared
     * under the same lock that dispatchAction uses, so an action cannot be both returned and kept;
     * an empty queue resolves null.
     */
    override fun consumeLaunchAction(promise: Promise) {
        synchronized(pending) {
            if (pending.isEmpty()) {
                promise.resolve(null)
                return
            }
            val array = JSONArray()
            pending.forEach { array.put(it) }
            pending.clear()
            promise.resolve(array.toString())
        }
    }

    override fun startCallService(payloadJson: String, promise: Promise) {
        try {
            val payload = JSONObject(payloadJson)
            // Missing payload fields fall back to the default title and text and to no camera;
            // invalid JSON rejects with E_CALL_SERVICE.
            NexCallService.start(
                reactApplicationContext,
                payload.optString("title", "Chamada do NEX"),
                payload.optString("text", "Em chamada"),
                payload.optBoolean("camera", false)
            )
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("E_CALL_SERVICE", error)
        }
    }

    override fun stopCallService() {
        NexCallService.stop(reactApplicationContext)
    }

    override fun startCallAudio(preferSpeaker: Boolean) {
        // Router calls are posted to the UI thread, so they run after this method returns and in
        // the order they were posted.
        UiThreadUtil.runOnUiThread { audioRouter.start(preferSpeaker) }
    }

    override fun stopCallAudio() {
        UiThreadUtil.runOnUiThread { audioRouter.stop() }
    }

    override fun getAudioRoutes(promise: Promise) {
        // The promise is resolved from the UI thread once the posted block runs.
        UiThreadUtil.runOnUiThread { promise.resolve(audioRouter.routesJson().toString()) }
    }

    override fun setAudioRoute(routeId: String, promise: Promise) {
        UiThreadUtil.runOnUiThread { promise.resolve(audioRouter.setRoute(routeId)) }
    }

    override fun setMicMuted(muted: Boolean) {
        runCatching {
            // A null adm makes this a no-op, and exceptions are swallowed.
            NexAudio.adm?.setMicrophoneMute(muted)
        }
    }

    override fun playSound(name: String) {
        runCatching { NexSounds.play(reactApplicationContext, name) }
    }

    override fun startSoundLoop(name: String) {
        runCatching { NexSounds.startLoop(reactApplicationContext, name) }
    }

    override fun stopSoundLoop() {
        NexSounds.stopLoop()
    }

    /**
     * Never rejects: a failed token fetch, or an exception when obtaining the messaging instance,
     * resolves null.
     */
    override fun getPushToken(promise: Promise) {
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { promise.resolve(it) }
                .addOnFailureListener { promise.resolve(null) }
        } catch (_: Exception) {
            promise.resolve(null)
        }
    }

    override fun deletePushToken(promise: Promise) {
        try {
            FirebaseMessaging.getInstance().deleteToken()
                .addOnCompleteListener { promise.resolve(null) }
        } catch (_: Exception) {
            promise.resolve(null)
        }
    }

    override fun downloadFile(
        url: String,
        headersJson: String,
        fileName: String,
        mimeType: String,
        promise: Promise
    ) {
        try {
            val parsed = Uri.parse(url)
            // The scheme must be exactly "http" or "https"; any other scheme, or none, rejects
            // before a request is built.
            if (parsed.scheme != "https" && parsed.scheme != "http") {
                promise.reject("E_DOWNLOAD", "URL inválida")
                return
            }
            val safeName = sanitizeFileName(fileName)
            val request = DownloadManager.Request(parsed)
                .setTitle(safeName)
                .setDescription("NEX")
                .setMimeType(mimeType.ifBlank { "application/octet-stream" })
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "NEX/$safeName")
            // Every header JSON key becomes a request header; invalid header JSON throws and
            // rejects with E_DOWNLOAD.
            val headers = JSONObject(headersJson)
            val keys = headers.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                request.addRequestHeader(key, headers.getString(key))
            }
            val manager = reactApplicationContext.getSystemService(Context.DOWNLOAD_SERVICE)
                as DownloadManager
            // The download id is returned as a string.
            promise.resolve(manager.enqueue(request).toString())
        } catch (error: Exception) {
            promise.reject("E_DOWNLOAD", error)
        }
    }

    override fun writeCacheFile(base64: String, fileName: String, promise: Promise) {
        try {
            // mkdirs is harmless when the directory already exists.
            val directory = File(reactApplicationContext.cacheDir, "nex-media").apply { mkdirs() }
            val file = File(directory, sanitizeFileName(fileName))
            // writeBytes replaces any existing file of the same sanitized name; invalid base64
            // throws and rejects with E_CACHE_FILE.
            file.writeBytes(Base64.decode(base64, Base64.DEFAULT))
            promise.resolve(Uri.fromFile(file).toString())
        } catch (error: Exception) {
            promise.reject("E_CACHE_FILE", error)
        }
    }

    override fun cacheMedia(url: String, promise: Promise) {
        NexMediaCache.materialize(reactApplicationContext, url) {
                file, error ->
            if (file != null) promise.resolve(file) else promise.reject("E_MEDIA_CACHE", error)
        }
    }

    override fun staticFrame(url: String, headersJson: String, promise: Promise) {
        NexMediaCache.staticFrame(reactApplicationContext, url, headersJson) { file, error ->
            if (file != null) promise.resolve(file) else promise.reject("E_STATIC_FRAME", error)
        }
    }

    override fun startVoiceRecording(promise: Promise) {
        try {
            NexVoiceRecorder.start(reactApplicationContext)
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("E_RECORD_START", error)
        }
    }

    override fun stopVoiceRecording(promise: Promise) {
        // Stopping runs on a fresh thread so the bridge thread does not wait for the recorder to
        // finish.
        Thread {
            try {
                promise.resolve(NexVoiceRecorder.stop().toString())
            } catch (error: Exception) {
                // The exception's message, when present, becomes the rejection code, so JavaScript
                // can branch on it; E_RECORD_STOP is used only if the message is null.
                promise.reject(error.message ?: "E_RECORD_STOP", error)
            }
        }.start()
    }

    override fun cancelVoiceRecording() {
        NexVoiceRecorder.cancel()
    }

    override fun getVoiceRecordingLevel(promise: Promise) {
        promise.resolve(NexVoiceRecorder.level())
    }

    /**
     * SoundError instances supply their own code; any other error, or a null one, is reported as
     * load_failed with the default message when none is given.
     */
    private fun soundError(promise: Promise, error: Exception?) {
        val code = (error as? NexSoundboard.SoundError)?.code ?: "load_failed"
        promise.reject(code, error?.message ?: "Não foi possível tocar o som.", error)
    }

    override fun soundboardPrepare(url: String, headersJson: String, promise: Promise) {
        NexSoundboard.prepare(reactApplicationContext, url, headersJson) { durationMs, error ->
            if (durationMs != null) promise.resolve(durationMs.toDouble())
            else soundError(promise, error)
        }
    }

    override fun soundboardPreview(url: String, headersJson: String, gain: Double, promise: Promise) {
        NexSoundboard.preview(
            reactApplicationContext,
            url,
            headersJson,
            gain.toFloat()
        ) { error -> if (error == null) promise.resolve(null) else soundError(promise, error) }
    }

    override fun soundboardStop() {
        NexSoundboard.stopAll()
    }

    override fun soundboardForget(url: String) {
        NexSoundboard.forget(reactApplicationContext, url)
    }

    override fun soundboardStatus(promise: Promise) {
        promise.resolve(NexSoundboard.status().toString())
    }

    override fun audioFileInfo(uri: String, bars: Double, promise: Promise) {
        NexSoundboard.fileInfo(
            reactApplicationContext,
            uri,
            bars.toInt().coerceIn(20, 400)
        ) { result, error ->
            if (result != null) promise.resolve(result.toString()) else soundError(promise, error)
        }
    }

    override fun audioFileTrim(uri: String, startMs: Double, lengthMs: Double, promise: Promise) {
        NexSoundboard.trimToWav(
            reactApplicationContext,
            uri,
            startMs.toLong(),
            lengthMs.toLong()
        ) { result, error ->
            if (result != null) promise.resolve(result.toString()) else soundError(promise, error)
        }
    }

    override fun setImmersive(on: Boolean) {
        // With no current activity the call does nothing, and the activity is captured before the
        // UI-thread post.
        val activity = reactApplicationContext.currentActivity ?: return
        UiThreadUtil.runOnUiThread {
            val controller = WindowCompat.getInsetsController(
                activity.window,
                activity.window.decorView
            )
            if (on) {
                // Hidden bars can be revealed briefly with a swipe and then hide again.
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    override fun setScreenOrientation(mode: String) {
        val activity = reactApplicationContext.currentActivity ?: return
        UiThreadUtil.runOnUiThread {
            // Any mode other than "landscape" or "portrait" hands orientation back to the system.
            activity.requestedOrientation = when (mode) {
                "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    override fun captureVideoFrame(
        trackId: String,
        maxWidth: Double,
        quality: Double,
        promise: Promise
    ) {
        NexStreamPreview.capture(
            reactApplicationContext,
            trackId,
            maxWidth.toInt(),
            quality.toInt()
        ) { frame, error ->
            if (frame != null) promise.resolve(frame) else promise.reject("E_FRAME", error)
        }
    }

    override fun setAppLanguage(language: String) {
        // apply updates the in-memory preferences immediately, so anything that reads app_language
        // during the channel setup below already sees the new value.
        prefs.edit().putString("app_language", language).apply()
        runCatching { NexNotifications.ensureChannels(reactApplicationContext) }
    }

    override fun getSystemSettings(promise: Promise) {
        promise.resolve(NexSystemSettings.snapshot(reactApplicationContext).toString())
    }

    override fun getAppInfo(promise: Promise) {
        try {
            promise.resolve(NexUpdater.appInfo(reactApplicationContext).toString())
        } catch (e: Exception) {
            promise.reject("E_APP_INFO", e)
        }
    }

    override fun downloadUpdate(url: String, sha256: String, fileName: String, promise: Promise) {
        // Progress is pushed as JSON with received and total fields on EVENT_UPDATE_PROGRESS;
        // failures reject with the reported error as both code and message, or E_NETWORK when none
        // is given.
        NexUpdater.download(
            reactApplicationContext, url, sha256, fileName,
            { received, total ->
                emit(EVENT_UPDATE_PROGRESS, JSONObject()
                    .put("received", received).put("total", total).toString())
            },
            { path, error ->
                if (path != null) promise.resolve(path)
                else promise.reject(error ?: "E_NETWORK", error ?: "E_NETWORK")
            }
        )
    }

    override fun cancelUpdateDownload() = NexUpdater.cancel()

    override fun clearUpdateFiles() {
        runCatching { NexUpdater.clear(reactApplicationContext) }
    }

    override fun canInstallPackages(promise: Promise) {
        promise.resolve(NexUpdater.canInstall(reactApplicationContext))
    }

    override fun openInstallPermissionSettings() {
        runCatching { NexUpdater.openInstallSettings(reactApplicationContext) }
    }

    override fun installUpdate(path: String, promise: Promise) {
        try {
            NexUpdater.install(reactApplicationContext, path)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("E_INSTALL", e)
        }
    }

    override fun copyText(text: String) {
        val clipboard = reactApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE)
            as ClipboardManager
        // Copies the text as plain-text clip data labelled NEX.
        clipboard.setPrimaryClip(ClipData.newPlainText("NEX", text))
    }

    private fun emit(event: String, payload: String) {
        // Events emitted while no React instance is active are dropped, not queued.
        if (reactApplicationContext.hasActiveReactInstance()) {
            reactApplicationContext.emitDeviceEvent(event, payload)
        }
    }

    companion object {
        const val NAME = "NexNative"
        const val EVENT_ACTION = "NexNative.action"
        const val EVENT_PUSH_TOKEN = "NexNative.pushToken"
        const val EVENT_AUDIO_ROUTES = "NexNative.audioRoutes"
        const val EVENT_SYSTEM_SETTINGS = "NexNative.systemSettings"
        const val EVENT_UPDATE_PROGRESS = "NexNative.updateProgress"

        /**
         * Volatile so static callers on other threads see the latest module registered by init or
         * cleared by invalidate.
         */
        @Volatile
        private var current: WeakReference<NexNativeModule>? = null

        // Actions received while no React instance is active, handed out by consumeLaunchAction
        private val pending = mutableListOf<JSONObject>()

        /**
         * Unlike actions, a token that arrives while no module is active is discarded.
         */
        fun emitPushToken(token: String) {
            val module = current?.get() ?: return
            if (module.reactApplicationContext.hasActiveReactInstance()) {
                module.emit(EVENT_PUSH_TOKEN, token)
            }
        }

        /**
         * Delivers the action straight away when a module with an active React instance exists;
         * otherwise it is queued for consumeLaunchAction.
         */
        fun dispatchAction(action: JSONObject) {
            val module = current?.get()
            if (module != null && module.reactApplicationContext.hasActiveReactInstance()) {
                module.emit(EVENT_ACTION, action.toString())
                return
            }
            synchronized(pending) { pending.add(action) }
        }

        fun handleLaunchIntent(intent: Intent?) {
            val raw = intent?.getStringExtra("online.alrezo.mobile.LAUNCH_ACTION")
                ?: return
            // The extra is removed so that handling the same intent again does not dispatch the
            // action twice; malformed JSON is ignored.
            intent.removeExtra("online.alrezo.mobile.LAUNCH_ACTION")
            runCatching { dispatchAction(JSONObject(raw)) }
        }

        private fun sanitizeFileName(name: String): String {
            // Replaces path separators, the characters :*?"<>| and control characters with
            // underscores, trims, then keeps the first 120 characters, so "a/b:c.txt" becomes
            // "a_b_c.txt".
            val cleaned = name.replace(Regex("""[\\/:*?"<>|\u0000-\u001F]"""), "_").trim()
                .take(120)
            // A name that is blank after cleaning, such as "   ", becomes "arquivo".
            return cleaned.ifBlank { "arquivo" }
        }
    }
}
