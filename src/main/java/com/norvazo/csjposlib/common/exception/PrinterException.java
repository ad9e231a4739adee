package com.norvazo.csjposlib.common.exception;

/**
 * An error of the printer library: the error code (108 port closed, 109, 111 failure, 112
 * timeout, 114 extended with a sub code, 106/1101 illegal) and a sub code (60001 no such
 * device, 60003 no permission). Unchecked: the library's calls catch it where they need it.
 */
public class PrinterException extends RuntimeException
{
    private final int errorCode;
    private final int subErrorCode;

    public PrinterException(int errorCode, int subErrorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
        this.subErrorCode = subErrorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public int getSubErrorCode()
    {
        return subErrorCode;
    }
}
