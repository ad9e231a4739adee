/*
 * Moves printer data over a USB interface's bulk endpoints through an open device connection.
 * Reads poll the IN endpoint for at most 10 ms and report 0 when there is no data. Writes send the
 * data in large chunks, each transfer bounded by the configured timeout.
 */
package com.norvazo.csjposlib.core.port;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.norvazo.csjposlib.common.TraceLog;

/**
 * A port over the bulk endpoints of a USB printer interface.
 */
public class UsbPort extends Port
{
    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint endpointOut;
    private final UsbEndpoint endpointIn;
    private final int timeout;

    public UsbPort(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint endpointOut,
                   UsbEndpoint endpointIn, int timeout)
    {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.endpointOut = endpointOut;
        this.endpointIn = endpointIn;
        this.timeout = timeout;
    }

    @Override
    public int read(byte[] buffer, int size) throws PortException
    {
        checkAlive();
        if (endpointIn == null)
        {
            return 0;
        }
        // Negative results from a timed-out or failed transfer become 0, so callers treat them as
        // no data.
        int count = connection.bulkTransfer(endpointIn, buffer, Math.min(size, buffer.length), 10);
        return count > 0 ? count : 0;
    }

    @Override
    public void write(byte[] data) throws PortException
    {
        checkAlive();
        TraceLog.dump(">", data, data.length);
        // For example, a 512-byte packet gives 32768-byte chunks, and a packet size under 64
        // counts as 64, giving 4096.
        int chunk = Math.max(endpointOut.getMaxPacketSize(), 64) * 64;
        for (int offset = 0; offset < data.length; )
        {
            int count = connection.bulkTransfer(endpointOut, data, offset, Math.min(chunk, data.length - offset), timeout);
            if (count <= 0)
            {
                throw new PortException(PortConstants.TIMEOUT, "USB write failed");
            }
            // A transfer may send fewer bytes than asked, so the loop continues from where it
            // stopped.
            offset += count;
        }
    }

    @Override
    protected void release()
    {
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
