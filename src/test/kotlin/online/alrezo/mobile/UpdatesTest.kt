package online.alrezo.mobile

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
  private val server = Server()
  /**
   * The update package comes from the test resources, and its SHA-256 is the default expected
   * checksum.
   */
  private val update = javaClass.getResource("/update.apk")!!.readBytes()
  private val nex = App.nexNative()

  @After
  fun stop() = server.close()

  private fun sha256(bytes: ByteArray) =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  private fun debuggable() {
    App.application.applicationInfo.flags = App.application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
  }

  /** Settles once the updater's worker has ended too, so the next download isn't busy. */
  private fun download(url: String, sha: String = sha256(update), name: String = "nex-2.apk") =
    App.call { nex.downloadUpdate(url, sha, name, it) }.also { workerEnded() }

  /**
   * Polls until no thread named nex-updater is alive.
   */
  private fun workerEnded() = App.idleUntil { Thread.getAllStackTraces().keys.none { it.name == "nex-updater" } }

  @Test
  fun appInfoComesFromTheManifest() {
    val info = JSONObject(App.call(nex::getAppInfo).value as String)
    assertEquals(1, info.getInt("versionCode"))
    assertEquals("1.0.0", info.getString("versionName"))
    assertEquals("online.alrezo.mobile", info.getString("packageName"))
    // debug is false here, since this test does not set the debuggable flag.
    assertEquals(false, info.getBoolean("debug"))
  }

  @Test
  fun downloadUpdateVerifiesAndReportsProgress() {
    debuggable()
    server.serve("/nex.apk", update)
    val path = download("${server.url}/nex.apk").value as String
    assertEquals(sha256(update), sha256(File(path).readBytes()))
    val last = JSONObject(App.events("NexNative.updateProgress").last())
    // The last progress event has received equal to total, and both equal the package size.
    assertEquals(update.size.toLong(), last.getLong("received"))
    assertEquals(update.size.toLong(), last.getLong("total"))
    // A second download with the same checksum returns the same path without a new request, so the
    // server counts one hit.
    assertEquals(path, download("${server.url}/nex.apk").value)
    assertEquals(1, server.hits.get())
  }

  @Test
  fun downloadUpdateRejects() {
    server.serve("/nex.apk", update)
    assertEquals("E_URL", download("${server.url}/nex.apk").code)
    debuggable()
    // A malformed checksum is rejected before any request, as the zero hit count shows. A
    // well-formed one that doesn't match fails after the download.
    assertEquals("E_CHECKSUM", download("${server.url}/nex.apk", "abc").code)
    assertEquals(0, server.hits.get())
    assertEquals("E_CHECKSUM", download("${server.url}/nex.apk", "0".repeat(64)).code)
    val current = File("target/resources.ap_").readBytes()
    server.serve("/old.apk", current)
    // A file whose checksum matches is still refused with E_PACKAGE.
    assertEquals("E_PACKAGE", download("${server.url}/old.apk", sha256(current)).code)
    server.serve("/gone.apk", status = 404)
    assertEquals("E_HTTP_404", download("${server.url}/gone.apk").code)
  }

  @Test
  fun aSecondDownloadIsBusyAndCancelEndsTheFirst() {
    debuggable()
    // One MiB sent 16 KiB every 20 ms takes 64 chunks, about 1.3 s, which keeps the first download
    // running.
    server.serve("/slow.apk", ByteArray(1 shl 20), chunkDelayMs = 20)
    val first = App.send { nex.downloadUpdate("${server.url}/slow.apk", sha256(update), "slow.apk", it) }
    assertEquals("E_BUSY", App.call { nex.downloadUpdate("${server.url}/slow.apk", sha256(update), "b.apk", it) }.code)
    nex.cancelUpdateDownload()
    // first() stays null until the cancelled download settles; the test then waits for its thread
    // to end.
    App.idleUntil { first() != null }
    workerEnded()
    assertEquals("E_CANCELLED", first()!!.code)
  }

  @Test
  fun redirectsResolveAgainstTheHopThatSentThem() {
    debuggable()
    Server().use { other ->
      server.serve("/start", status = 302, location = "${other.url}/next")
      // A relative Location from the second server must resolve against that server, not against
      // the first URL's host.
      other.serve("/next", status = 302, location = "/files/nex.apk")
      other.serve("/files/nex.apk", update)
      // A relative redirect on the same server resolves against that server too.
      server.serve("/here", status = 302, location = "/nex.apk")
      server.serve("/nex.apk", update)
      assertEquals(sha256(update), sha256(File(download("${server.url}/start").value as String).readBytes()))
      assertEquals(sha256(update), sha256(File(download("${server.url}/here", name = "b.apk").value as String).readBytes()))
    }
  }

  @Test
  fun installOpensTheSystemInstallerForVerifiedFiles() {
    debuggable()
    server.serve("/nex.apk", update)
    val path = download("${server.url}/nex.apk").value as String
    assertEquals(null, App.call { nex.installUpdate(path, it) }.code)
    val installer = shadowOf(App.application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    // The installer gets a content URI for the file under the updates authority, rather than a
    // file path.
    assertEquals("content://online.alrezo.mobile.updates/updates/nex-2.apk", installer.data.toString())
    assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    val outside = File(App.application.cacheDir, "x.apk").apply { writeBytes(update) }
    // A valid package outside the updates folder is refused with E_INSTALL.
    assertEquals("E_INSTALL", App.call { nex.installUpdate(outside.path, it) }.code)
    nex.clearUpdateFiles()
    // Clearing empties the updates folder under filesDir.
    assertEquals(0, File(App.application.filesDir, "updates").list()!!.size)
  }

  @Test
  fun installPermission() {
    shadowOf(App.application.packageManager).setCanRequestPackageInstalls(true)
    // canInstallPackages mirrors the package manager's answer in both directions.
    assertEquals(true, App.call(nex::canInstallPackages).value)
    shadowOf(App.application.packageManager).setCanRequestPackageInstalls(false)
    assertEquals(false, App.call(nex::canInstallPackages).value)
    nex.openInstallPermissionSettings()
    val settings = shadowOf(App.application).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    // The permission screen opens for this package's own URI.
    assertEquals("package:online.alrezo.mobile", settings.dataString)
  }
}
