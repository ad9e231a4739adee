/*
 * Robolectric tests check Peripheral.instance's USB port calls against the model set through
 * ShadowBuild and the hub type in secure settings. Whether the model is listed decides the set
 * reply, the JSON a get returns and both port counts.
 */
package com.cybetra.homesdk.peripheralManager

import android.provider.Settings
import com.cybetra.homesdk.SecureHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PeripheralTest : SecureHost() {

    private val sdk = Peripheral.instance

    // Ports set for the model and its hub are what a get answers; the port counts; monitoring.
    @Test
    fun usbPortsSetThenGet() {
        ShadowBuild.setModel("Elo-i3-15Std")
        // Hub type 3 adds the hub's ports, so a set reaches both parts and the get answers one
        // object per part.
        Settings.Secure.putInt(app.contentResolver, "elo_hub_type", 3)
        val replies = Replies()
        sdk.setUSBPorts(app, token, """{"usb1":"disable"}""", replies)
        assertEquals(Peripheral.SET_USB_PORTS_RESULT_CODE to "Success", replies.next())
        sdk.getUSBPorts(app, token, replies)
        val (code, ports) = replies.next()
        assertEquals(Peripheral.GET_USB_PORTS_RESULT_CODE, code)
        val json = JSONObject(ports)
        assertEquals("disable", json.getJSONObject("iseries2").getString("usb1"))
        assertEquals("disable", json.getJSONObject("iohub").getString("usb1"))
        // This model has 5 ports of its own, and hub type 3 gives 4 more.
        assertEquals(5, sdk.maxUSBPort)
        assertEquals(4, sdk.getMaxExtUSBPort(app))

        sdk.startUsbMonitoring(app, token, replies)
        assertEquals(Peripheral.START_USB_MONITOR_RESULT_CODE to "Service started successfully", replies.next())
    }

    // A model whose name holds a shorter model's name gets its own port count.
    @Test
    fun maxPortsOfLongerModelNames() {
        ShadowBuild.setModel("Elo-i3-15Lfd")
        assertEquals(3, sdk.maxUSBPort)
        ShadowBuild.setModel("15in-I-Series-4-USBC-V")
        assertEquals(1, sdk.maxUSBPort)
        ShadowBuild.setModel("15in-I-Series-4-USB-C")
        assertEquals(1, sdk.maxUSBPort)
    }

    @Test
    fun unlistedModelSetsNothing() {
        val replies = Replies()
        sdk.setUSBPorts(app, token, """{"usb1":"disable"}""", replies)
        // An unlisted model fails the set and answers an empty object, with 0 ports.
        assertEquals(Peripheral.SET_USB_PORTS_RESULT_CODE to "Failure", replies.next())
        sdk.getUSBPorts(app, token, replies)
        assertEquals(Peripheral.GET_USB_PORTS_RESULT_CODE to "{}", replies.next())
        assertEquals(0, sdk.maxUSBPort)
        // The hub count is -1 while the hub type is unset; a stored -1 turns it into 0.
        assertEquals(-1, sdk.getMaxExtUSBPort(app))
        Settings.Secure.putInt(app.contentResolver, "elo_hub_type", -1)
        assertEquals(0, sdk.getMaxExtUSBPort(app))
    }
}
