/*
 * Exercises the ZentelinUpdater module through the example host. It covers reading the installed
 * app's identity, the install-permission check and its settings intent, and verifying an APK
 * against an expected package name, versionCode and SHA-256. It also covers handing a verified APK
 * to the system installer through a content URI. Expected digests are computed from the APK and
 * certificate files themselves. Every refusal is expected as a CodedException with code
 * ERR_UPDATER_VALIDATION whose message names the check that failed.
 */
package app.zentelin.updater

import android.content.Intent
import android.provider.Settings
import app.zentelin.examples.ExpoHost
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The host copies the build's APKs (versionCode 2) to files/updates and signs the installed app (versionCode 1) with
// update.apk's key; foreign.apk has another key.
@RunWith(RobolectricTestRunner::class)
class ZentelinUpdaterModuleTest {
  private val host = ExpoHost()
  private val updates = File(host.activity.filesDir, "updates")
  private val update = "file://$updates/update.apk"
  /**
   * Initialised after host, which puts the APKs in place; declaring it above host would read a
   * file that is not there yet.
   */
  private val sha = sha256(File(updates, "update.apk"))
  /**
   * The digest of the DER certificate, at a path relative to the test's working directory.
   */
  private val signer = sha256(File("target/updater/zentelin.der"))
  private val contentUri = "content://app.zentelin.FileSystemFileProvider/files/updates/update.apk"

  /**
   * Lowercase hex with two digits per byte, so a SHA-256 gives 64 characters.
   */
  private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

  private fun call(function: String, vararg args: Any?) = host.call("ZentelinUpdater", function, *args)

  private fun rejects(message: String, function: String, vararg args: Any?) {
    // assertThrows returns the thrown exception, and its message is passed as the failure text
    // when the contains check fails.
    val error = assertThrows(CodedException::class.java) { call(function, *args) }
    assertEquals("ERR_UPDATER_VALIDATION", error.code)
    assertTrue(error.message, error.message!!.contains(message))
  }

  @Test
  fun getCurrentAppInfo() {
    // versionCode is expected as the Double 1.0; map equality would fail on an Integer 1.
    val info = mapOf("packageName" to "app.zentelin", "versionName" to "1.0.0", "versionCode" to 1.0, "signerSha256" to listOf(signer), "distribution" to "direct")
    assertEquals(info, call("getCurrentAppInfo"))
  }

  @Test
  fun canRequestPackageInstallsFollowsTheDevice() {
    assertEquals(true, call("canRequestPackageInstalls"))
    shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(false)
    assertEquals(false, call("canRequestPackageInstalls"))
    // Apart from the permission, these arguments are the ones installApkStartsTheInstaller
    // accepts, so only the permission can cause this refusal.
    rejects("not allowed", "installApk", update, contentUri, "app.zentelin", 2.0)
  }

  @Test
  fun openInstallPermissionSettings() {
    call("openInstallPermissionSettings")
    val intent = shadowOf(host.activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals("package:app.zentelin", intent.dataString)
  }

  @Test
  fun verifyApk() {
    val info = mapOf("packageName" to "app.zentelin", "versionName" to "1.0.0", "versionCode" to 2.0, "sha256" to sha, "signerSha256" to listOf(signer))
    // The expected digest is passed in uppercase and accepted, so the comparison ignores hex case,
    // and the result reports it in lowercase.
    assertEquals(info, call("verifyApk", update, "app.zentelin", 2.0, sha.uppercase()))
  }

  @Test
  fun installApkStartsTheInstaller() {
    call("installApk", update, contentUri, "app.zentelin", 2.0)
    val intent = shadowOf(host.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(contentUri, intent.dataString)
    assertEquals("application/vnd.android.package-archive", intent.type)
    // The grant flag gives the installer read access to the content URI.
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun updaterChecks() {
    // update.bin is a byte-for-byte copy, so only its extension can fail the check.
    File(updates, "update.apk").copyTo(File(updates, "update.bin"))
    // A well-formed 64-hex-digit digest that is not the APK's.
    rejects("SHA-256", "verifyApk", update, "app.zentelin", 2.0, "0".repeat(64))
    rejects("package name", "verifyApk", update, "app.other", 2.0, sha)
    // The APK carries versionCode 2, so an expected 3 is a mismatch.
    rejects("versionCode", "verifyApk", update, "app.zentelin", 3.0, sha)
    // foreign.apk's own digest is passed, so only its signer differs.
    rejects("signing certificate", "verifyApk", "file://$updates/foreign.apk", "app.zentelin", 2.0, sha256(File(updates, "foreign.apk")))
    // The same APK outside the app's updates folder is refused for its location alone.
    rejects("outside", "verifyApk", "file://${File("target/updates/update.apk").absolutePath}", "app.zentelin", 2.0, sha)
    rejects("extension", "verifyApk", "file://$updates/update.bin", "app.zentelin", 2.0, sha)
    // 2.5 is not a whole number, so it is refused before any comparison.
    rejects("whole positive", "verifyApk", update, "app.zentelin", 2.5, sha)
    // A content URI under an authority other than the module's FileProvider is refused.
    rejects("FileProvider", "installApk", update, "content://app.zentelin.downloads/update.apk", "app.zentelin", 2.0)
  }
}
