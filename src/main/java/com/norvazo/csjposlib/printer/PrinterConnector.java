package com.norvazo.csjposlib.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.norvazo.csjposlib.common.SnmpClient;
import com.norvazo.csjposlib.core.command.PrinterCommands;
import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.core.port.Port;
import com.norvazo.csjposlib.core.port.PortConstants;
import com.norvazo.csjposlib.core.port.PortException;
import com.norvazo.csjposlib.core.port.StreamPort;
import com.norvazo.csjposlib.core.port.UsbPort;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Opens the port to a printer: USB (printer class interface), TCP (LAN), Bluetooth (serial port
 * profile). Connect methods return 0 or throw PrinterException, with sub code 60001 when there is
 * no such device and 60003 when the device may not be used.
 */
public class PrinterConnector
{
    /** Mode bit: identify the printer after connecting. */
    private static final byte IDENTIFY = 0x01;

    public String modelName = "";
    public int model = 0;
    /** 0x01: an ESC/POS printer. */
    public int connectionType = 0;
    public Port port;
    public Port connection;
    /** Time between reads while waiting for a reply, in ms. */
    public int pollInterval = 10;
    /** Index of the printer in the device's network management data (1 over LAN). */
    public int handle = 0;
    private final byte mode;

    /** @param mode 0x01: connect and identify the printer; 0x40: only connect (status, drawer) */
    public PrinterConnector(byte mode)
    {
        this.mode = mode;
    }

    /** Connects to the USB printer device, or the first USB printer when device is null. */
    public int connectUsb(Context context, UsbDevice device, int timeout) throws PrinterException
    {
        if (context == null)
        {
            throw new PrinterException(106, 0, "no context");
        }
        UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (device == null)
        {
            for (UsbDevice candidate : manager.getDeviceList().values())
            {
                if (printerInterface(candidate) != null)
                {
                    device = candidate;
                    break;
                }
            }
        }
        UsbInterface usbInterface = (device != null) ? printerInterface(device) : null;
        if (usbInterface == null)
        {
            throw new PrinterException(109, 60001, "no USB printer");
        }
        if (!manager.hasPermission(device))
        {
            throw new PrinterException(111, 60003, "no permission for " + device.getDeviceName());
        }
        UsbEndpoint out = null;
        UsbEndpoint in = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++)
        {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
            {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                {
                    out = endpoint;
                }
                else
                {
                    in = endpoint;
                }
            }
        }
        UsbDeviceConnection usbConnection = manager.openDevice(device);
        if (usbConnection == null || !usbConnection.claimInterface(usbInterface, true))
        {
            if (usbConnection != null)
            {
                usbConnection.close();
            }
            throw new PrinterException(111, 0, "cannot open " + device.getDeviceName());
        }
        UsbPort usbPort = new UsbPort(usbConnection, usbInterface, out, in, timeout);
        usbPort.address = device.getDeviceName();
        pollInterval = 5;
        return opened(usbPort, timeout);
    }

    private static UsbInterface printerInterface(UsbDevice device)
    {
        for (int i = 0; i < device.getInterfaceCount(); i++)
        {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER)
            {
                continue;
            }
            for (int j = 0; j < usbInterface.getEndpointCount(); j++)
            {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                {
                    return usbInterface;
                }
            }
        }
        return null;
    }

    /**
     * Connects to the printer's data stream at address:tcpPort (LAN): PrinterLib's port type 0
     * passes the TCP port (9100 unless given) and shares its timeout with the SNMP status check.
     */
    public int connectLan(String address, int tcpPort, int timeout) throws PrinterException
    {
        if (address == null || address.length() == 0 || tcpPort <= 0 || tcpPort > 0xFFFF)
        {
            throw new PrinterException(106, 60001, "no address");
        }
        Socket socket = new Socket();
        try
        {
            socket.connect(new InetSocketAddress(address, tcpPort), timeout);
            handle = 1;
            return opened(new StreamPort(socket), timeout);
        }
        catch (UnknownHostException e)
        {
            throw new PrinterException(109, 60001, e.toString());
        }
        catch (IOException e)
        {
            try
            {
                socket.close();
            }
            catch (IOException ignored)
            {
            }
            throw new PrinterException(111, 0, e.toString());
        }
    }

    /** Connects to the Bluetooth printer at address over the serial port profile. */
    public int connectBluetooth(String address, boolean secure, int timeout) throws PrinterException
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || address == null || !BluetoothAdapter.checkBluetoothAddress(address))
        {
            throw new PrinterException(109, 60001, "no Bluetooth device " + address);
        }
        try
        {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            BluetoothSocket socket = secure ? device.createRfcommSocketToServiceRecord(PortConstants.SPP_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(PortConstants.SPP_UUID);
            adapter.cancelDiscovery();
            socket.connect();
            StreamPort streamPort = new StreamPort(socket.getInputStream(), socket.getOutputStream(), socket);
            streamPort.address = address;
            return opened(streamPort, timeout);
        }
        catch (SecurityException e)
        {
            throw new PrinterException(111, 60003, e.toString());
        }
        catch (IOException e)
        {
            throw new PrinterException(111, 0, e.toString());
        }
    }

    private int opened(Port opened, int timeout)
    {
        port = opened;
        connection = opened;
        connectionType = 0x01;
        if ((mode & IDENTIFY) != 0)
        {
            modelName = identify(Math.min(timeout, 1000));
        }
        return 0;
    }

    /** Asks the printer for its model name (GS I 67, answered "_" name NUL); "" when it does not answer. */
    private String identify(int timeout)
    {
        StringBuilder name = new StringBuilder();
        try
        {
            port.write(new PrinterCommands().identify(67));
            byte[] buffer = new byte[64];
            boolean started = false;
            long end = System.currentTimeMillis() + timeout;
            while (System.currentTimeMillis() < end)
            {
                int count = port.read(buffer, buffer.length);
                if (count > 0)
                {
                    port.handleReceived(buffer, count);
                }
                for (int i = 0; i < count; i++)
                {
                    if (started && buffer[i] == 0)
                    {
                        return name.toString();
                    }
                    if (started)
                    {
                        name.append((char)(buffer[i] & 0xFF));
                    }
                    started |= (buffer[i] == 0x5F);
                }
                Thread.sleep(pollInterval);
            }
        }
        catch (PortException | InterruptedException e)
        {
        }
        return "";
    }

    /**
     * Reads the status of the LAN printer at address over SNMP, without a connection: the
     * printer's detected error state into rawStatus[0] as printerCheck reports it (0x04 paper
     * near end, 0x10 cover open, 0x20 paper end, 0x80 offline).
     */
    public static int checkStatus(String address, int timeout, int[] rawStatus) throws PrinterException
    {
        int state = new SnmpClient().queryStatus(1, address, "public", timeout);
        if (state < 0)
        {
            throw new PrinterException(112, 0, "no answer from " + address);
        }
        int status = 0;
        if ((state & 0x80) != 0)
        {
            status |= 0x04;
        }
        if ((state & 0x08) != 0)
        {
            status |= 0x10;
        }
        if ((state & 0x40) != 0)
        {
            status |= 0x20;
        }
        if ((state & 0x02) != 0 && (status & 0x30) == 0)
        {
            status |= 0x80;
        }
        rawStatus[0] = status;
        return 0;
    }
}
