package com.norvazo.csjposlib.device.search;

/**
 * A printer a search found.
 */
public class PrinterDeviceInfo
{
    public String ipAddress = "";
    /** MAC address (LAN) or Bluetooth address. */
    public String hardwareAddress = "";
    public String name = "";
}
