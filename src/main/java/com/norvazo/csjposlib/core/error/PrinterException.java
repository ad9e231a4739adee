package com.norvazo.csjposlib.core.error;

/**
 * The error the driver and the connector throw; PrinterLib catches it as the common one.
 */
public class PrinterException extends com.norvazo.csjposlib.common.exception.PrinterException
{
    public PrinterException(int errorCode)
    {
        this(errorCode, 0);
    }

    public PrinterException(int errorCode, int subErrorCode)
    {
        super(errorCode, subErrorCode, "error " + errorCode + "/" + subErrorCode);
    }

    public PrinterException(int errorCode, int subErrorCode, String message)
    {
        super(errorCode, subErrorCode, message);
    }
}
