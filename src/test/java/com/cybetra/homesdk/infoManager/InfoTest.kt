/*
 * Tests Info against the stub device service that SdkHost installs. It covers device info for a
 * token the cloud issued, refusal of a token that is no JWT, and the tolerant JSON field reader.
 * It also covers when the device-info change receiver can be registered and unregistered. The
 * device mode is set on the stub device and the standard-Android flag through a system property,
 * so every case runs in the one test application.
 */
package com.cybetra.homesdk.infoManager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cybetra.homesdk.SdkHost
import com.cybetra.homesdk.consts.Consts
import com.cybetra.homesdk.cybetra.CybeTra
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties
import stubs.cloud.SdkCloud

@RunWith(RobolectricTestRunner::class)
class InfoTest : SdkHost() {

    // With a verified token the device's service gives the serial number in the device info.
    @Test
    fun deviceInfoHoldsSerialNumber() {
        val replies = Replies()
        // clientToken blocks until the cloud replies, so the token exists before getDeviceInfo is
        // called, and next then waits for the info reply.
        Info.instance.getDeviceInfo(app, clientToken(), replies)
        val (code, info) = replies.next()
        assertEquals(Info.DEVICE_INFO_CODE, code)
        assertEquals(device.serialNo(), Info.getJSONStringValue(info, "serialNo"))
        assertEquals("CybeTra mode", Info.getJSONStringValue(info, "deviceMode"))
        assertEquals("5.13.11", Info.instance.getSDKVersion(app))
        assertTrue(Info.instance.isSDKSupported(app))
        // After the stub service is uninstalled the second isSDKSupported call turns false, so
        // support depends on the service being present at call time.
        device.uninstall()
        assertFalse(Info.instance.isSDKSupported(app))
    }

    @Test
    fun noDeviceInfoForRefusedToken() {
        val replies = Replies()
        Info.instance.getDeviceInfo(app, "not-a-jwt", replies)
        assertEquals(Consts.INVALID_TOKEN_CODE, replies.next().first)
    }

    @Test
    fun jsonStringValue() {
        // The value " A1 " comes back trimmed as "A1", while a missing key and text that is not
        // JSON both give the empty string instead of an error.
        assertEquals("A1", Info.getJSONStringValue("{\"serialNo\":\" A1 \"}", "serialNo"))
        assertEquals("", Info.getJSONStringValue("{\"model\":\"x\"}", "serialNo"))
        assertEquals("", Info.getJSONStringValue("no json", "serialNo"))
    }

    // The info-change receiver is taken only outside standard Android mode, and given back
    // only in the core, connect and control modes.
    @Test
    fun infoChangeReceiverFollowsDeviceMode() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {}
        }
        device.setDeviceMode("core")
        assertTrue(Info.instance.registerDeviceInfoReceiver(app, receiver))
        assertTrue(Info.instance.unregisterDeviceInfoReceiver(app, receiver))
        // A second unregister of the same receiver reports false.
        assertFalse(Info.instance.unregisterDeviceInfoReceiver(app, receiver))

        device.setDeviceMode("")
        // With an empty mode registration succeeds but the SDK's unregister refuses.
        assertTrue(Info.instance.registerDeviceInfoReceiver(app, receiver))
        assertFalse(Info.instance.unregisterDeviceInfoReceiver(app, receiver))
        // The receiver is therefore removed directly through the application before the next step
        // registers it again.
        app.unregisterReceiver(receiver)

        // Overriding this system property makes the device read as standard Android, where
        // registration is refused for the same receiver.
        ShadowSystemProperties.override("persist.sys.stdandroid", "true")
        assertFalse(Info.instance.registerDeviceInfoReceiver(app, receiver))
    }
}
