package com.norvazo.sdk;

/**
 * A printer found by a search: LAN (IP and MAC address) or Bluetooth (address and name).
 */
public class CitizenPrinterInfo
{
    public String ipAddress = "";
    public String macAddress = "";
    public String bdAddress = "";
    public String deviceName = "";
}
