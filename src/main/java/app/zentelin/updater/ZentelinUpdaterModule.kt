/*
 * Exposes an Expo module through which JavaScript reads the running app's identity, checks or
 * opens the unknown-sources install setting, checks a downloaded APK and passes it to the system
 * installer. verifyApk and installApk both pass the file through resolvePrivateApk and then
 * verifyPackage, which compares the archive's package name, versionCode and signing certificates
 * with the installed app. Only verifyApk also compares the file's SHA-256 with an expected hash,
 * and installApk does not do so itself. The top-level helpers choose PackageManager calls and
 * flags by API level and turn digests into lowercase hex.
 */
package app.zentelin.updater

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest

class ZentelinUpdaterModule : Module() {
    /**
     * Evaluated on each access, so once the React context is gone every function that touches it
     * fails with ReactContextLost.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() =
        ModuleDefinition {
            Name("ZentelinUpdater")

            AsyncFunction("getCurrentAppInfo") {
                val packageInfo =
                    context.packageManager.getInstalledPackageInfo(
                        context.packageName,
                        signingFlags(),
                    )
                // versionCode is sent as a Double because JavaScript has only one number type,
                // which is exact up to 2^53.
                return@AsyncFunction mapOf(
                    "packageName" to packageInfo.packageName,
                    "versionName" to (packageInfo.versionName ?: ""),
                    "versionCode" to packageInfo.longVersionCodeCompat().toDouble(),
                    "signerSha256" to packageInfo.signerSha256(),
                    "distribution" to distribution(),
                )
            }

            AsyncFunction("canRequestPackageInstalls") {
                // Always true below Android O, where installing from unknown sources is not a
                // per-app setting.
                return@AsyncFunction canRequestPackageInstalls()
            }

            AsyncFunction("openInstallPermissionSettings") {
                // Below Android O the call does nothing and resolves normally.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val intent =
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${context.packageName}"),
                        )
                    // throwingActivity throws when no activity is in the foreground, so the
                    // promise is rejected.
                    appContext.throwingActivity.startActivity(intent)
                }
            }

            // The versionCode and path are checked before switching to the IO dispatcher. A hash
            // mismatch is then reported before the archive is parsed.
            AsyncFunction("verifyApk").Coroutine { fileUri: String, expectedPackageName: String, expectedVersionCode: Double, expectedSha256: String ->
                val versionCode = expectedVersionCode.toVersionCode()
                val file = resolvePrivateApk(fileUri)
                withContext(Dispatchers.IO) {
                    val actualSha256 = file.sha256()
                    // Case is ignored because sha256() emits lowercase hex, so an uppercase
                    // expected hash still matches.
                    if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
                        throw UpdaterValidationException("APK SHA-256 does not match the update manifest")
                    }
                    val packageInfo = verifyPackage(file, expectedPackageName, versionCode)
                    mapOf(
                        "packageName" to packageInfo.packageName,
                        "versionName" to (packageInfo.versionName ?: ""),
                        "versionCode" to packageInfo.longVersionCodeCompat().toDouble(),
                        "sha256" to actualSha256,
                        "signerSha256" to packageInfo.signerSha256(),
                    )
                }
            }

            // The file URI is used for the checks, and the content URI is what the installer
            // receives.
            AsyncFunction("installApk") { fileUri: String, contentUri: String, expectedPackageName: String, expectedVersionCode: Double ->
                val versionCode = expectedVersionCode.toVersionCode()
                val file = resolvePrivateApk(fileUri)
                verifyPackage(file, expectedPackageName, versionCode)

                // Checked after package verification, so a wrong APK is reported even when the
                // permission is missing.
                if (!canRequestPackageInstalls()) {
                    throw UpdaterValidationException("Zentelin is not allowed to install apps from unknown sources")
                }

                val parsedContentUri = Uri.parse(contentUri)
                // The authority must match exactly. For package com.example, that is
                // com.example.FileSystemFileProvider.
                val expectedAuthority = "${context.packageName}.FileSystemFileProvider"
                if (parsedContentUri.scheme != "content" || parsedContentUri.authority != expectedAuthority) {
                    throw UpdaterValidationException("APK content URI does not belong to the Zentelin FileProvider")
                }

                val installIntent =
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(parsedContentUri, "application/vnd.android.package-archive")
                        // The read grant lets the installer open the content URI. NEW_TASK is
                        // added so it starts as its own task.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                // A null result means no activity handles an ACTION_VIEW for the APK MIME type.
                if (installIntent.resolveActivity(context.packageManager) == null) {
                    throw UpdaterValidationException("No APK installer is available on this device")
                }
                appContext.throwingActivity.startActivity(installIntent)
            }
        }

    private fun canRequestPackageInstalls(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /**
     * Reports "direct" when the manifest requests REQUEST_INSTALL_PACKAGES. It reports "store"
     * otherwise, including when requestedPermissions is null because no permissions are requested.
     */
    private fun distribution(): String {
        val packageInfo = context.packageManager.getInstalledPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        val hasInstallPermission =
            packageInfo.requestedPermissions?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES) == true
        return if (hasInstallPermission) "direct" else "store"
    }

    private fun resolvePrivateApk(fileUri: String): File {
        val parsedUri = Uri.parse(fileUri)
        if (parsedUri.scheme != "file" || parsedUri.path.isNullOrBlank()) {
            throw UpdaterValidationException("APK must use a file URI in the app's private directory")
        }

        // canonicalFile resolves ".." segments and symlinks before the prefix check, so
        // cache/../other.apk is judged by its real location.
        val file = File(requireNotNull(parsedUri.path)).canonicalFile
        val allowedRoots = listOf(context.cacheDir.canonicalFile, context.filesDir.canonicalFile)
        val isPrivate =
            allowedRoots.any { root ->
                file.path == root.path || file.path.startsWith(root.path + File.separator)
            }
        if (!isPrivate) {
            throw UpdaterValidationException("APK is outside Zentelin's private directory")
        }
        if (!file.isFile || !file.name.endsWith(".apk", ignoreCase = true)) {
            throw UpdaterValidationException("APK file does not exist or has an invalid extension")
        }
        return file
    }

    private fun verifyPackage(
        file: File,
        expectedPackageName: String,
        expectedVersionCode: Long,
    ): PackageInfo {
        val archivePackageInfo =
            context.packageManager.getArchivePackageInfo(file.path, signingFlags())
                ?: throw UpdaterValidationException("Unable to read APK package information")
        // The second test also requires the expected name to be this app's own package, so only an
        // APK of this same app is accepted.
        if (archivePackageInfo.packageName != expectedPackageName || expectedPackageName != context.packageName) {
            throw UpdaterValidationException("APK package name does not match: ${archivePackageInfo.packageName}")
        }
        // Exact equality is required, so any versionCode other than the expected one is rejected.
        if (archivePackageInfo.longVersionCodeCompat() != expectedVersionCode) {
            throw UpdaterValidationException("APK versionCode does not match the update manifest")
        }

        val currentSignerHashes =
            context.packageManager
                .getInstalledPackageInfo(context.packageName, signingFlags())
                .signerSha256()
                .toSet()
        val candidateSignerHashes = archivePackageInfo.signerSha256().toSet()
        // If either set is empty, the APK is rejected. Otherwise one shared certificate hash is
        // enough, e.g. the installed signer appearing in the candidate's rotation history.
        if (currentSignerHashes.isEmpty() || candidateSignerHashes.isEmpty() ||
            currentSignerHashes.intersect(candidateSignerHashes).isEmpty()
        ) {
            throw UpdaterValidationException("APK signing certificate does not match the current Zentelin installation")
        }
        return archivePackageInfo
    }
}

