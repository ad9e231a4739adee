/*
 * Gets the device serial number in two asynchronous steps, with replies handled on the main
 * thread. initWith stores the application and asks for an OAuth token. The handler then requests
 * device info with that token, and the device-info reply fills serialNo. Until that reply arrives,
 * isCybeTra reads false.
 */
package com.cysalor.kiosk.utilsobj

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.cybetra.homesdk.accountManager.AccountManager
import com.cybetra.homesdk.cybetra.CybeTra
import com.cybetra.homesdk.infoManager.Info
import com.cysalor.kiosk.R

object EloUtilObj {
    //
    // Public
    //
    val isCybeTra: Boolean
        get() = serialNo.isNotEmpty()

    fun initWith(application: Application) {
        // app must be assigned before auth runs, because both auth and the handler read it.
        app = application
        auth()
    }

    //
    // Private
    //
    private lateinit var app: Application

    private var serialNo = ""

    private val eloHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val cmd = msg.what
            // Each reply keeps its payload in the bundle under the decimal text of its message
            // code, so a code of 5 is read from key "5". A missing key yields an empty string.
            val result = msg.data.getString("$cmd", "")
            when (cmd) {
                // OAuth token received, request the device info with it
                AccountManager.OAUTH_TOKEN_VALID -> { Info.instance.getDeviceInfo(app, result, this) }
                // device info received
                Info.DEVICE_INFO_CODE -> { serialNo = Info.getJSONStringValue(result, "serialNo") }
                else -> { DebugUtilObj.e("XXX", "else: $cmd -> $result") }
            }
        }
    }

    private fun auth() {
        CybeTra.instance.getEloOAuthToken(
            app,
            app.getString(R.string.elo_client),
            app.getString(R.string.elo_secret),
            eloHandler
        )
    }
}
