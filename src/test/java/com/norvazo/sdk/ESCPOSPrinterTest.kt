package com.norvazo.sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.printer.StandInPrinter

@RunWith(RobolectricTestRunner::class)
class ESCPOSPrinterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val standIn = StandInPrinter("TP-100")
    private val printer = ESCPOSPrinter()

    @After
    fun tearDown() {
        printer.disconnect()
        standIn.close()
    }

    // P1, as Citizen.kt connects: USB device, then disconnect.
    @Test
    fun connectsToUsbPrinter() {
        val device = standIn.attachUsb(app, 7568)
        printer.setContext(app)
        printer.setEncoding("UTF-8")
        assertEquals(0, printer.connect(3, device))
        assertEquals("TP-100", printer.modelName)
        assertEquals(0, printer.printText("Hello\n", 1, 0, 0))
        println(standIn.lines())
        println(standIn.events())
        assertEquals(0, printer.disconnect())
    }
}
