/*
 * Robolectric tests drive Package.instance through install, uninstall, enable, disable, status,
 * stop and whitelist calls. Each test passes one Replies to its calls and reads the answers in
 * call order with next(), each a pair of result code and message. Package state is set up and
 * checked through the shadow package manager. Refusals are also checked by asserting that the
 * matching service was never started.
 */
package com.cybetra.homesdk.packageManager

import android.app.ActivityManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.StrictMode
import com.cybetra.homesdk.SecureHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PackageTest : SecureHost() {

    /**
     * Package name declared by the bundled archive; every install, status and uninstall assertion
     * keys on it.
     */
    private val pkg = "com.example.farecard"

    /**
     * Copies the archive from the test resources into the cache directory, overwriting any earlier
     * copy, and returns its path.
     */
    private fun apk(): String {
        val file = File(app.cacheDir, "farecard.apk")
        javaClass.getResourceAsStream("/stubs/device/farecard.apk")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.path
    }

    /**
     * Installed version name, or null when getPackageInfo throws NameNotFoundException.
     */
    private fun installed() = try {
        app.packageManager.getPackageInfo(pkg, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * Registers a package carrying only its name, enough for calls that first check it exists.
     */
    private fun preinstall() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    // The archive's package is installed silently, then uninstalled.
    @Test
    fun silentInstallAndUninstall() {
        val replies = Replies()
        Package.instance.silentPackageInstall(app, token, apk(), replies)
        assertEquals(Package.INSTALLER_RESULT_CODE to "Package Installation Success", replies.next())
        // 1.2 is the archive's version name, so reading it back shows the install reached the
        // package manager.
        assertEquals("1.2", installed())

        Package.instance.silentPackageUninstall(app, token, pkg, replies)
        assertEquals(Package.INSTALLER_RESULT_CODE to "Package Uninstallation Success", replies.next())
        assertEquals(null, installed())
    }

    // The device refuses an older archive and a system app's removal; both are reported.
    @Test
    fun refusedInstallAndUninstallAreReported() {
        // versionCode 9 makes the archive the older one, so its install is a downgrade, and
        // FLAG_SYSTEM in the application info is what makes the removal fail.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; longVersionCode = 9
            applicationInfo = ApplicationInfo().apply { packageName = pkg; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        val replies = Replies()
        Package.instance.silentPackageInstall(app, token, apk(), replies)
        assertEquals(Package.INSTALLER_RESULT_CODE to "Package Installation Failed", replies.next())
        Package.instance.silentPackageUninstall(app, token, pkg, replies)
        assertEquals(Package.INSTALLER_RESULT_CODE to "Package Uninstallation Failed", replies.next())
    }

    // Without the secure service the system installer gets the archive as a content URI: a file
    // URI throws on the device (its file URI check, on for apps targeting Android 7 or later).
    @Test
    fun unsecureInstallHandsInstallerContentUri() {
        // File URI exposure is made fatal just around this call, so a file URI given to the
        // installer would throw here.
        ReflectionHelpers.callStaticMethod<Unit>(StrictMode::class.java, "enableDeathOnFileUriExposure")
        Package.instance.unsecurePackageInstall(app, apk())
        ReflectionHelpers.callStaticMethod<Unit>(StrictMode::class.java, "disableDeathOnFileUriExposure")
        // apk() recopies the same resource, so the bytes the content URI yields must match the
        // file length.
        val archive = shadowOf(app).nextStartedActivity.data!!
        assertEquals(File(apk()).length(), app.contentResolver.openInputStream(archive)!!.use { it.readBytes() }.size.toLong())
    }

    // Disable, enable and the status the package manager then gives; stop.
    @Test
    fun disableEnableStatusStop() {
        preinstall()
        val replies = Replies()
        Package.instance.disablePackage(app, token, pkg, replies)
        // Disable and enable answer with the change code; status queries use a separate code and
        // spell out the state.
        assertEquals(Package.PACKAGE_STATUS_CHANGE_CODE to "$pkg Success", replies.next())
        Package.instance.getPackageStatus(app, token, pkg, replies)
        assertEquals(Package.PACKAGE_STATUS_RESULT_CODE to "$pkg is disabled", replies.next())
        Package.instance.enablePackage(app, token, pkg, replies)
        assertEquals(Package.PACKAGE_STATUS_CHANGE_CODE to "$pkg Success", replies.next())
        Package.instance.getPackageStatus(app, token, pkg, replies)
        assertEquals(Package.PACKAGE_STATUS_RESULT_CODE to "$pkg is enabled", replies.next())

        Package.instance.stopPackage(app, token, pkg, replies)
        assertEquals(Package.STOP_PROCESS_CODE to "$pkg process killed", replies.next())
        // settle() runs pending work before the shadow activity manager is read; backgroundPackage
        // is the name last passed to killBackgroundProcesses.
        settle()
        assertEquals(pkg, shadowOf(app.getSystemService(ActivityManager::class.java)).backgroundPackage)
    }

    // Whitelist rule, app permission whitelist, autostart pinning.
    @Test
    fun whitelistsAndAutostartPin() {
        preinstall()
        val replies = Replies()
        // The rule takes a JSON array of names; the same name passed bare is refused with the
        // listener registration error and the input echoed.
        Package.instance.enableWhitelistPackages(app, token, "[\"$pkg\"]", replies)
        assertEquals(Package.SET_WHITELIST_RULE_RESULT_CODE to "Setting Whitelist rule successful", replies.next())
        Package.instance.enableWhitelistPackages(app, token, pkg, replies)
        assertEquals(Package.LISTENER_REGISTRATION_ERROR to "Invalid whitelist package list: $pkg", replies.next())
        Package.instance.setWhitelistAppPermission(app, token, pkg, replies)
        assertEquals(Package.SET_WHITELIST_APP_PERMISSION_RESULT_CODE to "Package whitelisted successfully.", replies.next())
        Package.instance.clearWhitelistAppPermission(app, token, pkg, replies)
        assertEquals(Package.SET_WHITELIST_APP_PERMISSION_RESULT_CODE to "Package removed from whitelist successfully.", replies.next())
        Package.instance.setAppAutostartPinned(app, token, "2468", "", pkg, replies)
        assertEquals(Package.APP_AUTO_START_PINNING_CODE to "Success", replies.next())
    }

    @Test
    fun installChecksTheFileFirst() {
        val replies = Replies()
        // A missing path and a file that isn't an archive get different messages, so the two
        // checks are told apart.
        Package.instance.silentPackageInstall(app, token, "/no/such.apk", replies)
        assertEquals(Package.LISTENER_REGISTRATION_ERROR to "File not found at given location.", replies.next())
        val notApk = File(app.cacheDir, "notes.apk").apply { writeText("not an archive") }
        Package.instance.silentPackageInstall(app, token, notApk.path, replies)
        assertEquals(Package.LISTENER_REGISTRATION_ERROR to "Invalid APK file.", replies.next())
        // Neither refusal may start a service whose action ends in INSTALL_PACKAGE_SILENT, so both
        // checks run before anything is sent.
        assertTrue(shadowOf(app).allStartedServices.none { it.action?.endsWith("INSTALL_PACKAGE_SILENT") == true })
    }

    @Test
    fun unknownPackagesAreRefusedBeforeSending() {
        val replies = Replies()
        Package.instance.silentPackageUninstall(app, token, pkg, replies)
        // With nothing installed each call is refused locally, each with a different code.
        assertEquals(Package.LISTENER_REGISTRATION_ERROR to "packageName not found in system.", replies.next())
        Package.instance.disablePackage(app, token, pkg, replies)
        assertEquals(Package.PACKAGE_STATUS_CHANGE_LISTENER_CODE to "packageName not found in system.", replies.next())
        Package.instance.stopPackage(app, token, pkg, replies)
        assertEquals(Package.STOP_PROCESS_CODE to "packageName not found in system.", replies.next())
        Package.instance.getPackageStatus(app, token, pkg, replies)
        assertEquals(Package.PACKAGE_STATUS_RESULT_CODE to "$pkg is not installed", replies.next())
        // No started service carries the package as its PACKAGE_NAME extra, so none of the four
        // calls reached the device.
        assertFalse(shadowOf(app).allStartedServices.any { it.getStringExtra("PACKAGE_NAME") == pkg })
    }
}
