/*
 * Downloads an update package on a background thread, hashing the bytes as they arrive. It returns
 * a path only once the SHA-256 matches and the archive names this app's package with a higher
 * version code. download starts the thread and reports through its two callbacks. cancel sets a
 * flag that the thread checks between reads. install later opens the system installer on a path
 * that download returned. Files are kept in an updates folder under the app's private files
 * directory, and clear empties that folder.
 */
package online.alrezo.mobile.nativemodule

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Mises à jour Android : téléchargement HTTPS, vérification SHA-256 AVANT toute
 * proposition d'installation, puis ouverture de l'installeur système (FileProvider). La
 * VÉRIFICATION (checksum + paquet + versionCode strictement supérieur) reste dans CE module.
 */
object NexUpdater {
    private const val DIR = "updates"
    private const val AUTHORITY_SUFFIX = ".updates"
    /**
     * Volatile because download sets it on the caller's thread and the worker clears it on its own
     * thread.
     */
    @Volatile private var worker: Thread? = null
    @Volatile private var cancelled = false

    fun appInfo(ctx: Context): JSONObject {
        val pi = packageInfo(ctx, ctx.packageName)
        return JSONObject()
            .put("versionCode", versionCodeOf(pi))
            .put("versionName", pi.versionName ?: "")
            .put("packageName", ctx.packageName)
            .put("debug", isDebuggable(ctx))
    }

    /** `true` si l'application est compilée en mode débogable. */
    private fun isDebuggable(ctx: Context): Boolean =
        ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    private fun dir(ctx: Context): File = File(ctx.filesDir, DIR).apply { mkdirs() }

    fun clear(ctx: Context) {
        dir(ctx).listFiles()?.forEach { it.delete() }
    }

    fun cancel() {
        // Takes effect only at the next chunk boundary, so a read already blocked on the network
        // finishes or times out first.
        cancelled = true
    }

    /**
     * Télécharge [url] (HTTPS sauf debug « http »), vérifie le SHA-256 hexadécimal
     * [sha256], puis répond le chemin du fichier vérifié. Progression et résultat du
     * téléchargement sont rappelés sur le thread de travail.
     */
    fun download(
        ctx: Context,
        url: String,
        sha256: String,
        fileName: String,
        onProgress: (downloaded: Long, total: Long) -> Unit,
        done: (path: String?, error: String?) -> Unit,
    ) {
        // These checks run on the calling thread, so early errors reach done synchronously, before
        // any thread starts.
        if (worker?.isAlive == true) return done(null, "E_BUSY")
        val uri = Uri.parse(url)
        val debuggable = isDebuggable(ctx)
        val debugHttp = debuggable && uri.scheme == "http"
        if (uri.scheme != "https" && !debugHttp) return done(null, "E_URL")
        val expected = sha256.trim().lowercase()
        // Requires exactly 64 hex digits after trimming and lowercasing, which is the same form
        // that the digests below produce.
        if (!expected.matches(Regex("^[0-9a-f]{64}$"))) return done(null, "E_CHECKSUM")
        // Disallowed characters become underscores and the result is cut to 80 characters, so "my
        // app.apk" becomes "my_app.apk". An empty name falls back to the default.
        val safeName = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)
            .ifBlank { "nex-update.apk" }
        val finalFile = File(dir(ctx), safeName)
        cancelled = false

