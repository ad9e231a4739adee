/*
 * Tests OTA's version listing, status checks, package download, signature check, apply and A/B
 * update against a stub OTA server. That server publishes builds per platform, with a build time
 * set relative to the running build's time. DownloadService and Recovery are swapped in as
 * Robolectric shadows, and the power manager's shadow records reboots, so apply steps are checked
 * without a device. Download and verify send progress codes before their result, which the after
 * helper skips. Packages land in ota/update.zip under external storage, and several tests write
 * that file directly to set up the verify and apply steps.
 */
package com.cybetra.homesdk.otaManager

import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import com.cybetra.homesdk.SdkHost
import com.cybetra.homesdk.accountManager.AccountManager
import com.cybetra.homesdk.consts.Consts
import com.cybetra.homesdk.cybetra.CybeTra
import com.cybetra.homesdk.otaManager.AndroidVersion.ANDROID_KITKAT_AOSP
import com.cybetra.homesdk.otaManager.AndroidVersion.ANDROID_NOGUAT_AOSP
import com.cybetra.homesdk.otaManager.AndroidVersion.ANDROID_OREO_AOSP
import com.cybetra.homesdk.otaManager.AndroidVersion.ANDROID_OREO_GMS
import com.cybetra.homesdk.otaManager.AndroidVersion.ANDROID_Q_GMS_PERF
import com.cybetra.homesdk.otaManager.AndroidVersion.ANDROID_Q_GMS_VAL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import stubs.cloud.OtaServer
import stubs.cloud.SdkCloud
import stubs.device.DownloadService
import stubs.device.Recovery
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DownloadService::class, Recovery::class])
class OTATest : SdkHost() {

    private lateinit var ota: OtaServer
    /**
     * Build.TIME is in milliseconds, and dividing by 1000 gives seconds. So now + 60 publishes a
     * build one minute newer than the running one, and now - 60 one minute older.
     */
    private val now = Build.TIME / 1000
    /**
     * A getter rather than a stored value, so the File is built anew on each use.
     */
    private val updatePackage get() = File(Environment.getExternalStorageDirectory(), "ota/update.zip")

    @Before
    fun startOtaServer() {
        ota = OtaServer(cloud)
    }

    /** The next reply that is not a progress report of this code. */
    private fun Replies.after(progress: Int): Pair<Int, String> {
        // Loops on next, which waits up to ten seconds per reply, and drops each reply whose code
        // equals progress. It returns the first other reply, so there may be zero or many progress
        // reports before it.
        while (true) next().let { if (it.first != progress) return it }
    }

    private fun power() = shadowOf(app.getSystemService(PowerManager::class.java))

    // The versions the server holds for this device's platform, in order.
    @Test
    fun versionsOfDevicePlatform() {
        // Two builds for the device's own platform and one for another. The listing holds only
        // 4.1.0,4.2.1, in that order though published the other way round, and leaves out 4.1.5+a.
        ota.publish(ANDROID_OREO_GMS, "4.2.1", now + 60).publish(ANDROID_OREO_GMS, "4.1.0", now - 60)
            .publish(ANDROID_OREO_AOSP, "4.1.5+a", now)
        val replies = Replies()
        OTA.instance.getAvailableVersions(app, clientToken(), null, replies)
        assertEquals(OTA.OTA_VERSION_RESPONSE_AVAILABLE to "4.1.0,4.2.1", replies.next())
    }

    // A named platform asks for its own list, as the status and package URLs do.
    @Test
    fun versionsOfOlderPlatforms() {
        // Neither platform is the device's own, so each list can come only from the platform
        // passed in.
        ota.publish(ANDROID_NOGUAT_AOSP, "2.5.0", now).publish(ANDROID_KITKAT_AOSP, "1.9.0", now)
        val replies = Replies()
        val token = clientToken()
        OTA.instance.getAvailableVersions(app, token, ANDROID_NOGUAT_AOSP, replies)
        assertEquals(OTA.OTA_VERSION_RESPONSE_AVAILABLE to "2.5.0", replies.next())
        OTA.instance.getAvailableVersions(app, token, ANDROID_KITKAT_AOSP, replies)
        assertEquals(OTA.OTA_VERSION_RESPONSE_AVAILABLE to "1.9.0", replies.next())
    }

    // The latest build's build.prop against the running build.
    @Test
    fun statusOfLatestBuild() {
        // Published oldest first here, the reverse of the listing test, yet the status still names
        // 4.2.1, the build a minute newer than the running one.
        ota.publish(ANDROID_OREO_GMS, "4.1.0", now - 60).publish(ANDROID_OREO_GMS, "4.2.1", now + 60)
        val replies = Replies()
        OTA.instance.checkOTAStatus(app, clientToken(), "", replies)
        assertEquals(OTA.OTA_CHECK_STATUS_NEW to "New OTA Available 4.2.1", replies.next())
    }

