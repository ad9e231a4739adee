/*
 * Robolectric tests attach a USB printer of a given vendor id, let PrinterInterface.initWith pick
 * a driver, and check the lines and events the printer recorded. attach() adds the device before
 * initWith, so the driver is chosen with it present, and PrinterInterface.instance then holds that
 * driver or null. ticket() sets size, alignment and bold before each write, showing how each
 * driver translates them.
 */
package com.cysalor.kiosk.printer

import android.app.Application
import android.hardware.usb.UsbManager
import com.cysalor.kiosk.printer.PrinterInterface.Alignment
import com.cysalor.kiosk.printer.PrinterInterface.Size
import com.cysalor.kiosk.printer.vendor.Citizen
import com.cysalor.kiosk.printer.vendor.Custom4U
import com.cysalor.kiosk.printer.vendor.Gigadevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.printer.StandInPrinter

@RunWith(RobolectricTestRunner::class)
class PrinterInterfaceTest {
    private val app = RuntimeEnvironment.getApplication() as Application

    private fun attach(vendor: Int) = StandInPrinter("printer $vendor").also {
        it.attachUsb(app, vendor)
        PrinterInterface.initWith(app)
    }

    /** The start of PrintFragment's ticket. */
    private fun PrinterInterface.ticket() {
        // Each property is set before the writeText it should apply to; present() ends the ticket.
        fontSize = Size.TXT_2
        alignment = Alignment.CENTER
        bold = true
        writeText("STAR TAXI\n")
        fontSize = Size.TXT_1
        alignment = Alignment.LEFT
        bold = false
        writeText("Call sign: T07\n")
        present()
    }

    // The first USB printer of a listed vendor picks its driver; other vendors none.
    @Test
    fun vendorIdPicksPrinter() {
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        // 7568 and 10032 both pick Citizen; 1234 picks none, so instance stays null.
        for ((vendor, driver) in listOf(10473 to Gigadevice::class, 7568 to Citizen::class,
                10032 to Citizen::class, 3540 to Custom4U::class, 1234 to null)) {
            attach(vendor)
            assertEquals(driver, PrinterInterface.instance?.let { it::class })
            // Every device is removed after each vendor, so the next initWith sees only the new
            // one.
            app.getSystemService(UsbManager::class.java)!!.deviceList.values.forEach { usb.removeUsbDevice(it) }
        }
    }

    // Gigadevice prints the ticket with its size, alignment and bold, then cuts.
    @Test
    fun gigadevicePrintsTicket() {
        val printer = attach(10473)
        assertTrue(PrinterInterface.isReady())
        PrinterInterface.instance!!.ticket()
        val (title, sign) = printer.lines()
        // On this driver TXT_2 records width 3 and TXT_1 width 2; CENTER records as align 1 and
        // LEFT as 0.
        assertTrue(title.text == "STAR TAXI" && title.width == 3 && title.align == 1 && title.bold)
        assertTrue(sign.text == "Call sign: T07" && sign.width == 2 && sign.align == 0 && !sign.bold)
        assertEquals(1, printer.cuts())
    }

    // Custom4U prints the ticket, presents and cuts it, retracts and resets on disconnect;
    // italic leaves bold as it is.
    @Test
    fun custom4uPrintsPresentsAndRetracts() {
        val printer = attach(3540)
        assertTrue(PrinterInterface.isReady())
        PrinterInterface.instance!!.apply {
            bold = true
            italic = true
            // Bold set before italic is toggled must still apply to the first line.
            italic = false
            writeText("Welcome\n")
            ticket()
            retract()
            disconnect()
        }
        val (welcome, title, sign) = printer.lines()
        assertTrue(welcome.bold)
        // This driver records TXT_2 as height rather than width.
        assertTrue(title.text == "STAR TAXI" && title.height == 3 && title.align == 1 && title.bold)
        assertTrue(sign.text == "Call sign: T07" && sign.align == 0 && !sign.bold)
        // The last four events are the feed and partial cut from present(), the retract, and INIT
        // from disconnect().
        assertEquals(listOf("FEED 50 dots", "CUT partial", "RETRACT 1", "INIT"), printer.events().takeLast(4))
    }

    // A printer out of paper, or none at all, is not ready.
    @Test
    fun notReadyWithoutPaperOrPrinter() {
        PrinterInterface.initWith(app)
        // With no device attached, initWith leaves instance null, and isReady is false without a
        // driver.
        assertNull(PrinterInterface.instance)
        assertFalse(PrinterInterface.isReady())
        attach(10473).setPaperOut(true)
        assertFalse(PrinterInterface.isReady())
        attach(3540).setPaperOut(true)
        assertFalse(PrinterInterface.isReady())
    }
}
