/*
 * Robolectric tests call three System.instance features whose result lands outside the reply: a
 * screenshot file, Wi-Fi networks built from a CSV, and an activity started from a foreground
 * service. Pending work is run with settle() before the file system or platform shadows are read.
 */
package com.cybetra.homesdk.systemManager

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.IBinder
import com.cybetra.homesdk.SecureHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SystemTest : SecureHost() {

    /**
     * Unbindable service built only so the call has one to put in the foreground.
     */
    class CallerService : Service() {
        override fun onBind(intent: Intent?): IBinder? = null
    }

    // The device's capture is turned into a JPEG named by the caller.
    @Test
    fun screenshot() {
        val replies = Replies()
        System.instance.captureScreenShot(app, token, replies, "ticket-stand")
        val (code, path) = replies.next()
        assertEquals(System.CAPTURE_RESULT_CODE, code)
        // The path is the assertion message, so a failure shows where the file was sought.
        assertTrue(path, path.endsWith("/elo/screenshot/ticket-stand.jpg") && File(path).length() > 0)
    }

    // The CSV's fields (quoted ones with commas and quotes) reach the device's Wi-Fi setup.
    @Test
    fun networkConfigurationFromCsv() {
        val csv = File(app.cacheDir, "network.csv")
        // CRLF lines; the first field is quoted for its comma, and the second doubles a quote.
        csv.writeText("ssid,password\r\n\"Stand 4, north\",\"pa\"\"ss\"\r\n")
        System.instance.setEloNetworkConf(app, token, Uri.fromFile(csv), Replies())
        settle()
        val networks = app.getSystemService(WifiManager::class.java)!!.configuredNetworks
        // Both values come back wrapped in quotes, with the doubled quote reduced to one.
        assertEquals(listOf("\"Stand 4, north\"" to "\"pa\"ss\""), networks.map { it.SSID to it.preSharedKey })
    }

    // The caller's service goes to the foreground, and the activity starts.
    @Test
    fun activityFromForegroundService() {
        val service = Robolectric.buildService(CallerService::class.java).create().get()
        val show = Intent("com.cysalor.kiosk.SHOW").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        System.instance.startActivityFromForegroundService(app, token, show, service)
        settle()
        // The foreground notification must carry the asserted title.
        assertEquals("ELO SDK", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
        assertEquals(show, shadowOf(app).nextStartedActivity)
    }
}
