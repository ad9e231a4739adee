/*
 * Starts the kiosk process. On creation it initializes the settings, debug, SigUtilObj,
 * device-admin, notification, socket and EloUtilObj helpers in a fixed order. If the app is device
 * owner, it applies the device-owner policies and the launcher. It then ties the connectivity
 * receiver to the process lifecycle and opens the main screen unless an exit has already been
 * requested.
 */
package com.cysalor.kiosk

import android.app.Application
import android.content.Intent

import androidx.lifecycle.ProcessLifecycleOwner

import com.cysalor.kiosk.activities.MainActivity
import com.cysalor.kiosk.receivers.ConnectivityReceiver
import com.cysalor.kiosk.receivers.KioskAdminReceiver
import com.cysalor.kiosk.settings.SettingsManager
import com.cysalor.kiosk.socket.SocketWsApi
import com.cysalor.kiosk.utils.NotificationUtil
import com.cysalor.kiosk.utilsobj.DebugUtilObj
import com.cysalor.kiosk.utilsobj.EloUtilObj
import com.cysalor.kiosk.utilsobj.SigUtilObj

class AppClass : Application() {

    private val connReceiver by lazy { ConnectivityReceiver(this) }

    override fun onCreate() {
        super.onCreate()

        SettingsManager.initWith(this)
        DebugUtilObj.initWith(this)
        SigUtilObj.initWith(this)
        KioskAdminReceiver.initWith(this)
        NotificationUtil.initChannels(this)
        SocketWsApi.initWith(this)
        EloUtilObj.initWith(this)

        // Policies and launcher setup run only with device-owner rights. Without them the app
        // still starts, but with no device policies applied.
        if (KioskAdminReceiver.isDeviceOwner) {
            KioskAdminReceiver.applyPolicies()
            KioskAdminReceiver.enableLauncher(this)
        }

        // Observing ProcessLifecycleOwner makes the receiver follow the whole app's foreground and
        // background state rather than any single activity's.
        ProcessLifecycleOwner.get().lifecycle.addObserver(connReceiver)

        startMainActivity()
    }

    private fun startMainActivity() {
        val shouldExit = AppState.liveShouldExit.value
        // Comparing with true treats a null value the same as false.
        if (shouldExit != true) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // Application context, which has no task of its own.
            Intent(this, MainActivity::class.java)
                .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                .also { startActivity(it) }
        }
    }

}
