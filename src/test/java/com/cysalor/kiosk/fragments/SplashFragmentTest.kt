package com.cysalor.kiosk.fragments

import android.app.admin.DevicePolicyManager
import com.cysalor.kiosk.KioskAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.KioskHost

class SplashFragmentTest : KioskAppTest() {

    private fun awaitError(text: String) = host.awaitTrue { text in host.texts() }

    // Not device owner shows INIT, re-checked every 3 s; once the app is owner, the next check
    // clears it and the order screen opens.
    @Test
    fun initRecheckedUntilDeviceOwner() {
        start(KioskHost(deviceOwner = false))
        awaitError("Init")
        host.step(3_500)
        host.step()
        assertEquals("splashFragment", host.destination())
        assertTrue("Init" in host.texts())
        shadowOf(host.app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(KioskHost.OWNER)
        awaitScreen("orderFragment", seconds = 5)
    }

    // No ready USB printer shows PRINTER; a printer attached clears it at the next check.
    @Test
    fun printerErrorClearsWhenPrinterAttached() {
        start(KioskHost(printerVendor = null))
        awaitError("Printer Error")
        host.printer.attachUsb(host.app, 10473)
        awaitScreen("orderFragment", seconds = 5)
    }

    // Without network, CONNECTION stays shown; the network up clears it.
    @Test
    fun connectionErrorClearsWithNetwork() {
        start(KioskHost(network = false))
        awaitError("Connection Error")
        host.networkUp()
        awaitScreen("orderFragment")
    }
}