    // Q platforms read the JSON status (timestamp in seconds); a local build.prop; no file.
    @Test
    fun statusFromJsonAndLocalFile() {
        val replies = Replies()
        val token = clientToken()
        ShadowBuild.setProduct(ANDROID_Q_GMS_VAL.label)
        // A build published at exactly now, the running build's time, gives the same-version
        // answer.
        ota.publish(ANDROID_Q_GMS_VAL, "5.0.0", now)
        OTA.instance.checkOTAStatus(app, token, "", replies)
        assertEquals(OTA.OTA_CHECK_STATUS_SAME to "Device is up to Date", replies.next())

        ShadowBuild.setProduct("robolectric")
        // The local build.prop is one second older than the running build and is given as a file
        // URI instead of the server, so it gives the old-build answer.
        val buildProp = File(app.filesDir, "build.prop").apply { writeText("ro.build.date.utc=${now - 1}\n") }
        OTA.instance.checkOTAStatus(app, token, "file://$buildProp", replies)
        assertEquals(OTA.OTA_CHECK_STATUS_OLD, replies.next().first)
        // A path that does not exist gives the generic error code.
        OTA.instance.checkOTAStatus(app, token, "file://${buildProp}.missing", replies)
        assertEquals(OTA.OTA_CHECK_STATUS_GENERIC_ERROR, replies.next().first)
    }

    // A version's package through the device's download service; then it is already there.
    @Test
    fun downloadsVersionPackage() {
        ota.publish(ANDROID_OREO_GMS, "4.2.1", now + 60)
        val replies = Replies()
        val token = clientToken()
        OTA.instance.startDownloadUpgradePackage(app, token, "", null, "4.2.1", replies)
        assertEquals(OTA.OTA_DOWNLOAD_REMOTE_FILE_SUCCESS, replies.after(OTA.OTA_DOWNLOAD_REMOTE_FILE_PERCENTAGE).first)
        // Compares the bytes written to ota/update.zip with the server's package, so the download
        // is checked end to end through the shadow download service.
        assertArrayEquals(ota.packageOf(ANDROID_OREO_GMS, "4.2.1"), updatePackage.readBytes())

        // Repeating the request finds the package already at the target path and answers
        // ALREADY_DOWNLOADED with no progress reports, which is why plain next is used here.
        OTA.instance.startDownloadUpgradePackage(app, token, "", null, "4.2.1", replies)
        assertEquals(OTA.OTA_DOWNLOAD_REMOTE_FILE_ALREADY_DOWNLOADED, replies.next().first)
    }

    // On Polaris: the server's lookup names the build and the package to download.
    @Test
    fun polarisDownloadsLookedUpPackage() {
        // The Polaris settings go in before any SDK call so the lookup path is taken for the
        // download.
        Settings.Secure.putString(app.contentResolver, "isPolaris", "true")
        Settings.Secure.putString(app.contentResolver, "elo_selected_server", AccountManager.KEY_SERVER_PRODUCTION_POLARIS)
        ota.publish(ANDROID_OREO_GMS, "4.2.1", now + 60)
        val replies = Replies()
        OTA.instance.startDownloadUpgradePackage(app, clientToken(), "", null, "4.2.1", replies)
        assertEquals(OTA.OTA_DOWNLOAD_REMOTE_FILE_SUCCESS, replies.after(OTA.OTA_DOWNLOAD_REMOTE_FILE_PERCENTAGE).first)
        assertArrayEquals(ota.packageOf(ANDROID_OREO_GMS, "4.2.1"), updatePackage.readBytes())
    }

    // The signed package verifies; applying it restarts the device into recovery.
    @Test
    fun verifiesAndAppliesPackage() {
        ota.publish(ANDROID_OREO_GMS, "4.2.1", now + 60)
        // The package is written straight into place, skipping the download, so only verification
        // and apply are exercised.
        updatePackage.parentFile!!.mkdirs()
        updatePackage.writeBytes(ota.packageOf(ANDROID_OREO_GMS, "4.2.1"))
        val replies = Replies()
        val token = clientToken()
        OTA.instance.verifyEloOTA(app, token, replies)
        assertEquals(OTA.OTA_VERIFY_SIGN_SUCCESS to "100", replies.after(OTA.OTA_VERIFY_SIGN_PERCENTAGE))
        // The verify reply carries "100", the final percentage, and apply then answers in progress
        // before anything reboots.
        OTA.instance.applyOTA(app, token, replies)
        assertEquals(OTA.OTA_APPLY_IN_PROGRESS, replies.next().first)
        // Idling the main looper again lets the pending work reach the reboot, which the power
        // shadow records with the reason recovery-update.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("recovery-update"), power().rebootReasons)
    }

