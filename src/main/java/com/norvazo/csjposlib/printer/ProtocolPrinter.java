/*
 * Drives a printer whose commands the library does not know by moving raw bytes. Writes go
 * unchanged to the port through writeData, and readResponse returns whatever bytes arrive next.
 * The constructor copies port, model and poll interval from the connector and fixes a 576-dot
 * width with 24-dot spacing. Layout, text, bitmap, drawer and feed calls answer 1101 or throw 106
 * instead of sending anything, and both status calls report 0 without asking the printer.
 */
package com.norvazo.csjposlib.printer;

import com.norvazo.csjposlib.core.command.PrinterCommands;
import com.norvazo.csjposlib.core.command.Scheduler;
import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.core.port.PortException;

/**
 * Driver PrinterLib picks for a connection of type 0x02. Nothing in the library says more of
 * that printer's protocol, and PrinterConnector reports no connection of that type: the driver
 * passes raw data both ways and refuses (106/1101) the calls it has no commands for.
 */
final class ProtocolPrinter extends PrinterDriver
{
    public ProtocolPrinter(String encoding, PrinterConnector connector)
    {
        port = connector.port;
        model = connector.model;
        pollInterval = connector.pollInterval;
        initConfig();
        commands = new PrinterCommands();
        scheduler = new Scheduler(commands);
        setEncoding(encoding);
        printWidth = 576;
        lineSpacing = 24;
        bitmapHeight = 938;
        // configure reads printWidth and lineSpacing, so it must run after they are set.
        configure();
    }

    @Override
    protected void configure()
    {
        retrySetting = computeRetrySetting(retryCount);
        applyLayout(printWidth, lineSpacing, lineSpacing, 0);
    }

    @Override
    public void completeInit()
    {
        initialized = true;
    }

    @Override
    public void setPrintWidth(int width)
    {
        throw new PrinterException(106);
    }

    @Override
    public byte[] readResponse(int timeout)
    {
        byte[] buffer = new byte[1024];
        // A negative timeout counts as 0, and the do-while still reads once: with a timeout of 0
        // there is one read and one sleep of at least 1 ms, then an empty array is returned.
        long end = System.currentTimeMillis() + Math.max(timeout, 0);
        try
        {
            do
            {
                // The first non-empty read is returned as a copy trimmed to its length, at most
                // 1024 bytes; further bytes wait for the next call.
                int count = port.read(buffer, buffer.length);
                if (count > 0)
                {
                    byte[] data = new byte[count];
                    System.arraycopy(buffer, 0, data, 0, count);
                    return data;
                }
                // Math.max keeps a pollInterval of 0 from making the loop spin without pausing.
                Thread.sleep(Math.max(pollInterval, 1));
            }
            while (System.currentTimeMillis() < end);
        }
        catch (PortException e)
        {
            // A port failure becomes printer error 108 rather than an empty reply.
            throw new PrinterException(108);
        }
        catch (InterruptedException e)
        {
        }
        return new byte[0];
    }

    @Override
    public void setBusyTimeout(int timeout)
    {
        busyTimeout = timeout;
    }

    @Override
    public void printBitmapCommand(int mode, int imageId, int x, int y, int brightness)
    {
        throw new PrinterException(106);
    }

    @Override
    public int disconnect()
    {
        close();
        return 0;
    }

    @Override
    public void initPrinter()
    {
    }

    @Override
    public int openDrawer(int drawer, int pulseTime)
    {
        return 1101;
    }

    @Override
    public int printData(byte[] data)
    {
        return writeData(data);
    }

    @Override
    public int printNVBitmap(int imageNumber)
    {
        return 1101;
    }

    @Override
    public int printPaddingText(String text, int attribute, int size, int width, int alignment)
    {
        return 1101;
    }

    @Override
    public int printText(String text, int alignment, int attribute, int size)
    {
        return 1101;
    }

    @Override
    public int printerCheck()
    {
        return 1104;
    }

    @Override
    public int setEncoding(String encoding)
    {
        charsetName = encoding;
        return 0;
    }

    @Override
    public int status()
    {
        return 0;
    }

    @Override
    public int status(int mask)
    {
        return 0;
    }

    @Override
    public int unitFeed(int dots)
    {
        return 1101;
    }

    @Override
    public int writeData(byte[] data)
    {
        // Null is refused with 1101 before writeRaw runs; any other array, even an empty one,
        // returns 0.
        if (data == null)
        {
            return 1101;
        }
        writeRaw(data);
        return 0;
    }
}
