/*
 * Shared by the stand-ins of the outside USB printer libraries (com.tx.printlib and
 * it.custom.printer.api.android): the bulk link to a printer-class USB device through UsbManager,
 * and its real-time status (DLE EOT n).
 */
package stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class UsbPort {
    private static final int TIMEOUT = 1000;

    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint out;
    private UsbEndpoint in;

    /** The device's first interface with the USB printer class, or null. */
    public static UsbInterface printerInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    public boolean open(UsbManager usbManager, UsbDevice device) {
        close();
        UsbInterface intf = printerInterface(device);
        if (intf == null || !usbManager.hasPermission(device)) return false;
        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn == null) return false;
        if (!conn.claimInterface(intf, true)) {
            conn.close();
            return false;
        }
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) out = ep;
            else in = ep;
        }
        connection = conn;
        usbInterface = intf;
        return out != null;
    }

    public void close() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        usbInterface = null;
        out = null;
        in = null;
    }

    public boolean write(int... command) {
        byte[] bytes = new byte[command.length];
        for (int i = 0; i < command.length; i++) bytes[i] = (byte) command[i];
        return send(bytes);
    }

    public boolean send(byte[] data) {
        return connection != null && out != null
                && connection.bulkTransfer(out, data, data.length, TIMEOUT) == data.length;
    }

    /** DLE EOT n: the printer answers one status byte at once; -1 without an answer. */
    public int query(int n) {
        if (connection == null || in == null || !write(0x10, 0x04, n)) return -1;
        byte[] reply = new byte[1];
        return connection.bulkTransfer(in, reply, 1, TIMEOUT) == 1 ? reply[0] & 0xFF : -1;
    }
}