    // An unsigned package fails the signature, a missing one the file; a refused token.
    @Test
    fun verifyAndApplyFailures() {
        updatePackage.parentFile!!.mkdirs()
        // A zip with one plain entry and no signature, so verification fails at the signature
        // rather than at reading the file.
        ZipOutputStream(updatePackage.outputStream()).use { it.putNextEntry(ZipEntry("system/build.prop")); it.write("x=1".toByteArray()) }
        val replies = Replies()
        val token = clientToken()
        OTA.instance.verifyEloOTA(app, token, replies)
        assertEquals(OTA.OTA_VERIFY_SIGN_ERROR, replies.after(OTA.OTA_VERIFY_SIGN_PERCENTAGE).first)
        // With a token that is no JWT, apply still reports in progress first and only then the
        // invalid-token code.
        OTA.instance.applyOTA(app, "not-a-token", replies)
        assertEquals(OTA.OTA_APPLY_IN_PROGRESS, replies.next().first)
        assertEquals(Consts.INVALID_TOKEN_CODE, replies.next().first)

        // With the package removed, verify fails on the file and apply reports a file error, and
        // no reboot happens in either failing case.
        updatePackage.delete()
        OTA.instance.verifyEloOTA(app, token, replies)
        assertEquals(OTA.OTA_VERIFY_FILE_ERROR, replies.after(OTA.OTA_VERIFY_SIGN_PERCENTAGE).first)
        OTA.instance.applyOTA(app, token, replies)
        assertEquals(OTA.OTA_APPLY_FILE_ERROR, replies.next().first)
        assertEquals(0, power().timesRebooted)
    }

    // A GMS package in the download service's own folder needs the attestation key on an
    // Oreo AOSP device, as in the primary location.
    @Test
    fun secondaryGmsPackageNeedsAttestationKey() {
        // Build.DISPLAY is overwritten by reflection so the device reads as Oreo AOSP. The GMS
        // package in the download service's own folder then passes the signature but is refused as
        // not supported.
        ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", ANDROID_OREO_AOSP.label)
        ota.publish(ANDROID_OREO_GMS, "4.2.1", now + 60)
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ota/update.zip")
            .apply { parentFile!!.mkdirs() }.writeBytes(ota.packageOf(ANDROID_OREO_GMS, "4.2.1"))
        val replies = Replies()
        OTA.instance.verifyEloOTA(app, clientToken(), replies)
        assertEquals(OTA.OTA_VERIFY_SIGN_SUCCESS, replies.after(OTA.OTA_VERIFY_SIGN_PERCENTAGE).first)
        assertEquals(OTA.DEVICE_NOT_SUPPORT_GMS, replies.next().first)
    }

    // On Q, a version's A/B package is checked against its config, downloaded, and its
    // payload applied by the device, which restarts.
    @Test
    fun abUpdateOfVersion() {
        // The Q performance product with a build one minute newer runs the full A/B chain. It
        // sends the status reply, the download with progress, in progress, and a final code 35
        // text before the single reboot.
        ShadowBuild.setProduct(ANDROID_Q_GMS_PERF.label)
        ota.publish(ANDROID_Q_GMS_PERF, "5.0.1", now + 60)
        val replies = Replies()
        OTA.instance.downloadApplyABOTA(app, clientToken(), "", "", "5.0.1", replies)
        assertEquals(OTA.OTA_CHECK_STATUS_NEW to "New OTA Available 5.0.1", replies.next())
        assertEquals(OTA.OTA_DOWNLOAD_REMOTE_FILE_SUCCESS, replies.after(OTA.OTA_DOWNLOAD_REMOTE_FILE_PERCENTAGE).first)
        assertEquals(OTA.OTA_APPLY_IN_PROGRESS, replies.next().first)
        assertEquals(35 to "OTA applied, restarting", replies.next())
        assertEquals(1, power().timesRebooted)
    }

    // The default A/B update stops when the latest build is not newer than the running one.
    @Test
    fun abDefaultUpdateNeedsNewerBuild() {
        ShadowBuild.setProduct(ANDROID_Q_GMS_PERF.label)
        // Published a minute older and with no version named, the default path stops at the status
        // reply and never writes the package file.
        ota.publish(ANDROID_Q_GMS_PERF, "5.0.0", now - 60)
        val replies = Replies()
        OTA.instance.downloadApplyABOTA(app, clientToken(), "", "", "", replies)
        assertEquals(OTA.OTA_CHECK_STATUS_OLD to "No New OTA available", replies.next())
        assertFalse(updatePackage.exists())
    }
}
