/*
 * Adapts the UsbPrinter library to PrinterInterface, sending each size, alignment and bold change
 * to the printer as soon as the property is set. Text then prints with whatever settings were sent
 * last.
 */
package com.cysalor.kiosk.printer.vendor

import android.content.Context
import android.hardware.usb.UsbDevice
import com.cysalor.kiosk.printer.PrinterInterface
import com.tx.printlib.UsbPrinter

class Gigadevice(usbDevice: UsbDevice, context: Context) : PrinterInterface(usbDevice, context) {
    private val printer = UsbPrinter(context)

    init {
        // init is sent only after open succeeds; a failed open is not reported from the
        // constructor.
        if (printer.open(usbDevice)) printer.init()
    }

    override fun isReady(): Boolean {
        // Any throw while reading status counts as not ready instead of propagating.
        return try {
            printer.status == 88 && printer.status2 == 24L
        } catch (_: Throwable) {
            false
        }
    }

    override fun writeText(text: String) {
        printer.outputStringLn(text)
    }

    override fun present() {
        // Same call sequence as ThermalPrinter's writeFeed(4) followed by writeCut with "partial".
        printer.doFunction(11, 1, 0)
        printer.doFunction(10, 4, 0)
        printer.doFunction(12, 1, 0)
    }

    override fun retract() {}

    override fun disconnect() {
        printer.close()
    }

    override var fontSize: Size = Size.TXT_0
        set(value) {
            field = value
            val valueInt = when (value) {
                Size.TXT_0 -> 0
                Size.TXT_1 -> 1
                Size.TXT_2 -> 2
            }
            printer.doFunction(1, valueInt, 0)
        }

    override var alignment: Alignment = Alignment.CENTER
        set(value) {
            field = value
            val alignInt = when (value) {
                Alignment.LEFT -> 0
                Alignment.CENTER -> 1
                Alignment.RIGHT -> 2
            }
            printer.doFunction(6, alignInt, 0)
        }

    override var bold: Boolean = false
        set(value) {
            field = value
            printer.doFunction(3, if (value) 1 else 0, 0)
        }

    /**
     * Italic and underline are only stored; no printer call reflects them.
     */
    override var italic: Boolean = false
    override var underline: Boolean = false
}
