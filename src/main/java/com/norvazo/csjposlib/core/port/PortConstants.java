package com.norvazo.csjposlib.core.port;

import java.util.UUID;

public final class PortConstants
{
    /** The port is closed or the device is gone. */
    public static final int CLOSED = 1009;
    /** Nothing could be sent or received in time. */
    public static final int TIMEOUT = 1010;
    /** Start of a frame on a tunneled connection, the bytes a tunneled reply starts with. */
    public static final byte[] TUNNEL_PREFIX = { 0x7F, 'D', 'T' };
    /** Serial port profile of Bluetooth printers. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private PortConstants()
    {
    }
}