/**
 * Rejections in JavaScript carry the code ERR_UPDATER_VALIDATION together with the message.
 */
class UpdaterValidationException(message: String) : CodedException("ERR_UPDATER_VALIDATION", message)

/**
 * From Android P, GET_SIGNING_CERTIFICATES fills signingInfo; older releases fill signatures
 * through GET_SIGNATURES.
 */
@Suppress("DEPRECATION")
private fun signingFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

/**
 * From Android 13 the PackageInfoFlags overload is used, with the same flags widened to Long.
 */
@Suppress("DEPRECATION")
private fun PackageManager.getInstalledPackageInfo(packageName: String, flags: Int): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        getPackageInfo(packageName, flags)
    }

/**
 * Returns null when the file cannot be parsed as a package archive, and verifyPackage turns that
 * into a validation error.
 */
@Suppress("DEPRECATION")
private fun PackageManager.getArchivePackageInfo(path: String, flags: Int): PackageInfo? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        getPackageArchiveInfo(path, flags)
    }

/**
 * From Android P, longVersionCode also carries versionCodeMajor in its high 32 bits.
 */
@Suppress("DEPRECATION")
private fun PackageInfo.longVersionCodeCompat(): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()

// Hex SHA-256 of each signing certificate.
@Suppress("DEPRECATION")
private fun PackageInfo.signerSha256(): List<String> {
    val certificates =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // With several signers all current signers are hashed. Otherwise the rotation history
            // is hashed, so earlier certificates count too. A null signingInfo gives an empty
            // list.
            signingInfo?.let { if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory }
        } else {
            signatures
        }
    // One digest instance is created per certificate, because a MessageDigest keeps state between
    // calls.
    return certificates.orEmpty().map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).toHex() }
}

// The expected versionCode arrives from JS as a number: only a whole positive one is a versionCode.
private fun Double.toVersionCode(): Long {
    // Examples: 42.0 becomes 42, while 3.5, 0.0, -1.0 and NaN are rejected.
    if (isNaN() || this < 1.0 || this % 1.0 != 0.0 || this > Long.MAX_VALUE.toDouble()) {
        throw UpdaterValidationException("Expected versionCode must be a whole positive number")
    }
    return toLong()
}

private fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // The file is read in DEFAULT_BUFFER_SIZE chunks, so the whole APK is never held in memory.
    // read returns -1 at end of file.
    inputStream().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().toHex()
}

/**
 * %02x prints each byte as two lowercase hex digits, with negative bytes printed as their unsigned
 * value (for example -1 becomes ff). A SHA-256 digest therefore gives 64 characters.
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
