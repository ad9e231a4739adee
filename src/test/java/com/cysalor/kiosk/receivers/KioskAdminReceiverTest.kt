/*
 * Makes the app device owner through DeviceOwners and checks the policies its start applies:
 * lock-task packages, user restrictions and a persistent home activity. LazyApplication defers
 * creating the Application until getApplication is called. Provisioning before that call therefore
 * means the app starts already as owner. After each test the owner is removed again.
 */
package com.cysalor.kiosk.receivers

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.UserManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import stubs.device.DeviceOwners

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class KioskAdminReceiverTest {
    private val admin = ComponentName("com.cysalor.kiosk", KioskAdminReceiver::class.java.name)

    @After
    fun unprovision() = DeviceOwners.provision(null)

    // Started as device owner, the app applies its lock-task packages, user restrictions and
    // makes itself the persistent home.
    @Test
    fun deviceOwnerStartAppliesPolicies() {
        // This must precede getApplication. With lazy loading, the app and its start-time policy
        // setup are only created on that call.
        DeviceOwners.provision(admin)
        val app = RuntimeEnvironment.getApplication() as Application
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        // assertArrayEquals checks order too: the app's own package first, then systemui.
        assertArrayEquals(arrayOf("com.cysalor.kiosk", "com.android.systemui"), dpm.getLockTaskPackages(admin))
        val um = app.getSystemService(UserManager::class.java)!!
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_ADD_USER))
        // The intent resolves to the app's activity only if the app made itself the preferred
        // home.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addCategory(Intent.CATEGORY_DEFAULT)
        assertEquals("com.cysalor.kiosk.activities.MainActivity",
            app.packageManager.resolveActivity(home, 0)!!.activityInfo.name)
    }
}
