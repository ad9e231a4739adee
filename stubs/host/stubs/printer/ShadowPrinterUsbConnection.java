/*
 * Stand-in for the USB link to a printer under Robolectric: bulk transfers on a connection to a
 * device that StandInPrinter.attachUsb attached go to that printer (OUT endpoint) or take its
 * replies (IN endpoint, waiting up to the timeout); other devices keep Robolectric's behaviour.
 * Registered for all tests in robolectric.properties.
 */
package stubs.printer;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowPrinterUsbConnection extends ShadowUsbDeviceConnection
{
    @RealObject
    private UsbDeviceConnection realConnection;

    private StandInPrinter printer()
    {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return (device != null) ? StandInPrinter.usbPrinter(device.getDeviceName()) : null;
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
    {
        StandInPrinter printer = printer();
        if (printer == null)
        {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
        {
            printer.receive(buffer, offset, length);
            return length;
        }
        return printer.read(buffer, offset, length, timeout);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
    {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
