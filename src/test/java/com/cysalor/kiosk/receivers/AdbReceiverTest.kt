/*
 * Sends the app's own broadcast actions through Robolectric and checks their effects on stored
 * settings, Wi-Fi networks, device policy and component state. send addresses the broadcast to the
 * app's package and idles the main looper, so the receiver has run before any assertion. Actions
 * that end the process run inside exitStatus, which turns System.exit into an exception carrying
 * the status. Device ownership given in a test is taken back after each one by
 * DeviceOwners.provision(null). The settings serializer is also checked on its own against a
 * stream that cannot be written.
 */
package com.cysalor.kiosk.receivers

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.UserManager
import com.cysalor.kiosk.Settings
import com.cysalor.kiosk.activities.MainActivity
import com.cysalor.kiosk.settings.SettingsManager
import com.cysalor.kiosk.settings.SettingsSerializer
import com.jakewharton.processphoenix.ProcessPhoenix
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import stubs.device.DeviceOwners
import java.io.IOException
import java.io.OutputStream
import java.security.Permission
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AdbReceiverTest {
    /**
     * Carries the exit status out of checkExit. As a SecurityException it is what System.exit
     * throws when the installed manager refuses the exit.
     */
    private class ExitRequested(val status: Int) : SecurityException()

    @After
    fun unprovision() = DeviceOwners.provision(null)

    private fun app() = RuntimeEnvironment.getApplication() as Application

    /**
     * Each extra is put as a String. setPackage limits delivery to this app's receivers.
     */
    private fun send(action: String, vararg extras: Pair<String, String>) {
        app().sendBroadcast(Intent(action).setPackage("com.cysalor.kiosk")
            .apply { extras.forEach { putExtra(it.first, it.second) } })
        // Idling runs the queued broadcast delivery, so the receiver has finished by the time send
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The status the command exits the process with, the exit itself held back. */
    private fun exitStatus(action: String): Int? {
        // checkPermission is empty so that every other permission check passes while this manager
        // is installed. Only exits are stopped.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw ExitRequested(status)
        })
        try {
            send(action)
            // null means the action returned without asking to exit.
            return null
        } catch (e: ExitRequested) {
            return e.status
        } finally {
            // The manager is removed in finally, even after a failure. If left installed, every
            // later System.exit in the test JVM would throw ExitRequested.
            System.setSecurityManager(null)
        }
    }

    // CONFIG stores the user id and password, then asks for a restart.
    @Test
    fun configStoresCredentialsAndRestarts() {
        send("com.cysalor.kiosk.CONFIG", "user_id" to "kiosk-7", "password" to "s3cret")
        assertEquals("kiosk-7", SettingsManager.userId)
        assertEquals("s3cret", SettingsManager.password)
        // nextStartedActivity hands out each recorded start once and then null, which ends the
        // sequence. The restart activity is searched for among all starts, not just the first.
        val started = generateSequence { shadowOf(app()).nextStartedActivity }.toList()
        assertTrue(started.any { it.component?.className == ProcessPhoenix::class.java.name })
    }

    // A settings write that fails is not taken as done, so DataStore keeps the stored settings.
    @Test
    fun failedSettingsWriteThrows() {
        // Every write throws, so the serializer cannot put out even one byte and must pass the
        // IOException on.
        val full = object : OutputStream() { override fun write(b: Int) = throw IOException("disk full") }
        val settings = Settings.newBuilder().setUserId("kiosk-7").build()
        assertThrows(IOException::class.java) { runBlocking { SettingsSerializer().writeTo(settings, full) } }
    }

    // WIFI adds the network with its quoted ssid and password and connects to it.
    @Test
    fun wifiAddsAndEnablesNetwork() {
        send("com.cysalor.kiosk.WIFI", "ssid" to "TaxiStand", "password" to "wpa-pass")
        val wm = app().getSystemService(WifiManager::class.java)!!
        // Wi-Fi configurations hold the SSID and key wrapped in double quotes, so the raw values
        // must match with quotes added.
        val config = wm.configuredNetworks.single { it.SSID == "\"TaxiStand\"" }
        assertEquals("\"wpa-pass\"", config.preSharedKey)
        // lastEnabledNetwork's first is the id that was enabled. It must be the id of the
        // configuration just added.
        assertEquals(config.networkId, shadowOf(wm).lastEnabledNetwork?.first)
    }

    // REMOVE_OWNER takes the device-owner policies back, gives up device ownership and exits.
    @Test
    fun removeOwnerClearsPoliciesAndExits() {
        val admin = ComponentName("com.cysalor.kiosk", KioskAdminReceiver::class.java.name)
        DeviceOwners.provision(admin)
        // Provisioning comes before app() is first called, so the app starts as device owner. The
        // checks after this line run because the exit became an exception returning status 1.
        assertEquals(1, exitStatus("com.cysalor.kiosk.REMOVE_OWNER"))
        assertFalse(app().getSystemService(DevicePolicyManager::class.java)!!.isDeviceOwnerApp("com.cysalor.kiosk"))
        assertFalse(app().getSystemService(UserManager::class.java)!!.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
    }

    // SHUTDOWN disables the app's launcher activity and exits.
    @Test
    fun shutdownDisablesComponentAndExits() {
        assertEquals(1, exitStatus("com.cysalor.kiosk.SHUTDOWN"))
        // After the exit, the launcher activity must be left explicitly disabled, not at its
        // default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app().packageManager
            .getComponentEnabledSetting(ComponentName(app(), MainActivity::class.java)))
    }
}
