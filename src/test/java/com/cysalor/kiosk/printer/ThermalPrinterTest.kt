/*
 * Drives ThermalPrinter through one print job on a USB printer and then checks what that printer
 * recorded. The job opens with startPrint and closes with endPrint. Only after that are the
 * printer's lines, symbols, images and events read. Options are passed as string maps, and the
 * checks show how each value arrived at the printer as a width, an alignment index or a bold flag.
 */
package com.cysalor.kiosk.printer

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.printer.StandInPrinter
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThermalPrinterTest {

    // Status, text with its properties, QR code, image, feed and cut on the tx USB printer.
    @Test
    fun printsTextQrImageFeedAndCut() {
        val app = RuntimeEnvironment.getApplication() as Application
        // The printer is attached before ThermalPrinter is built and started, and startPrint is
        // expected to succeed because a USB device is present.
        val printer = StandInPrinter("tx printer").also { it.attachUsb(app, 10473) }
        val thermal = ThermalPrinter(app)
        assertTrue(thermal.startPrint())
        assertTrue(thermal.isReady())
        assertEquals("ERR: 88/24", thermal.getStatus())

        // Size "2" arrives as width 3 and align "center" as 1. The empty map on the next line
        // gives width 1, align 2 and no bold, as the checks below show.
        thermal.writeText("Receipt", hashMapOf("size" to "2", "align" to "center", "bold" to "1"))
        thermal.writeText("Total 2.59", hashMapOf())
        thermal.writeQRCode("https://kiosk.example/order/1001", hashMapOf("level" to "M", "align" to "left"))
        val image = File(app.cacheDir, "logo.png")
        // The bitmap is all black, so all 16 × 8 = 128 dots must print black. It is written as a
        // PNG file because writeImage takes a path.
        Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
            .compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())
        thermal.writeImage(image.path, hashMapOf())
        thermal.writeFeed(3)
        thermal.writeCut(hashMapOf("cut" to "partial"))
        thermal.endPrint()

        val (receipt, total) = printer.lines()
        assertTrue(receipt.text == "Receipt" && receipt.width == 3 && receipt.align == 1 && receipt.bold)
        assertTrue(total.text == "Total 2.59" && total.width == 1 && total.align == 2 && !total.bold)
        assertEquals(listOf("QR https://kiosk.example/order/1001"), printer.symbols())
        assertEquals(16 * 8, printer.images().single().blackDots())
        // takeLast(2) ignores whatever events the earlier writes and the start left.
        assertEquals(listOf("FEED 3 lines", "CUT partial"), printer.events().takeLast(2))
    }
}
