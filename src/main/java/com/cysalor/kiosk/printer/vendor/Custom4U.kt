/*
 * Adapts the printer driver that CustomAndroidAPI returns for a USB device to PrinterInterface.
 * Style setters update one shared PrinterFont, and writeText prints with whatever that font holds
 * at the moment of the call.
 */
package com.cysalor.kiosk.printer.vendor

import android.content.Context
import android.hardware.usb.UsbDevice
import com.cysalor.kiosk.printer.PrinterInterface
import it.custom.printer.api.android.CustomAndroidAPI
import it.custom.printer.api.android.CustomException
import it.custom.printer.api.android.CustomPrinter
import it.custom.printer.api.android.PrinterFont

class Custom4U @Throws(CustomException::class) constructor(usbDevice: UsbDevice, context: Context) :
    PrinterInterface(usbDevice, context) {
    /**
     * The driver is created during construction, so a CustomException here makes the constructor
     * throw, as its annotation declares.
     */
    private val printer: CustomPrinter = CustomAndroidAPI().getPrinterDriverUSB(usbDevice, context)
    /**
     * The property defaults below are not pushed into this font, since initializers bypass the
     * custom setters; it starts with the library's own settings.
     */
    private val font = PrinterFont()

    override fun isReady(): Boolean {
        return printer.isPrinterOnline()
    }

    override fun writeText(text: String) {
        printer.printText(text, font)
    }

    override fun present() {
        printer.present(0x32)
    }

    override fun retract() {
        printer.eject(0x01)
    }

    override fun disconnect() {
        // Disconnecting resets the printer hardware rather than closing a connection.
        printer.resetHardware()
    }

    override var fontSize: Size = Size.TXT_0
        set(value) {
            field = value
            val wid = when (value) {
                Size.TXT_0 -> 0
                Size.TXT_1 -> 1
                Size.TXT_2 -> 2
            }
            font.charWidth = wid
            // Height copies width so both scale together, e.g. TXT_2 sets both to 2.
            font.charHeight = font.charWidth
        }

    override var alignment: Alignment = Alignment.CENTER
        set(value) {
            field = value
            val align = when (value) {
                Alignment.LEFT -> 0
                Alignment.CENTER -> 1
                Alignment.RIGHT -> 2
            }
            font.setJustification(align)
        }

    override var bold: Boolean = false
        set(value) {
            field = value
            font.setEmphasized(value)
        }

    override var italic: Boolean = false
        set(value) {
            field = value
            font.setItalic(value)
        }

    @set:Throws(CustomException::class)
    override var underline: Boolean = false
        set(value) {
            field = value
            font.setUnderline(value)
        }
}
