/*
 * Robolectric tests send System.instance's power and device owner calls. They check the reply and
 * what the platform shadows then recorded: reboot reasons, broadcasts, wipe calls and the device
 * owner. Delayed work is run by idling the main looper or with settle() before the shadows are
 * read.
 */
package com.cybetra.homesdk.systemManager

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import com.cybetra.homesdk.SecureHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PowerTest : SecureHost() {

    private val sdk = System.instance
    /**
     * Admin receiver class given to setDeviceOwner along with the app's own package.
     */
    private val admin = "com.cysalor.kiosk.receivers.KioskAdminReceiver"

    // Reboot, shutdown after its delay, factory reset, power key.
    @Test
    fun rebootShutdownResetKeys() {
        val replies = Replies()
        sdk.silentReboot(app, token, replies)
        // The reboot reply is checked against the literal code 35, not a named constant; the
        // shadow power manager must show one reboot with reason silent.
        assertEquals(35 to "true", replies.next())
        assertEquals(listOf("silent"), shadowOf(app.getSystemService(PowerManager::class.java)).rebootReasons)

        sdk.silentShutDown(app, token, 5, replies)
        assertEquals(System.SILENT_SHUTDOWN_CODE to "Shutting down in 5 s", replies.next())
        // Idling exactly the 5 s delay lets the delayed shutdown broadcast go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(Intent.ACTION_SHUTDOWN, shadowOf(app).broadcastIntents.last().action)

        sdk.factoryReset(app, token, true, replies)
        settle()
        // One wipe call on the device policy manager shows the reset went through.
        assertEquals(1L, shadowOf(app.getSystemService(DevicePolicyManager::class.java)).wipeCalledTimes)

        sdk.disablePowerButton(app, token, replies)
        assertEquals(System.POWER_BUTTON_RESPONSE_CODE to "Power button disabled", replies.next())
    }

    // The kiosk's admin receiver becomes device owner once; get and remove follow the owner.
    @Test
    fun deviceOwnerSetGetRemove() {
        val replies = Replies()
        // Removal reports false while no owner is set.
        assertFalse(System.removeDeviceOwner(app, app.packageName))
        sdk.setDeviceOwner(app, token, app.packageName, admin, replies)
        // the ordered broadcast's result, and the status the device announces
        assertEquals(setOf(System.DEVICE_OWNER_STATUS to "Successfully set Device Owner", System.DEVICE_OWNER_STATUS to "true"),
                setOf(replies.next(), replies.next()))
        // the status receiver is given back once its status came
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(System.ACTION + "SET_DEVICE_OWNER_STATUS") })
        // Once set, the status names the admin receiver's class; after removal it is an empty
        // string.
        assertEquals(admin, System.getDeviceOwnerStatus(app))

        sdk.setDeviceOwner(app, token, app.packageName, admin, replies)
        // A second set with the same arguments is refused.
        assertEquals(System.DEVICE_OWNER_STATUS to "Device owner already set.", replies.next())
        assertTrue(System.removeDeviceOwner(app, app.packageName))
        assertEquals("", System.getDeviceOwnerStatus(app))
    }

    @Test
    fun deviceOwnerMustBeADeclaredReceiver() {
        val replies = Replies()
        sdk.setDeviceOwner(app, token, app.packageName, "com.cysalor.kiosk.NoSuchAdmin", replies)
        // The two errors may come in either order, so they are compared as sets; the first names
        // the component in short form.
        assertEquals(setOf(System.ERROR_DEVICE_OWNER_STATUS to "No such admin receiver: com.cysalor.kiosk/.NoSuchAdmin",
                System.ERROR_DEVICE_OWNER_STATUS to "Unable to set device owner"), setOf(replies.next(), replies.next()))
        assertEquals("", System.getDeviceOwnerStatus(app))
    }
}
