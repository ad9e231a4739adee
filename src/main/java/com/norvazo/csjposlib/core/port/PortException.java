package com.norvazo.csjposlib.core.port;

/**
 * A failure of a port: result code 1009 when the port is closed or lost, 1010 when nothing
 * could be sent or received in time.
 */
public class PortException extends Exception
{
    private final int resultCode;

    public PortException(int resultCode, String message)
    {
        super(message);
        this.resultCode = resultCode;
    }

    public int getResultCode()
    {
        return resultCode;
    }
}
