/*
 * Adapts an ESCPOSPrinter to PrinterInterface, caching alignment, size and style as integers that
 * go with every printText call. Readiness rests on one status code: the connect result, replaced
 * by the printer check result only when connecting returned 0. Setters change only the cached
 * integers, so the printer sees a change at the next writeText.
 */
package com.cysalor.kiosk.printer.vendor

import android.content.Context
import android.hardware.usb.UsbDevice
import com.norvazo.sdk.ESCPOSPrinter
import com.cysalor.kiosk.printer.PrinterInterface

class Citizen(usbDevice: UsbDevice, context: Context) : PrinterInterface(usbDevice, context) {
    private val printer = ESCPOSPrinter()
    private var status = 0
    /**
     * Bit field combining the bold, italic and underline flags; 0 means none are set.
     */
    private var txtStyle = 0
    /**
     * Starts at 1 to match the CENTER default, because a property initializer sets its field
     * without running the custom setter.
     */
    private var txtAlign = 1
    private var txtSize = 0

    init {
        printer.setContext(context)
        // 3 selects the USB connection type
        this.status = printer.connect(3, usbDevice)
        if (this.isReady()) this.status = printer.printerCheck()
    }

    override fun isReady(): Boolean {
        return this.status == 0
    }

    override fun writeText(text: String) {
        printer.printText(text, txtAlign, txtStyle, txtSize)
    }

    override fun present() {
        // present cuts the paper, while retract below does nothing.
        printer.cutPaper(-3)
    }

    override fun retract() {
        return
    }

    override fun disconnect() {
        printer.disconnect()
    }

    @set:Synchronized
    override var fontSize: Size = Size.TXT_0
        set(value) {
            field = value
            this.txtSize = when (value) {
                Size.TXT_0 -> 0
                Size.TXT_1 -> 0x11
                Size.TXT_2 -> 0x22
            }
        }

    @set:Synchronized
    override var alignment: Alignment = Alignment.CENTER
        set(value) {
            field = value
            this.txtAlign = when (value) {
                Alignment.LEFT -> 0
                Alignment.CENTER -> 1
                Alignment.RIGHT -> 2
            }
        }

    @set:Synchronized
    override var bold: Boolean = false
        set(value) {
            field = value
            // For example, with underline already set (0x80), turning bold on gives 0x88 and
            // turning it off returns to 0x80.
            this.txtStyle =
                if (value) this.txtStyle or 0x08
                else this.txtStyle and 0x08.inv()
        }

    @set:Synchronized
    override var italic: Boolean = false
        set(value) {
            field = value
            // Bold, italic and underline use separate bits of txtStyle, so toggling one keeps the others.
            this.txtStyle =
                if (value) this.txtStyle or 0x100
                else this.txtStyle and 0x100.inv()
        }

    @set:Synchronized
    override var underline: Boolean = false
        set(value) {
            field = value
            this.txtStyle =
                if (value) this.txtStyle or 0x80
                else this.txtStyle and 0x80.inv()
        }
}
