package com.norvazo.sdk

import org.junit.After
import org.junit.Assert.assertEquals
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
        // Runs after each test, even one that fails midway, so no connection stays open; its
        // result is ignored, since the test may already have disconnected.
        printer.disconnect()
    }

    // As Citizen.kt runs it: connect to the USB printer, print, disconnect.
    @Test
    fun connectsPrintsAndDisconnectsOverUsb() {
        val device = standIn.attachUsb(app, 7568)
        assertEquals(0, printer.setContext(app))
        assertEquals(0, printer.setEncoding("UTF-8"))
        assertEquals(0, printer.connect(3, device))
        assertEquals("TP-100", printer.modelName)
        assertEquals(0, printer.printText("Hello\n", 1, 0, 0))
        assertEquals(0, printer.disconnect())
        assertEquals(1002, printer.printText("Gone\n", 1, 0, 0))
        assertEquals(listOf("Hello"), standIn.lines().map { it.text })
        assertEquals("INIT", standIn.events()[0])
    }
}
