/*
 * Abstracts USB receipt printers behind one process-wide instance. initWith disconnects any
 * current printer, then scans the USB device list for a device with a printer-class interface and
 * builds the subclass chosen by its vendor ID. Any exception during that search leaves instance
 * null. Callers set the style properties (bold, underline, italic, fontSize, alignment) before
 * writeText, and use the companion isReady to check that a printer exists and reports ready.
 */
package com.cysalor.kiosk.printer

import android.app.Application
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import com.cysalor.kiosk.printer.vendor.Citizen
import com.cysalor.kiosk.printer.vendor.Custom4U
import com.cysalor.kiosk.printer.vendor.Gigadevice
import com.cysalor.kiosk.utilsobj.DebugUtilObj

import it.custom.printer.api.android.CustomException

abstract class PrinterInterface(usbDevice: UsbDevice, context: Context) {
    companion object {
        private const val logTag = "PrinterInterface"

        var instance: PrinterInterface? = null
            private set

        /**
         * The old printer is disconnected before the new search. A failure during the search leaves
         * no printer.
         */
        fun initWith(app: Application) {
            instance?.disconnect()

            try {
                instance = findUsbPrinter(app)
            }
            catch (e: Throwable) {
                instance = null
            }
        }

        fun isReady(): Boolean {
            // With no instance, the elvis branch returns false straight away. Otherwise the result
            // is the printer's own protected isReady.
            return instance?.isReady() ?: return false
        }

        @Throws(CustomException::class)
        private fun findUsbPrinter(context: Context): PrinterInterface? {
            val usbService = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // The return inside forEach exits findUsbPrinter with the first printer-class device
            // whose vendor ID matches, in deviceList iteration order. If the loop finishes without
            // a match, the trailing let returns null.
            return usbService.deviceList.values.forEach { device ->
                if (hasPrinterInterface(device)) {
                    DebugUtilObj.e(logTag, "vendor: ${device.vendorId} ${device.manufacturerName}")

                    // Devices from unknown vendors are skipped
                    when (device.vendorId) {
                        10473 -> return Gigadevice(device, context)
                        7568, 10032 -> return Citizen(device, context)
                        3540 -> return Custom4U(device, context)
                    }
                }
            }.let { return null }
        }

        /**
         * Returns true as soon as any interface has the USB printer class. A device with zero
         * interfaces yields false.
         */
        private fun hasPrinterInterface(device: UsbDevice): Boolean {
            (0 until device.interfaceCount).forEach { i ->
                if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                    return true
                }
            }
            return false
        }
    }

    enum class Alignment {
        LEFT,
        CENTER,
        RIGHT,
    }

    enum class Size {
        TXT_0,
        TXT_1,
        TXT_2,
    }

    abstract var bold: Boolean
    @set:Throws(CustomException::class)
    abstract var underline: Boolean
    abstract var italic: Boolean

    abstract var fontSize: Size

    abstract var alignment: Alignment

    abstract fun writeText(text: String)

    abstract fun retract()

    abstract fun disconnect()

    abstract fun present()

    /**
     * Protected, so outside callers reach it only through the companion's isReady.
     */
    protected abstract fun isReady(): Boolean
}
