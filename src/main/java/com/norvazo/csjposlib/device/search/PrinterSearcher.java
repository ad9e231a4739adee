/*
 * Discovers printers and keeps them in a static result array that every search replaces, so all
 * instances share the latest results. Both public searches run the private search and then project
 * its results: addresses together with a status code, or names without one. The LAN search sends
 * one SNMP get and keeps the answers that carry a printer error state. The Bluetooth search
 * filters the paired devices by their class.
 */
package com.norvazo.csjposlib.device.search;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.norvazo.csjposlib.common.SnmpClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds printers: on the LAN (interface 0) with an SNMP request broadcast to the network (or to
 * the address the system property com.norvazo.csjposlib.searchAddress names), on Bluetooth
 * (interface 1) among the paired devices that are printers. Status: 0 done, 1101 bad argument,
 * 1104 failure.
 */
public class PrinterSearcher
{
    public static final String ADDRESS_PROPERTY = "com.norvazo.csjposlib.searchAddress";
    /**
     * Static, so results from one instance stay visible through getResults and through any other
     * instance until the next search.
     */
    private static PrinterDeviceInfo[] results = new PrinterDeviceInfo[0];
    private Context context;

    public void setContext(Context context)
    {
        this.context = context;
    }

    /** The printers the last search found. */
    public static PrinterDeviceInfo[] getResults()
    {
        return results;
    }

    /** Returns the IP addresses (LAN) or Bluetooth addresses of the printers found in timeout ms. */
    public String[] searchESCPOSPrinter(int interfaceType, int timeout, int[] status)
    {
        status[0] = search(interfaceType, timeout);
        String[] addresses = new String[results.length];
        for (int i = 0; i < results.length; i++)
        {
            // LAN results are reported by IP address, Bluetooth results by device address.
            addresses[i] = (interfaceType == 0) ? results[i].ipAddress : results[i].hardwareAddress;
        }
        return addresses;
    }

    /** Returns the names of the printers found in timeout ms. */
    public String[] searchPrinterNames(int interfaceType, int timeout)
    {
        search(interfaceType, timeout);
        String[] names = new String[results.length];
        for (int i = 0; i < results.length; i++)
        {
            names[i] = results[i].name;
        }
        return names;
    }

    private int search(int interfaceType, int timeout)
    {
        // Cleared before validation, so a rejected or failed search leaves no stale results
        // behind.
        results = new PrinterDeviceInfo[0];
        if (timeout < 0 || (interfaceType != 0 && interfaceType != 1))
        {
            return 1101;
        }
        List<PrinterDeviceInfo> found = new ArrayList<PrinterDeviceInfo>();
        try
        {
            if (interfaceType == 0)
            {
                String address = System.getProperty(ADDRESS_PROPERTY, "255.255.255.255");
                // The values come back in request order: index 0 is the system name, 1 the
                // interface physical address, and 2 the printer error state of entry 1.
                for (SnmpClient.Response response : new SnmpClient().get(address, "public", timeout, true,
                        SnmpClient.SYS_NAME, SnmpClient.IF_PHYS_ADDRESS, SnmpClient.PRINTER_ERROR_STATE + ".1"))
                {
                    // A device that answers without a printer error state is not counted as a
                    // printer and is skipped.
                    if (!(response.values[2] instanceof byte[]))
                    {
                        continue;
                    }
                    PrinterDeviceInfo info = new PrinterDeviceInfo();
                    info.ipAddress = response.address;
                    info.name = (response.values[0] instanceof byte[]) ? new String((byte[])response.values[0]) : "";
                    if (response.values[1] instanceof byte[])
                    {
                        StringBuilder mac = new StringBuilder();
                        for (byte b : (byte[])response.values[1])
                        {
                            // Each byte becomes two upper-case hex digits joined by colons; for
                            // example, bytes 0x00, 0x1A, 0xB3 give 00:1A:B3.
                            mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xFF));
                        }
                        info.hardwareAddress = mac.toString();
                    }
                    found.add(info);
                }
            }
            else
            {
                // With a context, the adapter comes from the Bluetooth system service; otherwise
                // the default adapter is used.
                BluetoothAdapter adapter = (context != null)
                        ? ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                        : BluetoothAdapter.getDefaultAdapter();
                if (adapter == null || !adapter.isEnabled())
                {
                    return 1104;
                }
                for (BluetoothDevice device : adapter.getBondedDevices())
                {
                    BluetoothClass type = device.getBluetoothClass();
                    // Keeps devices in the imaging major class whose class has the 0x80 bit, the
                    // printer bit of the imaging minor class. Devices that report no class are
                    // skipped.
                    if (type == null || type.getMajorDeviceClass() != BluetoothClass.Device.Major.IMAGING
                            || (type.getDeviceClass() & 0x80) == 0)
                    {
                        continue;
                    }
                    PrinterDeviceInfo info = new PrinterDeviceInfo();
                    info.hardwareAddress = device.getAddress();
                    info.name = (device.getName() != null) ? device.getName() : "";
                    found.add(info);
                }
            }
        }
        catch (SecurityException e)
        {
            // A SecurityException from either search, such as a missing permission, is reported as
            // 1104 with the results left empty.
            return 1104;
        }
        results = found.toArray(new PrinterDeviceInfo[0]);
        return 0;
    }
}
