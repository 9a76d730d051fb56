/*
 * Writes app-side diagnostic lines and uncaught-exception reports to a rotating crash log in the
 * diagnostics folder. It reads those logs back together with the native log files as one report.
 * install must run first, because it sets the shared directory, passes its path to the engine and
 * chains the crash handler.
 */
package app.zentelin.ssh

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.time.Instant

object NativeDiagnostics {
    private const val TAG = "MeltaNix"
    private const val CRASH_LOG = "crash-diagnostics.log"
    private const val CRASH_ARCHIVE = "crash-diagnostics.log.1"
    private const val NATIVE_LOG = "native-diagnostics.log"
    private const val NATIVE_ARCHIVE = "native-diagnostics.log.1"
    private const val MAX_FILE_BYTES = 512L * 1024L
    private const val MAX_READ_BYTES = 256L * 1024L
    private val lock = Any()
    private var directory: File? = null

    fun install(context: Context) {
        val directory = File(context.applicationContext.filesDir, "diagnostics")
        synchronized(lock) { this.directory = directory }
        directory.mkdirs()

        // An engine failure here is only logged, so the crash handler is still installed.
        runCatching {
            AndroidSSHRuntime.engine.setDiagnosticsDirectory(directory.absolutePath)
        }.onFailure { error ->
            Log.w(TAG, "diagnostics directory rejected by engine", error)
        }
        installUncaughtExceptionHandler(directory)
    }

    private fun installUncaughtExceptionHandler(directory: File) {
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // runCatching keeps a failed write from stopping the exception from reaching the
                // previously installed handler.
                appendCrash(
                    directory,
                    "Uncaught exception on thread ${thread.name}\n" +
                        "device=${Build.MANUFACTURER} ${Build.MODEL} android=${Build.VERSION.RELEASE} " +
                        "(SDK ${Build.VERSION.SDK_INT})\n${Log.getStackTraceString(error)}\n",
                )
            }
            previousHandler?.uncaughtException(thread, error)
        }
    }

    fun record(kind: String, message: String) {
        // Records are silently dropped until install has set the directory.
        val directory = synchronized(lock) { directory } ?: return
        appendCrash(directory, "[$kind] ${message.trimEnd()}\n")
    }

    fun read(context: Context): String {
        val directory = synchronized(lock) { directory } ?: File(context.applicationContext.filesDir, "diagnostics")
        val output = StringBuilder()
        appendSection(output, readFile(File(directory, NATIVE_ARCHIVE)), "native diagnostics (previous)")
        appendSection(output, readFile(File(directory, NATIVE_LOG)), "native diagnostics")

        val crashOutput = StringBuilder()
        appendSection(crashOutput, readFile(File(directory, CRASH_ARCHIVE)), "crash diagnostics (previous)")
        appendSection(crashOutput, readFile(File(directory, CRASH_LOG)), "crash diagnostics")
        // Native sections come before crash sections, each oldest first, and blank files are
        // skipped, so with no logs the result is just a newline.
        return "$output\n$crashOutput".trim() + "\n"
    }

    fun clear(context: Context) {
        val directory = synchronized(lock) { directory } ?: File(context.applicationContext.filesDir, "diagnostics")
        // Only the crash files are removed, and the native logs stay in place.
        File(directory, CRASH_LOG).delete()
        File(directory, CRASH_ARCHIVE).delete()
    }

    private fun appendCrash(directory: File, message: String) {
        synchronized(lock) {
            val log = File(directory, CRASH_LOG)
            // Rotation and append run under the lock so concurrent writers cannot interleave. For
            // example, a 524288-byte log replaces the deleted archive and a new log starts, so at
            // most two generations exist.
            if (log.length() >= MAX_FILE_BYTES) {
                val archive = File(directory, CRASH_ARCHIVE)
                archive.delete()
                log.renameTo(archive)
            }
            // Each entry is prefixed with the current UTC instant in ISO-8601 form.
            log.appendText("${Instant.now()} $message")
        }
    }

    private fun readFile(file: File): String {
        if (!file.exists()) return ""
        return runCatching {
            val bytes = file.readBytes()
            // Larger files keep only their last 256 KiB, marked by a leading ellipsis line.
            if (bytes.size <= MAX_READ_BYTES) {
                String(bytes)
            } else {
                "...\n" + String(bytes.copyOfRange(bytes.size - MAX_READ_BYTES.toInt(), bytes.size))
            }
        }.getOrElse { error -> "failed to read ${file.name}: ${error.message}" }
    }

    private fun appendSection(output: StringBuilder, contents: String, title: String) {
        if (contents.isBlank()) return
        if (output.isNotEmpty()) output.appendLine()
        output.appendLine("===== $title =====")
        output.append(contents.trimEnd())
        output.appendLine()
    }
}
