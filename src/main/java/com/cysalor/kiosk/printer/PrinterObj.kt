/*
 * Singleton wrapper around the library's UsbPrinter that drives formatting through numeric
 * doFunction commands. Public printing calls are @Synchronized on the object, so they do not
 * interleave. writeText and writeQRCode read their options from a string map and issue style
 * commands before sending the content. writeFeed and writeCut advance and cut the paper.
 * correctDevice picks the first attached USB device that the library accepts as a printer.
 */
package com.cysalor.kiosk.printer

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import com.tx.printlib.UsbPrinter

object PrinterObj {

    private val logTag = this.javaClass.simpleName

    private var started = false
    private var usbDevice: UsbDevice? = null
    private lateinit var printer: UsbPrinter

    enum class Align(val code: Int) {
        LEFT(0),
        CENTER(1),
        RIGHT(2)
    }

    @Synchronized
    fun isReady(): Boolean {
        // started is checked first, so both status values are read only once that flag is set.
        // Both must equal the expected values.
        return started && printer.status == 88 && printer.status2 == 24L
    }

    private fun startPrint(): Boolean {
        return try {
            val device = usbDevice
            // With no device this returns false without touching the printer. init runs only after
            // open succeeds, and any Throwable from either call yields false.
            device != null && printer.open(device).also { isOpened ->
                if (isOpened) {
                    printer.init()
                }
            }
        } catch (e: Throwable) {
            false
        }
    }

    @Synchronized
    fun writeText(text: String, property: HashMap<String, String>) {
        // Style is rebuilt on every call. Each property is sent explicitly, with the off or
        // default value when absent, so no setting carries over from the previous line.
        printer.resetFont()
        printer.doFunction(11, 1, 0)
        printer.doFunction(7, 0, 0)

        //字号效果处理
        when(property.get("size")){
            "1"-> printer.doFunction(1, 1, 0)
            "2"-> printer.doFunction(1, 2, 0)
            "3"-> printer.doFunction(1, 3, 0)
            "4"-> printer.doFunction(1, 4, 0)
            "5"-> printer.doFunction(1, 5, 0)
            "6"-> printer.doFunction(1, 6, 0)
            "7"-> printer.doFunction(1, 7, 0)
            else -> printer.doFunction(1, 0, 0)
        }

        // 对齐效果处理
        when(property.get("align")){
            "left"-> printer.doFunction(6, 0, 0)
            "center"-> printer.doFunction(6, 1, 0)
            "right"-> printer.doFunction(6, 2, 0)
            else -> printer.doFunction(6, 1, 0)
        }

        //加粗效果处理
        if(property.get("bold") != null){
            // Bold depends only on whether the key is present: a map with "bold" -> "false" still
            // turns bold on. The same holds for underline.
            printer.doFunction(3, 1, 0)
        }else{
            printer.doFunction(3, 0, 0)
        }

        //文本框线效果处理
        if(property.get("underline") != null){
            printer.doFunction(2, 1,0)
        }else{
            printer.doFunction(2, 0,0)
        }

        //左边距属性支持
        if(property.get("padding") != null) {
           // A non-numeric padding value makes toInt throw NumberFormatException, which escapes
           // before any text is printed.
           printer.doFunction(13, property.get("padding")!!.toInt(), 0)
        }
        printer.outputStringLn(text)
    }

    @Synchronized
    fun writeQRCode(content: String, property: HashMap<String, String>) {
        printer.doFunction(11, 1, 0)
        // The level map sends L, M, Q and H as ascending parameters 49 to 52. A missing or unknown
        // level falls back to the H value.
        printer.doFunction(27, 7, 0)

        //二维码纠错率属性处理
        when(property.get("level")){
            "H"-> printer.doFunction(28, 52, 0)
            "L"-> printer.doFunction(28, 49, 0)
            "M"-> printer.doFunction(28, 50, 0)
            "Q"-> printer.doFunction(28, 51, 0)
            else -> printer.doFunction(28, 52, 0)
        }

        // 对齐效果处理
        when(property.get("align")){
            "left"-> printer.doFunction(6, 0, 0)
            "center"-> printer.doFunction(6, 1, 0)
            "right"-> printer.doFunction(6, 2, 0)
            else -> printer.doFunction(6, 1, 0)
        }

        printer.printQRcode(content)
    }

    @Synchronized
    fun writeFeed(length: Int) {
        printer.doFunction(11, 1, 0)
        // length is passed through unchanged as the command's first parameter.
        printer.doFunction(10, length, 0)
    }

    @Synchronized
    fun doFunction(func: Int, param1: Int, param2: Int) {
        printer.doFunction(func, param1, param2)
    }

    @Synchronized
    fun writeCut(partial: Boolean) {
        // partial true sends 1 and false sends 0.
        printer.doFunction(12, if (partial) 1 else 0, 0)
    }

    @Synchronized
    private fun endPrint() {
        printer.close()
    }

    fun correctDevice(context: Context): UsbDevice? {
        val usbService = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Returns the first device that checkPrinter accepts, or null when none does. With several
        // candidates, the deviceList map's iteration order decides.
        return usbService.deviceList.values.find { device ->
            UsbPrinter.checkPrinter(device)
        }
    }
}
