// Stand-in for the device's APK archive parsing with signing certificates (PackageManager.getPackageArchiveInfo):
// Robolectric reads an APK's package name and versionCode but answers null once GET_SIGNING_CERTIFICATES is asked for.
// This answers Robolectric's PackageInfo without that flag and adds the signers of the APK's v1 (JAR) signature, read
// with java.util.jar. The PackageInfoFlags overload is declared on PackageManager (not ApplicationPackageManager), so
// this shadows PackageManager, keeping Robolectric's ShadowPackageManager as its base; the method is static because
// a package manager's shadow instance stays Robolectric's ShadowApplicationPackageManager.
package app.zentelin.device

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import java.io.File
import java.util.jar.JarFile
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(PackageManager::class)
class ShadowArchivePackageManager : ShadowPackageManager() {
  @ForType(PackageManager::class)
  interface Real {
    @Direct
    fun getPackageArchiveInfo(path: String, flags: PackageManager.PackageInfoFlags): PackageInfo?
  }

  companion object {
    @JvmStatic
    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    fun getPackageArchiveInfo(path: String, flags: PackageManager.PackageInfoFlags): PackageInfo? {
      val signing = PackageManager.GET_SIGNING_CERTIFICATES.toLong()
      val plain = PackageManager.PackageInfoFlags.of(flags.value and signing.inv())
      val info = reflector(Real::class.java, RuntimeEnvironment.getApplication().packageManager)
        .getPackageArchiveInfo(path, plain)
      if (info == null || flags.value and signing == 0L) return info
      info.signingInfo = signingInfo(jarSigners(path) ?: return null)
      return info
    }

    // The certificates that signed every entry of the APK; null when an entry is unsigned, signed by others or altered.
    private fun jarSigners(path: String): List<Signature>? =
      try {
        JarFile(path, true).use { jar ->
          jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
            jar.getInputStream(entry).use { it.readAllBytes() }
            entry.codeSigners?.map { Signature(it.signerCertPath.certificates[0].encoded) }?.toSet()
          }.distinct().singleOrNull()?.toList()
        }
      } catch (e: SecurityException) {
        null
      }

    // Robolectric's SigningInfo answers the signers set on its shadow.
    private fun signingInfo(signers: List<Signature>) = SigningInfo().also { shadowOf(it).setSignatures(signers.toTypedArray()) }

    // The device's side of an update, for the host and the tests: the installed app signed with [certificate] (DER),
    // a package installer for APKs, and "install unknown apps" allowed for the app.
    fun setUpUpdates(context: Context, certificate: File) {
      val packageManager = shadowOf(context.packageManager)
      packageManager.getInternalMutablePackageInfo(context.packageName).signingInfo =
        signingInfo(listOf(Signature(certificate.readBytes())))
      val installer = ComponentName("com.android.packageinstaller", "InstallStart")
      packageManager.addActivityIfNotPresent(installer)
      packageManager.addIntentFilterForActivity(
        installer,
        IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive").apply { addCategory(Intent.CATEGORY_DEFAULT) },
      )
      packageManager.setCanRequestPackageInstalls(true)
    }
  }
}
