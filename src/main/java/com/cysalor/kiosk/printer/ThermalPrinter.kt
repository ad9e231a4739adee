/*
 * Drives one USB thermal printer through UsbPrinter, turning map-based properties into numbered
 * printer function calls before each text, QR code or image. Callers open the device with
 * startPrint, issue write calls, then close it with endPrint; the write methods do not open the
 * connection themselves. Public methods are synchronized on the instance, so threads reach the
 * shared printer object one at a time.
 */
package com.cysalor.kiosk.printer

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.cysalor.kiosk.utilsobj.DebugUtilObj
import com.tx.printlib.UsbPrinter
import java.util.Locale

class ThermalPrinter(private val context: Context) {
    private val logTag: String = this.javaClass.simpleName
    private val printer = UsbPrinter(context)

    /**
     * Opening and at once closing probes for an attached printer; any throw, including one from
     * the library, is logged and does not stop construction.
     */
    init {
        try {
            if (startPrint()) this.endPrint()
        } catch (t: Throwable) {
            DebugUtilObj.e(logTag, t)
        }
    }

    @Synchronized
    fun isReady(): Boolean {
        // Only this exact pair of status words counts as ready; any other pair, including the zero
        // pair that getStatus treats as no error, returns false.
        return printer.status == 88 && printer.status2 == 24L
    }

    @Synchronized
    fun getStatus(): String {
        // Returns an empty string only when both words are zero; otherwise it formats them, e.g.
        // status 3 and status2 0 give "ERR: 3/0".
        return if (printer.status == 0 && printer.status2 == 0L) ""
        else String.format(Locale.US, "ERR: %d/%d", printer.status, printer.status2)
    }

    @Synchronized
    fun startPrint(): Boolean {
        val dev = this.getCorrectDevice()
        if (dev != null && printer.open(dev)) {
            printer.init()
            return true
        }
        return false
    }

    @Synchronized
    private fun checkStatus() {
        DebugUtilObj.e(logTag, String.format(Locale.US, "status: %d status2: %d", printer.status, printer.status2))
    }

    private fun getCorrectDevice(): UsbDevice? {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val devMap: Map<String, UsbDevice> = manager.deviceList
        // Returns the first device in the manager's map that the library accepts, so with several
        // printers attached the map's iteration order decides which one is used.
        for (dev in devMap.values) if (UsbPrinter.checkPrinter(dev)) return dev
        return null
    }

    @Synchronized
    fun writeText(text: String?, property: HashMap<String, String>) {
        printer.resetFont()
        // Each setting below is first sent with a default argument, so a style from an earlier
        // call does not carry over when its key is absent.
        printer.doFunction(11, 1, 0)
        printer.doFunction(7, 0, 0)
        printer.doFunction(1, 0, 0)
        // Sizes "0" to "7" pass straight through as the second argument; any other value or a
        // missing key keeps the reset just above.
        when (property["size"]) {
            "0" -> printer.doFunction(1, 0, 0)
            "1" -> printer.doFunction(1, 1, 0)
            "2" -> printer.doFunction(1, 2, 0)
            "3" -> printer.doFunction(1, 3, 0)
            "4" -> printer.doFunction(1, 4, 0)
            "5" -> printer.doFunction(1, 5, 0)
            "6" -> printer.doFunction(1, 6, 0)
            "7" -> printer.doFunction(1, 7, 0)
        }
        // With no align entry, or an unknown one, the argument stays 2, the same as "right".
        printer.doFunction(6, 2, 0)
        when (property["align"]) {
            "left" -> printer.doFunction(6, 0, 0)
            "center" -> printer.doFunction(6, 1, 0)
            "right" -> printer.doFunction(6, 2, 0)
        }
        printer.doFunction(3, 0, 0)
        // Only the key's presence matters: "bold" mapped to "false" still switches it on.
        if (property["bold"] != null) printer.doFunction(3, 1, 0)
        printer.doFunction(2, 0, 0)
        if (property["underline"] != null) printer.doFunction(2, 1, 0)
        // padding must parse as an Int, or toInt throws NumberFormatException out of this call.
        if (property["padding"] != null) printer.doFunction(13, property["padding"]!!.toInt(), 0)
        printer.outputStringLn(text)
    }

    @Synchronized
    fun writeQRCode(content: String?, property: HashMap<String, String>) {
        printer.doFunction(11, 1, 0)
        printer.doFunction(0x1b, 7, 0)
        printer.doFunction(0x1c, 0x34, 0)
        when (property["level"]) {
            "L" -> printer.doFunction(0x1c, 0x31, 0)
            "M" -> printer.doFunction(0x1c, 0x32, 0)
            "Q" -> printer.doFunction(0x1c, 0x33, 0)
            "H" -> printer.doFunction(0x1c, 0x34, 0)
        }
        printer.doFunction(6, 2, 0)
        when (property["align"]) {
            "left" -> printer.doFunction(6, 0, 0)
            "center" -> printer.doFunction(6, 1, 0)
            "right" -> printer.doFunction(6, 2, 0)
        }
        printer.printQRcode(content)
    }

    @Synchronized
    fun writeImage(path: String?, property: HashMap<String, String>) {
        printer.doFunction(6, 2, 0)
        when (property["align"]) {
            "left" -> printer.doFunction(6, 0, 0)
            "center" -> printer.doFunction(6, 1, 0)
            "right" -> printer.doFunction(6, 2, 0)
        }
        printer.printImage(path)
    }

    @Synchronized
    fun writeFeed(length: Int) {
        printer.doFunction(11, 1, 0)
        printer.doFunction(10, length, 0)
    }

    @Synchronized
    fun doFunction(func: Int, param1: Int, param2: Int) {
        printer.doFunction(func, param1, param2)
    }

    @Synchronized
    fun writeCut(property: HashMap<String, String>) {
        // A missing cut entry cuts the same as "full"; any other value sends nothing.
        when (property["cut"]) {
            "full" -> printer.doFunction(12, 0, 0)
            "partial" -> printer.doFunction(12, 1, 0)
            null -> printer.doFunction(12, 0, 0)
        }
    }

    @Synchronized
    fun endPrint() {
        printer.close()
    }
}
