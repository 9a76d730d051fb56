/*
 * Tests the ZentelinFiles module through ExpoHost against Robolectric's MediaStore provider. Files
 * are written into the private directory the module reports, published into Downloads, and then
 * listed, deleted, shared and opened. Each refusal is checked by both its code and its message.
 * Helpers build private files, publish and read back the new download URI, make raw Downloads
 * rows, and insert a row owned by another package.
 */
package app.zentelin.files

import android.content.AttributionSource
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import app.zentelin.examples.ExpoHost
import expo.modules.kotlin.exception.CodedException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class ZentelinFilesModuleTest {
  /**
   * JUnit makes a new instance for each test method, so each test gets its own host and freshly
   * created modules.
   */
  private val host = ExpoHost()
  private val context = host.activity.applicationContext
  private val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

  private fun call(function: String, vararg args: Any?) = host.call("ZentelinFiles", function, *args)

  private fun privateFile(name: String, text: String = name) =
    Uri.fromFile(File(Uri.parse(call("getPrivateDirectory") as String).path, name).apply { writeText(text) }).toString()

  /**
   * Treats the last listed download as the one just published. Each test calls it on Downloads
   * that hold nothing else the module lists.
   */
  private fun publish(name: String): String {
    call("publishDownload", privateFile(name), name)
    @Suppress("UNCHECKED_CAST")
    return (call("listDownloads") as List<Map<String, Any?>>).last()["uri"] as String
  }

  private fun refuses(message: String, block: () -> Unit) {
    val error = assertThrows(CodedException::class.java) { block() }
    // The code and message are compared as one pair, so a failure reports both values together.
    assertEquals("ERR_ZENTELIN_FILE" to message, error.code to error.message)
  }

  /**
   * By default a row sits in the module's folder and is not pending; the tests change one of the
   * two to make rows the list must skip.
   */
  private fun row(name: String, path: String = "Download/Zentelin/", pending: Int = 0) = ContentValues().apply {
    put(MediaColumns.DISPLAY_NAME, name)
    put(MediaColumns.RELATIVE_PATH, path)
    put(MediaColumns.IS_PENDING, pending)
  }

  // Another app's download, inserted through the provider's binder with that app as the caller.
  private fun otherAppsDownload(): Uri {
    // The other package shares this process's uid, so only the package name marks the row as
    // someone else's.
    val app = ApplicationInfo().apply { packageName = "com.other"; uid = Process.myUid() }
    shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = app.packageName; applicationInfo = app })
    val caller = AttributionSource.Builder(Process.myUid()).setPackageName(app.packageName).build()
    // The insert goes through the provider's binder with an AttributionSource, so the row records
    // com.other as its owner rather than this app.
    return ShadowContentResolver.getProvider(downloads).iContentProvider.insert(caller, downloads, row("b.txt"), null)
  }

  @Test
  fun privateDirectoryIsInTheAppsFiles() {
    val directory = File(context.filesDir, "zentelin-private")
    assertEquals(Uri.fromFile(directory).toString(), call("getPrivateDirectory"))
    assertTrue(directory.isDirectory)
  }

  @Test
  fun publishKeepsTwoDownloadsOfOneName() {
    assertEquals("notes.txt", call("publishDownload", privateFile("a", "first"), "notes.txt"))
    // A second download of the same name gets " (1)" before the extension; the first file is kept.
    assertEquals("notes (1).txt", call("publishDownload", privateFile("b", "second"), "notes.txt"))
    // In a fresh provider the second insert has id 2, so this reads back the second file's bytes.
    val second = context.contentResolver.openInputStream(Uri.parse("$downloads/2"))!!.use { String(it.readBytes()) }
    assertEquals("second", second)
  }

  @Test
  fun listShowsOnlyThisAppsFinishedDownloads() {
    val uri = publish("a.txt")
    // A pending row, a row outside Download/Zentelin/, and another app's row: three entries the
    // list must leave out.
    context.contentResolver.insert(downloads, row("pending.txt", pending = 1))
    context.contentResolver.insert(downloads, row("elsewhere.txt", path = "Download/"))
    otherAppsDownload()
    val listed = call("listDownloads") as List<*>
    assertEquals(1, listed.size)
    val download = listed[0] as Map<*, *>
    // Size 5 comes from privateFile's default text "a.txt"; the MIME type follows the extension.
    assertEquals(listOf(uri, "a.txt", 5L, "text/plain"), listOf("uri", "name", "size", "mimeType").map(download::get))
  }

  @Test
  fun deleteRemovesOnlyZentelinDownloads() {
    val uri = publish("a.txt")
    call("deleteDownload", uri)
    assertEquals(emptyList<Any>(), call("listDownloads"))
    // Deleting the same URI a second time is refused, as is another app's row, which is reported
    // as missing rather than foreign.
    refuses("The downloaded file does not exist.") { call("deleteDownload", uri) }
    refuses("The downloaded file does not exist.") { call("deleteDownload", otherAppsDownload().toString()) }
    // A URI from the images collection fails the Downloads check before any lookup.
    refuses("The downloaded file URI is invalid.") { call("deleteDownload", "content://media/external_primary/images/media/1") }
  }

  @Test
  fun shareStartsAChooserForTheDownload() {
    val uri = publish("a.txt")
    call("shareDownload", uri, "Share a.txt")
    // The module starts a chooser wrapping the ACTION_SEND intent, not the send intent itself.
    val chooser = shadowOf(host.activity).nextStartedActivity
    @Suppress("DEPRECATION")
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_CHOOSER to "Share a.txt", chooser.action to chooser.getStringExtra(Intent.EXTRA_TITLE))
    @Suppress("DEPRECATION")
    assertEquals(listOf(Intent.ACTION_SEND, "text/plain", uri), listOf(send.action, send.type, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString()))
  }

  @Test
  fun openFileNeedsAViewer() {
    val file = privateFile("a.txt")
    // With no activity declaring ACTION_VIEW for text/plain, opening is refused.
    refuses("No application is available to open this file type.") { call("openFile", file, null) }
    val viewer = ComponentName("com.viewer", "com.viewer.View")
    shadowOf(context.packageManager).addActivityIfNotPresent(viewer)
    shadowOf(context.packageManager).addIntentFilterForActivity(
      viewer,
      IntentFilter(Intent.ACTION_VIEW, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) },
    )
    call("openFile", file, null)
    val view = shadowOf(host.activity).nextStartedActivity
    // The private file reaches the viewer as a content URI under the provider's "files" root, with
    // its path relative to filesDir.
    assertEquals("content://app.zentelin.FileSystemFileProvider/files/zentelin-private/a.txt", view.dataString)
    assertEquals("text/plain", view.type)
  }

  @Test
  fun publishTakesOnlyExistingPrivateFiles() {
    // A file in cacheDir is outside the private directory and gets the same refusal as a missing
    // file.
    val outside = Uri.fromFile(File(context.cacheDir, "a.txt").apply { writeText("a") }).toString()
    refuses("The local file does not exist or cannot be opened.") { call("publishDownload", outside, "a.txt") }
    val missing = privateFile("gone.txt").also { File(Uri.parse(it).path!!).delete() }
    refuses("The local file does not exist or cannot be opened.") { call("publishDownload", missing, "gone.txt") }
    // Neither refused publish left a row behind.
    assertEquals(emptyList<Any>(), call("listDownloads"))
  }
}
