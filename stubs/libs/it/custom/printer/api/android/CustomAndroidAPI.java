/*
 * Stand-in for the vendor's Android printer API (it.custom.printer.api.android), which no
 * registry serves: the members the app's Custom4U printer calls, over USB with ESC/POS.
 */
package it.custom.printer.api.android;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import stubs.usb.UsbPort;

public class CustomAndroidAPI {
    /** Opens the USB printer; a device that can't be opened as a printer throws. */
    public CustomPrinter getPrinterDriverUSB(UsbDevice device, Context context)
            throws CustomException {
        UsbPort port = new UsbPort();
        if (!port.open((UsbManager) context.getSystemService(Context.USB_SERVICE), device)) {
            throw new CustomException("USB printer not available: " + device.getDeviceName());
        }
        return new CustomPrinter(port);
    }
}
