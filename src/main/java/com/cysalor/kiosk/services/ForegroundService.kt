/*
 * Ties the websocket connection to a foreground service's lifetime. startFgService starts the
 * service only while AppState reports a login. onCreate and onStartCommand post the foreground
 * notification, and onStartCommand asks SocketWsApi to connect. onDestroy disconnects.
 * START_STICKY lets the system recreate the service, and each restart repeats the connect call.
 */
package com.cysalor.kiosk.services

import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService

import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.receivers.ConnectivityReceiver
import com.cysalor.kiosk.socket.SocketWsApi
import com.cysalor.kiosk.utils.NotificationUtil
import com.cysalor.kiosk.utilsobj.DebugUtilObj

class ForegroundService : LifecycleService() {

    companion object {
        private val logTag = this.javaClass.simpleName

        fun startFgService(context: Context) {
            DebugUtilObj.e(logTag, "startFgService ${AppState.isLoggedIn}")
            if (AppState.isLoggedIn) {
                // The application context is used so the intent holds no reference to a caller's
                // Activity.
                val application = context.applicationContext as Application
                val intent = Intent(application, ForegroundService::class.java)
                ContextCompat.startForegroundService(application, intent)
            }
        }

        const val CODE_FOREGROUND_SERVICE = 3
        const val FOREGROUND_NOTIFICATION = 5000
    }

    override fun onCreate() {
        super.onCreate()
        DebugUtilObj.e(logTag, "onCreate")
        startForeground(CODE_FOREGROUND_SERVICE, NotificationUtil.getForegroundNotification(this))
    }

    @Synchronized
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Repeated on every start, since each startForegroundService call expects startForeground
        // soon after.
        startForeground(CODE_FOREGROUND_SERVICE, NotificationUtil.getForegroundNotification(this))
        DebugUtilObj.e(logTag, "onStartCommand ${ConnectivityReceiver.isNetworkAvailable()}")
        SocketWsApi.connectWs()
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        DebugUtilObj.e(logTag, "onDestroy")
        // Passing true removes the notification as well.
        stopForeground(true)
        SocketWsApi.disconnectWs()
    }
}
