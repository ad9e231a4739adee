/*
 * Exercises PrinterLib against StandInPrinter objects reached over USB (port type 3), LAN (type 0,
 * a local TCP port) and Bluetooth (type 2). It checks both the int result codes and what the
 * printer recorded. Every call returns 0 on success. The tests tie 1001 to 1005 to connect
 * failures, 1101 to illegal values or calls out of order, 1103 to a missing file, 1105 to a
 * print-completed timeout and 1204 to an oversized image. tearDown disconnects the library and
 * closes the printer after each test.
 */
package com.norvazo.csjposlib.printer

import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.usb.UsbManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.printer.StandInPrinter
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class PrinterLibTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh printer and library.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val standIn = StandInPrinter("TP-100")
    private val lib = PrinterLib()

    @After
    fun tearDown() {
        lib.disconnectLib()
        standIn.close()
    }

    /**
     * Context and encoding are set before connectLib. The returned code is 0 when the USB
     * connection succeeds.
     */
    private fun connectUsb(): Int {
        val device = standIn.attachUsb(app, 7568)
        lib.setContext(app)
        lib.setEncoding("UTF-8")
        return lib.connectLib(3, device)
    }

    /** 16x8 dots, the left half black. */
    private fun halfBlack(): Bitmap {
        val bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888)
        // Columns below 8 are black, so each image has 8 × 8 = 64 black dots. The first byte of
        // its rows, covering the left eight dots, is 0xFF.
        for (x in 0 until 16) for (y in 0 until 8) bitmap.setPixel(x, y, if (x < 8) Color.BLACK else Color.WHITE)
        return bitmap
    }

    // LAN (TCP port) and Bluetooth (serial port profile), each identified by its model name.
    @Test
    fun connectsOverLanAndBluetooth() {
        // Passing 0 gets a free port. The port actually used is returned and connected to.
        val port = standIn.startLan(0)
        lib.setEncoding("UTF-8")
        assertEquals(0, lib.connectLib(0, "127.0.0.1", port))
        // modelName is filled from the connected printer's name, and disconnectLib empties it
        // again.
        assertEquals("TP-100", lib.modelName)
        assertEquals(0, lib.printNormal("Over the wire\n"))
        assertTrue(standIn.await("Over the wire", 2000))
        assertEquals(0, lib.disconnectLib())
        assertEquals("", lib.modelName)

        val bluetooth = StandInPrinter("BT-58")
        bluetooth.attachBluetooth(app, "00:11:22:33:44:55")
        // The Bluetooth printer is found by its address alone, once attached to the app.
        assertEquals(0, lib.connectLib(2, "00:11:22:33:44:55"))
        assertEquals("BT-58", lib.modelName)
        assertEquals(0, lib.printNormal("Over the air\n"))
        assertTrue(bluetooth.await("Over the air", 2000))
    }

    // Status of a LAN printer without a connection (SNMP), as printerCheck reports it.
    @Test
    fun checksStatusOverSnmp() {
        standIn.startLan(0)
        val raw = IntArray(1)
        // No connection is opened. raw[0] receives the status bits: 0 when all is well, 0x20 with
        // paper out, 0x10 with the cover open.
        assertEquals(0, lib.printerCheckExLib(raw, 6, "127.0.0.1"))
        assertEquals(0, raw[0])
        standIn.setPaperOut(true)
        assertEquals(0, lib.printerCheckExLib(raw, 6, "127.0.0.1"))
        assertEquals(0x20, raw[0])
        standIn.setPaperOut(false)
        standIn.setCoverOpen(true)
        assertEquals(0, lib.printerCheckExLib(raw, 6, "127.0.0.1"))
        assertEquals(0x10, raw[0])
    }

    // Escape sequences become alignment, bold and size; printText and printPaddingText send their text.
    @Test
    fun printsText() {
        assertEquals(0, connectUsb())
        // The checks below show this line centred (align 1), bold and at width 2. The |N sequence
        // resets these, so the last line is not bold.
        assertEquals(0, lib.printNormal("\u001b|cA\u001b|bC\u001b|2CTotal\u001b|N\n"))
        assertEquals(0, lib.printText("Fare 12.50\n", 2, 8, 0x11))
        // The expected "    Taxi" shows the text padded on the left to fill 8 columns.
        assertEquals(0, lib.printPaddingText("Taxi", 0, 0, 8, 1))
        // The leading newline ends the padded line. The expected "Grüße Xok" shows a lone ESC
        // dropped with its X kept, the whole ESC|9zZ sequence removed, and the umlauts kept under
        // UTF-8.
        assertEquals(0, lib.printNormal("\nGrüße \u001bX\u001b|9zZok\n"))
        val lines = standIn.lines()
        assertEquals(listOf("Total", "Fare 12.50", "    Taxi", "Grüße Xok"), lines.map { it.text })
        assertEquals(1, lines[0].align)
        assertTrue(lines[0].bold)
        assertEquals(2, lines[0].width)
        assertFalse(lines[3].bold)
    }

    // Text drawn with a local font prints as an image.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun printsTextWithLocalFont() {
        assertEquals(0, connectUsb())
        // The text is rendered to a bitmap, so it arrives among images rather than lines. Only
        // rough bounds on width and dots are checked.
        assertEquals(0, lib.printTextLocalFont("TAXI 24", 1, Typeface.DEFAULT_BOLD, 24, 0x08, 100, 100))
        val image = standIn.images().single()
        assertTrue(image.width in 40..576)
        assertTrue(image.blackDots() > 100)
    }

    // Barcode (library type 106 is JAN-13), QR Code, PDF417, GS1 DataBar Stacked.
    @Test
    fun printsBarcodes() {
        assertEquals(0, connectUsb())
        assertEquals(0, lib.printBarCode("4901234567894", 106, 3, 80, 1, 2))
        assertEquals(0, lib.printQRCode("https://taxi.example/1", 2, 4, 1))
        assertEquals(0, lib.printPDF417("RIDE-42", 0, 3, 2, 3, 2, 1))
        assertEquals(0, lib.printGS1DataBarStacked("0101234567890128", 133, 2, 0, 1))
        // The recorded types differ from the library's: barcode type 106 arrives as 67, and GS1
        // type 133 as 72.
        assertEquals(listOf("BARCODE 67 4901234567894", "QR https://taxi.example/1", "PDF417 RIDE-42",
            "GS1 72 0101234567890128"), standIn.symbols())
    }

    // Bitmaps from a Bitmap, a file and bytes, and an NV image stored then printed.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun printsBitmaps() {
        assertEquals(0, connectUsb())
        val file = File(app.cacheDir, "logo.png")
        FileOutputStream(file).use { halfBlack().compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Bitmap, file and bytes must each produce the same 16-dot-wide image with 64 black dots.
        assertEquals(0, lib.printBitmapLib(halfBlack(), 1))
        assertEquals(0, lib.printBitmapLib(file.path, 0))
        assertEquals(0, lib.printBitmapLib(file.readBytes(), 2))
        // The NV image is stored under key 2 and printed by that key. Storing adds no image, so
        // four images are recorded in all.
        assertEquals(0, lib.setNVBitmapLib(2, file.path, -11))
        assertEquals(0, lib.printNVBitmap(2))
        val images = standIn.images()
        assertEquals(4, images.size)
        for (image in images) {
            assertEquals(16, image.width)
            assertEquals(64, image.blackDots())
            assertEquals(0xFF.toByte(), image.rows[0])
        }
    }

    // Raw data is printed as it is; a status request written raw is answered through readData.
    @Test
    fun writesAndReadsRawData() {
        assertEquals(0, connectUsb())
        assertEquals(0, lib.printData("Raw line\n".toByteArray()))
        assertEquals(0, lib.writeData(byteArrayOf(0x10, 0x04, 1)))
        val status = IntArray(1)
        // readData returns the printer's one-byte answer to the request, and status[0] is 0 on
        // success.
        assertArrayEquals(byteArrayOf(0x12), lib.readData(500, status))
        assertEquals(0, status[0])
        // Only printData's bytes appear as text; the status request does not.
        assertEquals("Raw line\n", standIn.text())
    }

    // Full and partial cut, mark feed to the cutter.
    @Test
    fun cutsAndFeedsPaper() {
        assertEquals(0, connectUsb())
        // 100 gives a full cut and 90 a partial one. 101 is refused with 1101, as is markFeed(3).
        assertEquals(0, lib.cutPaper(100))
        assertEquals(0, lib.cutPaper(90))
        assertEquals(0, lib.markFeed(2))
        assertEquals(1101, lib.cutPaper(101))
        assertEquals(1101, lib.markFeed(3))
        // drop(3) skips the three events recorded before the cuts. markFeed(2) appears as "MARK
        // FEED 66 48".
        assertEquals(listOf("CUT full", "CUT partial", "MARK FEED 66 48"), standIn.events().drop(3))
    }

    // Drawer numbers and pulse times are checked; openDrawerEx connects, kicks and disconnects.
    // Raw data in a transaction may end with a drawer kick (ESC p) whose off time is 27 (ESC).
    @Test
    fun opensDrawer() {
        val port = standIn.startLan(0)
        lib.setEncoding("UTF-8")
        assertEquals(0, lib.connectLib(0, "127.0.0.1", port))
        // Drawer 2 with pulse 8 is accepted. Drawer 3 and pulse 9 are refused further down.
        assertEquals(0, lib.openDrawer(2, 8))
        assertEquals(0, lib.transactionPrint(11))
        assertEquals(0, lib.printData(byteArrayOf(27, 112, 0, 25, 27)))
        assertEquals(0, lib.transactionPrint(12))
        // The kick is checked only after transactionPrint(12) has released the held data.
        assertTrue(standIn.await("DRAWER 0 25 27", 2000))
        assertEquals(1101, lib.openDrawer(3, 2))
        assertEquals(1101, lib.openDrawer(1, 9))
        // openDrawerExLib opens its own connection. It fails with 1001 while the library is
        // connected and succeeds after disconnectLib. The printer therefore counts two
        // connections.
        assertEquals(1001, lib.openDrawerExLib(1, 2, 0, "127.0.0.1", port))
        lib.disconnectLib()
        assertEquals(0, lib.openDrawerExLib(1, 2, 0, "127.0.0.1", port))
        assertEquals(2, standIn.connections())
    }

    // LAN search (SNMP, pointed at this machine) and Bluetooth search (paired printers).
    @Test
    fun searchesPrinters() {
        standIn.startLan(0)
        StandInPrinter("BT-58").attachBluetooth(app, "00:11:22:33:44:55")
        lib.setContext(app)
        val status = IntArray(1)
        // status[0] receives 0 when the search succeeds.
        assertArrayEquals(arrayOf("127.0.0.1"), lib.searchESCPOSPrinter(0, 300, status))
        assertEquals(0, status[0])
        val lan = lib.searchCitizenPrinter(0, 300, status).single()
        assertEquals("127.0.0.1", lan.ipAddress)
        assertEquals("02:00:00:00:91:00", lan.macAddress)
        val bluetooth = lib.searchCitizenPrinter(1, 300, status).single()
        assertEquals("00:11:22:33:44:55", bluetooth.bdAddress)
        assertEquals("BT-58", bluetooth.deviceName)
        // Without Bluetooth the search fails: no results, and no status asked for.
        lib.setContext(object : ContextWrapper(app) { override fun getSystemService(name: String): Any? = null })
        assertEquals(0, lib.searchESCPOSPrinter(1, 300, null).size)
        assertEquals(0, lib.searchCitizenPrinter(1, 300, null).size)
    }

    // Line spacing and width in map modes, page mode, rotation, transaction with print-completed wait.
    @Test
    fun appliesSettingsAndPageMode() {
        assertEquals(0, connectUsb())
        assertEquals(0, lib.setRecLineSpacing(30))
        assertEquals(30, lib.recLineSpacing)
        assertEquals(0, lib.setMapMode(4))
        // recLineWidth follows the map mode: after setMapMode(4) it reads 7200. Mode 1 is set
        // again before the page-mode steps.
        assertEquals(7200, lib.recLineWidth)
        assertEquals(0, lib.setMapMode(1))
        assertEquals(0, lib.setPageModePrintArea("0,0,400,300"))
        assertEquals(0, lib.setPageModePrintDirection(1))
        assertEquals(0, lib.pageModePrint(1))
        assertEquals(0, lib.printNormal("In a page\n"))
        // In page mode the text is held until pageModePrint(3) prints the page, so nothing has
        // printed yet.
        assertEquals("", standIn.text())
        assertEquals(0, lib.pageModePrint(3))
        assertEquals(0, lib.rotatePrint(0x101))
        assertEquals(0, lib.printNormal("Sideways\n"))
        assertEquals(0, lib.rotatePrint(1))
        assertEquals(0, lib.transactionPrint(11))
        assertEquals(0, lib.printNormal("Held\n"))
        // "Held" stays out while the transaction opened with 11 is still open.
        assertEquals("In a page\nSideways\n", standIn.text())
        assertEquals(0, lib.setPrintCompletedTimeout(1000))
        assertEquals(0, lib.transactionPrint(12))
        assertEquals("In a page\nSideways\nHeld\n", standIn.text())
        // setPageModePrintDirection(1) is recorded as DIRECTION 3.
        assertTrue(standIn.events().containsAll(listOf("LINE SPACING 30", "PAGE MODE", "AREA 0,0,400,300",
            "PAGE PRINT", "DIRECTION 3")))
    }

    // A transaction waits for the printer to report it printed; offline it runs into the timeout.
    @Test
    fun printCompletedTimeoutWhenPrinterStops() {
        assertEquals(0, connectUsb())
        assertEquals(0, lib.setPrintCompletedTimeout(300))
        standIn.setPaperOut(true)
        // With paper out the printer never reports completion. Ending the transaction therefore
        // gives 1105 once the 300 timeout passes.
        assertEquals(0, lib.transactionPrint(11))
        assertEquals(0, lib.printNormal("Receipt\n"))
        assertEquals(1105, lib.transactionPrint(12))
        standIn.setPaperOut(false)
        assertEquals(0, lib.transactionPrint(11))
        assertEquals(0, lib.transactionPrint(12))
        // A second end with no open transaction is refused with 1101.
        assertEquals(1101, lib.transactionPrint(12))
    }

    // Connect errors: no USB printer, no permission, nothing listening, already connected.
    @Test
    fun reportsConnectErrors() {
        lib.setContext(app)
        lib.setEncoding("UTF-8")
        assertEquals(1004, lib.connectLib(3, "usb"))
        val device = standIn.attachUsb(app, 7568)
        // The device stays attached but the app loses its USB permission, so connectLib gives
        // 1005.
        shadowOf(app.getSystemService(UsbManager::class.java)).revokePermission(device, app.packageName)
        assertEquals(1005, lib.connectLib(3, device))
        val port = standIn.startLan(0)
        // Closing the printer leaves nothing listening on the port, giving 1003. The print after
        // it, with no connection, gives 1002.
        standIn.close()
        assertEquals(1003, lib.connectLib(0, "127.0.0.1", port))
        assertEquals(1002, lib.printNormal("x"))
    }

    // Driver errors reach the caller as result codes: no such file, too big, illegal values.
    @Test
    fun mapsDriverErrorsToResultCodes() {
        assertEquals(0, connectUsb())
        // connectLib while already connected gives 1001. The open connection is still used by the
        // calls below.
        assertEquals(1001, lib.connectLib(3, "usb"))
        assertEquals(1103, lib.printBitmapLib("/no/such/logo.png", 0))
        // A bitmap 600 dots wide is refused as too big with 1204.
        assertEquals(1204, lib.printBitmapLib(Bitmap.createBitmap(600, 8, Bitmap.Config.ARGB_8888), 0))
        assertEquals(1101, lib.printBarCode("123", 120, 3, 80, 1, 2))
        assertEquals(1101, lib.setRecLineSpacing(300))
        assertEquals(1101, lib.pageModePrint(3))
        assertEquals(1101, lib.watermarkPrint(1, 0, 0, 0, 50))
        // None of the refused calls put an image on the printer.
        assertTrue(standIn.images().isEmpty())
    }
}
