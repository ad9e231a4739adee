package com.norvazo.csjposlib.core.port;

import com.norvazo.csjposlib.common.TraceLog;

/**
 * An open connection to a printer (USB, TCP, Bluetooth). Reads never block: they return what has
 * arrived, 0 when nothing has.
 */
public abstract class Port
{
    /** Address the port was opened to (IP address, Bluetooth address or USB device name). */
    public String address = "";
    /** Data goes through the tunnel frames of the device. */
    public boolean tunneled = false;
    /** Held while a request and its reply use the port. */
    public final Object lock = new Object();
    /** The printer must be asked for its status before the port is closed. */
    public boolean needsStatusRecovery = false;
    /** Initialisation mode the driver set the printer to. */
    public int initMode = 0;
    private volatile boolean alive = true;

    /** Reads up to size bytes into buffer; returns the count, 0 when nothing has arrived. */
    public abstract int read(byte[] buffer, int size) throws PortException;

    public abstract void write(byte[] data) throws PortException;

    protected abstract void release();

    /** Called with each reply the driver took from the port. */
    public void handleReceived(byte[] buffer, int size)
    {
        TraceLog.dump("<", buffer, size);
    }

    public boolean isAlive()
    {
        return alive;
    }

    /** Closes the port; reason is the caller's code for it. */
    public void close(byte reason)
    {
        if (alive)
        {
            alive = false;
            release();
        }
    }

    protected void checkAlive() throws PortException
    {
        if (!alive)
        {
            throw new PortException(PortConstants.CLOSED, "port closed");
        }
    }
}
