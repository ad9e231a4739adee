/*
 * Puts the device into kiosk mode and takes it out again when this package is device owner.
 * initWith must run first, because it fills the lateinit application, admin component and
 * DevicePolicyManager. isDeviceOwner and every companion method read these, and touching them
 * before initWith throws UninitializedPropertyAccessException. applyPolicies sets lock-task
 * packages, adds user restrictions, and disables the keyguard and status bar. removePolicies
 * undoes the lock-task list and restrictions and then gives up device ownership. The instance
 * callbacks only log lock-task transitions.
 */
package com.cysalor.kiosk.receivers

import android.app.Application
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.UserManager

import com.cysalor.kiosk.activities.MainActivity
import com.cysalor.kiosk.utilsobj.DebugUtilObj

class KioskAdminReceiver : DeviceAdminReceiver() {
    private val logTag = KioskAdminReceiver::class.java.simpleName
    companion object {
        private lateinit var app: Application
        private lateinit var adminComponent: ComponentName
        private lateinit var dpm: DevicePolicyManager
        @JvmStatic
        val isDeviceOwner: Boolean
            get() = dpm.isDeviceOwnerApp("com.cysalor.kiosk")
        @JvmStatic
        fun initWith(application: Application) {
            app = application
            adminComponent = ComponentName(app, KioskAdminReceiver::class.java)
            dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        }
        @JvmStatic
        fun applyPolicies() {
            if (!isDeviceOwner) {
                DebugUtilObj.e(KioskAdminReceiver::class.java.simpleName, "applyPolicies - !isDeviceOwner")
                return
            }
            DebugUtilObj.e(KioskAdminReceiver::class.java.simpleName, "applyPolicies")
            // This replaces any previous lock-task list with exactly these two packages.
            dpm.setLockTaskPackages(adminComponent, arrayOf("com.cysalor.kiosk", "com.android.systemui"))
            // The same array is cleared in removePolicies, so adding or removing an entry affects
            // both directions.
            restrictions.forEach { dpm.addUserRestriction(adminComponent, it) }
            dpm.setKeyguardDisabled(adminComponent, true)
            dpm.setStatusBarDisabled(adminComponent, true)
        }
        @JvmStatic
        fun removePolicies() {
            if (!isDeviceOwner) {
                return
            }
            DebugUtilObj.e(KioskAdminReceiver::class.java.simpleName, "removePolicies")
            // Lock tasks and restrictions are cleared before clearDeviceOwnerApp, because after
            // ownership is dropped this admin can no longer call these policy methods.
            dpm.setLockTaskPackages(adminComponent, arrayOf())
            restrictions.forEach { dpm.clearUserRestriction(adminComponent, it) }
            dpm.clearDeviceOwnerApp("com.cysalor.kiosk")
        }
        @JvmStatic
        fun enableLauncher(app: Application) {
            val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            val cn = ComponentName(app, MainActivity::class.java.name)
            // This makes MainActivity the home activity for ACTION_MAIN with HOME and DEFAULT
            // without asking the user, until the admin clears it. It uses the companion dpm and
            // adminComponent, so initWith must have run first.
            dpm.addPersistentPreferredActivity(adminComponent, filter, cn)
        }
        /**
         * Kept as one array so that applyPolicies and removePolicies add and clear exactly the
         * same set.
         */
        private val restrictions = arrayOf(
            UserManager.DISALLOW_CREATE_WINDOWS,
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,
            UserManager.DISALLOW_ADJUST_VOLUME,
            UserManager.DISALLOW_ADD_USER
        )
    }
    override fun onLockTaskModeEntering(context: Context, intent: Intent, pkg: String) {
        super.onLockTaskModeEntering(context, intent, pkg)
        DebugUtilObj.e(logTag, "onLockTaskModeEntering: $pkg")
    }
    override fun onLockTaskModeExiting(context: Context, intent: Intent) {
        super.onLockTaskModeExiting(context, intent)
        DebugUtilObj.e(logTag, "onLockTaskModeExiting")
    }
}
