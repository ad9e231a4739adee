/*
 * Exposes connecting and disconnecting publicly, each passing straight to the inherited library
 * method and returning its int result.
 */
package com.norvazo.sdk;

import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.printer.PrinterLib;

/**
 * The printer library's public face.
 */
public class ESCPOSPrinter extends PrinterLib
{
    public int connect(int portType, UsbDevice device)
    {
        return connectLib(portType, device);
    }

    public int disconnect()
    {
        return disconnectLib();
    }
}