        worker = Thread {
            try {
                // Une version antérieure vérifiée reste rejouable sans réseau.
                if (finalFile.exists() && sha256Of(finalFile) == expected) {
                    // A cached file must still name this package with a newer version code.
                    // verifyPackage deletes it otherwise, so an old file is not offered again once
                    // the app has moved past it.
                    verifyPackage(ctx, finalFile)
                    return@Thread done(finalFile.absolutePath, null)
                }
                // Removes older downloads, keeping only this name's .part file, which outputStream
                // below truncates and rewrites from the start.
                dir(ctx).listFiles()?.forEach {
                    if (it.name != "$safeName.part") it.delete()
                }
                val part = File(dir(ctx), "$safeName.part")
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(65536)
                var conn = (URL(url).openConnection() as HttpURLConnection)
                var redirects = 0
                var code = 0
                while (true) {
                    conn.connectTimeout = 15_000
                    conn.readTimeout = 30_000
                    // Redirects are followed by hand so that each hop's scheme is checked before
                    // the code connects to it.
                    conn.instanceFollowRedirects = false
                    conn.setRequestProperty("Accept-Encoding", "identity")
                    code = conn.responseCode
                    // Follows at most five redirects: redirects goes from 0 to 5 over five 3xx
                    // replies. A sixth 3xx breaks out with that code, which then fails below as
                    // E_HTTP_3xx.
                    if (code !in 300..399 || redirects++ >= 5) break
                    val location = conn.getHeaderField("Location")
                        ?: throw IllegalStateException("E_HTTP_$code").also { conn.disconnect() }
                    // A relative Location resolves against the hop that sent it.
                    val next = URL(conn.url, location)
                    if (next.protocol != "https" && !(debuggable && next.protocol == "http")) {
                        conn.disconnect()
                        throw IllegalStateException("E_URL")
                    }
                    conn.disconnect()
                    conn = (next.openConnection() as HttpURLConnection)
                }
                // Any final status other than 200, including 206, becomes E_HTTP_ followed by the
                // code.
                if (code != 200) throw IllegalStateException("E_HTTP_$code").also { conn.disconnect() }
                val total = conn.contentLengthLong
                var downloaded = 0L
                var lastReport = 0L
                conn.inputStream.use { input ->
                    part.outputStream().use { output ->
                        while (true) {
                            if (cancelled) throw InterruptedException("E_CANCELLED")
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            downloaded += read
                            val now = System.currentTimeMillis()
                            // Limits progress callbacks to about four per second. The first chunk
                            // always reports because lastReport starts at 0.
                            if (now - lastReport > 250) {
                                onProgress(downloaded, total)
                                lastReport = now
                            }
                        }
                    }
                }
                conn.disconnect()
                // The final report is always sent, and an unknown length is replaced by the byte
                // count: a total of -1 with 3000000 bytes read gives (3000000, 3000000).
                onProgress(downloaded, if (total > 0) total else downloaded)
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (actual != expected) {
                    part.delete()
                    throw IllegalStateException("E_CHECKSUM")
                }
                if (finalFile.exists()) finalFile.delete()
                if (!part.renameTo(finalFile)) throw IllegalStateException("E_IO")
                verifyPackage(ctx, finalFile)
                done(finalFile.absolutePath, null)
            } catch (e: InterruptedException) {
                File(dir(ctx), "$safeName.part").delete()
                done(null, "E_CANCELLED")
            } catch (e: Exception) {
                // Codes thrown by this object pass through unchanged. Other failures, such as
                // timeouts or I/O errors, are reported as E_NETWORK.
                val msg = e.message ?: ""
                done(null, if (msg.startsWith("E_")) msg else "E_NETWORK")
            } finally {
                // Runs after done, so a download started from inside done still sees the worker as
                // alive and gets E_BUSY.
                worker = null
            }
        }.apply {
            name = "nex-updater"
            isDaemon = true
            start()
        }
    }

    /** Vérifie le MÊME paquet que l'app et un versionCode STRICTEMENT supérieur. */
    private fun verifyPackage(ctx: Context, file: File) {
        val archive = ctx.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            ?: throw IllegalStateException("E_PACKAGE").also { file.delete() }
        val installed = packageInfo(ctx, ctx.packageName)
        // Equal versions are rejected: with 41 installed, an archive at 41 fails and one at 42
        // passes.
        if (archive.packageName != ctx.packageName ||
            versionCodeOf(archive) <= versionCodeOf(installed)
        ) {
            file.delete()
            throw IllegalStateException("E_PACKAGE")
        }
    }

    /**
     * Returns true below API 26 without asking. From API 26 it reflects the per-app install
     * permission that openInstallSettings lets the user grant.
     */
    fun canInstall(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            ctx.packageManager.canRequestPackageInstalls()

    fun openInstallSettings(ctx: Context) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Ouvre l'INSTALLEUR SYSTÈME sur un fichier du dossier de mises à jour
     *  (intervention utilisateur). */
    fun install(ctx: Context, path: String) {
        val file = File(path)
        val mine = dir(ctx).canonicalFile
        // The canonical parent must be the updates folder itself, so paths through .., symlinks or
        // subfolders give E_FILE.
        if (!file.exists() || file.canonicalFile.parentFile != mine) {
            throw IllegalStateException("E_FILE")
        }
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}$AUTHORITY_SUFFIX", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(intent)
    }

    private fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun packageInfo(ctx: Context, pkg: String): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            ctx.packageManager.getPackageInfo(pkg, 0)
        }

    private fun versionCodeOf(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
}
