/*
 * Handles four custom broadcast actions that drop device-owner policies, disable the launcher
 * activity, join a Wi-Fi network, or store credentials in SettingsManager. The Wi-Fi and config
 * actions write their changes and then restart the whole process through ProcessPhoenix, so the
 * app comes back up with the new values. The remove-owner and shutdown actions instead end the
 * process with exit status 1. Any other action falls through the when and does nothing.
 */
package com.cysalor.kiosk.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.DONT_KILL_APP
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle

import com.jakewharton.processphoenix.ProcessPhoenix
import com.cysalor.kiosk.activities.MainActivity
import com.cysalor.kiosk.settings.SettingsManager
import com.cysalor.kiosk.utilsobj.DebugUtilObj

import kotlin.system.exitProcess

class AdbReceiver : BroadcastReceiver() {
    private val logTag = AdbReceiver::class.java.simpleName
    override fun onReceive(context: Context, intent: Intent) {
        when(intent.action) {
            "com.cysalor.kiosk.REMOVE_OWNER" -> {
                // removePolicies does nothing unless the app is device owner, and it depends on
                // KioskAdminReceiver.initWith having already run in this process.
                KioskAdminReceiver.removePolicies()
                exitProcess(1)
            }
            "com.cysalor.kiosk.SHUTDOWN" -> {
                val pm = context.packageManager
                // DONT_KILL_APP keeps the system from killing the app while MainActivity is
                // disabled, so the exitProcess call below is what ends it.
                pm.setComponentEnabledSetting(
                    ComponentName(context.applicationContext, MainActivity::class.java),
                    COMPONENT_ENABLED_STATE_DISABLED,
                    DONT_KILL_APP
                )
                exitProcess(1)
            }
            "com.cysalor.kiosk.WIFI" -> {
                DebugUtilObj.e(logTag, intent.action.toString())
                configWifi(context, intent.extras)
                ProcessPhoenix.triggerRebirth(context)
            }
            "com.cysalor.kiosk.CONFIG" -> {
                DebugUtilObj.e(logTag, intent.action.toString())
                configApp(intent.extras)
                ProcessPhoenix.triggerRebirth(context)
            }
        }
    }
    /**
     * Any missing extra leaves that field unset; for example, no "password" gives a config with no
     * pre-shared key.
     */
    private fun configWifi(context: Context, bundle: Bundle?) {
        val wifiConfig = WifiConfiguration().apply {
            bundle?.getString("ssid")?.let {
                // The surrounding quotes tell WifiConfiguration that the value is plain text.
                SSID = "\"$it\""
            }
            bundle?.getString("password")?.let {
                preSharedKey = "\"$it\""
            }
        }
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val netId = wm.addNetwork(wifiConfig)
        // The order disconnect, enable with disableOthers true, then reconnect moves the device
        // onto the new network instead of leaving it on the current one.
        wm.disconnect()
        wm.enableNetwork(netId, true)
        wm.reconnect()
    }
    /**
     * Only extras that are present overwrite the stored values, and a null bundle changes nothing.
     */
    private fun configApp(bundle: Bundle?) {
        bundle?.getString("user_id")?.let {
            SettingsManager.userId = it
        }
        bundle?.getString("password")?.let {
            SettingsManager.password = it
        }
    }
}
