package com.cysalor.kiosk.utilsobj

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.cybetra.homesdk.SdkHost
import com.cybetra.homesdk.cybetra.CybeTra
import com.cybetra.homesdk.infoManager.Info
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.cloud.SdkCloud

@RunWith(RobolectricTestRunner::class)
class EloUtilObjPathTest : SdkHost() {

    // K14: EloUtilObj's calls as it makes them: a client token (56), with it the device info
    // (401), from that the serial number the device holds.
    @Test
    fun startGivesDeviceSerialNumber() {
        var serialNo = ""
        val eloHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                val result = msg.data.getString("${msg.what}", "")
                when (msg.what) {
                    56 -> Info.instance.getDeviceInfo(app, result, this)
                    401 -> serialNo = Info.getJSONStringValue(result, "serialNo")
                }
            }
        }
        CybeTra.instance.getEloOAuthToken(app, SdkCloud.CLIENT_ID, SdkCloud.CLIENT_SECRET, eloHandler)
        val deadline = System.currentTimeMillis() + 10000
        while (serialNo.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(device.serialNo(), serialNo)
    }
}
