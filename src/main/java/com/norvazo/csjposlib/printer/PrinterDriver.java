/*
 * Common driver logic that turns POS-style calls into ESC/POS byte commands and routes them to the
 * port. Commands pass through output: it holds them in a list during a transaction, keeps them in
 * a separate list while printing rotated by 90 degrees, or sends them through writeRaw, where
 * write splits the data into pieces and retries timeouts. Subclasses set the model profile and the
 * layout, then call initConfig and completeInit. The shared map mode, rotation, page mode and kept
 * lists decide how later calls are encoded and when bytes reach the printer.
 */
package com.norvazo.csjposlib.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.norvazo.csjposlib.core.command.BitmapCommand;
import com.norvazo.csjposlib.core.command.PrinterCommands;
import com.norvazo.csjposlib.core.command.Scheduler;
import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.core.port.Port;
import com.norvazo.csjposlib.core.port.PortConstants;
import com.norvazo.csjposlib.core.port.PortException;
import com.norvazo.csjposlib.core.util.ByteArrayBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * The part of a printer driver common to all models: it turns the library's calls into ESC/POS
 * commands and sends them on the port. Errors are thrown as PrinterException with the codes of
 * the POS printer standard: 106 illegal, 108 offline/closed, 109 no such file, 111 failure,
 * 112 timeout, 114 extended (206 too big, 207 bad format).
 */
abstract class PrinterDriver
{
    protected Port port;
    protected int model;
    protected int pollInterval;
    protected PrinterCommands commands;
    protected Scheduler scheduler;

    // Profile of the model, set by the subclass.
    protected int timeoutMs;
    protected int retryCount;
    protected String cmdStart = "";
    protected String cmdEnd = "";
    protected String cmdMid = "";
    protected String cmdAlt = "";
    protected int lineSpacing;
    protected int lineLimit;
    /**
     * Also serves as the page height in page mode and as the band height for raster bitmaps.
     */
    protected int bitmapHeight;
    /**
     * Width in dots that bounds the line width, page areas and bitmap width.
     */
    protected int printWidth;
    protected boolean hasStatus;
    protected boolean hasCut;
    protected boolean hasBitmap;
    /**
     * 1 stores NV images with FS q; any other value stores them with GS ( L.
     */
    protected int bitmapMode;
    /**
     * The largest piece write sends at once; 0 or less sends the data whole.
     */
    protected int bufferSize;
    protected int charMode;
    protected boolean initialized;
    /** Layout in dots: line width, line height, line spacing, line limit. */
    protected int[] paramBuffer = new int[4];
    /** How long a transaction waits for the printer to finish printing it, in ms (0: no wait). */
    protected int busyTimeout;

    // Transaction print: commands are kept until the transaction ends.
    protected boolean buffering;
    /**
     * Each entry is one complete command, and the entries are joined in order when the transaction
     * is printed.
     */
    protected ArrayList<byte[]> bufferedCommands = new ArrayList<byte[]>();
    // bufferMode 1: data printed rotated by 90 degrees is kept until rotation ends.
    protected int bufferMode;
    /**
     * Rotated data waits here until rotatePrint returns to normal and wraps it in a page.
     */
    protected ArrayList<byte[]> bufferedData = new ArrayList<byte[]>();

    /**
     * When this name is not supported, appendText falls back to the platform default charset.
     */
    protected String charsetName = "";
    protected int codePage;
    protected boolean wrapEnabled;
    protected boolean wrapReversed;
    protected int wrapMode;
    protected boolean feedEnabled;
    protected boolean feedReversed;
    protected int columnSetting;
    protected int fontIndex;
    protected int retrySetting;

    private int mapMode;
    /**
     * One of 1, 0x101, 0x102 or 0x103, stored without the barcode and bitmap flags.
     */
    private int rotation;
    private boolean pageMode;
    /**
     * The page area in dots as x, y, width and height; null means the whole printWidth by
     * bitmapHeight.
     */
    private int[] pageArea;
    private int pageDirection;
    private int pageX;
    private int pageY;
    /**
     * Magnification from 1 to 8 in each direction, kept so that one escape can change the width
     * without losing the height.
     */
    private int charWidth;
    private int charHeight;
    /**
     * NV images sent with FS q, indexed by image number from 1 to 20.
     */
    private byte[][] nvImages;

    // Implemented per model.
    public abstract void setPrintWidth(int width) throws PrinterException;

    public abstract byte[] readResponse(int timeout) throws PrinterException;

    public abstract void setBusyTimeout(int timeout);

    public abstract void printBitmapCommand(int mode, int imageId, int x, int y, int brightness) throws PrinterException;

    public abstract int disconnect();

    public abstract void initPrinter();

    public abstract int openDrawer(int drawer, int pulseTime);

    public abstract int printData(byte[] data);

    public abstract int printNVBitmap(int imageNumber);

    public abstract int printPaddingText(String text, int attribute, int size, int width, int alignment);

    public abstract int printText(String text, int alignment, int attribute, int size);

    public abstract int printerCheck();

    public abstract int setEncoding(String encoding);

    public abstract int status();

    public abstract int status(int mask);

    public abstract int unitFeed(int dots);

    public abstract int writeData(byte[] data) throws PrinterException;

    protected abstract void configure();

    /** Sets the state of a fresh connection: dots, standard mode, nothing kept. */
    protected final void initConfig()
    {
        mapMode = 1;
        rotation = 1;
        pageMode = false;
        pageArea = null;
        pageDirection = 1;
        pageX = 0;
        pageY = 0;
        charWidth = 1;
        charHeight = 1;
        buffering = false;
        bufferMode = 0;
        bufferedCommands.clear();
        bufferedData.clear();
        // 21 slots, so image numbers 1 to 20 index the array directly and slot 0 stays unused.
        nvImages = new byte[21][];
    }

    protected final int computeColumnSetting(int limit)
    {
        // Clamps to 1-255; for example, 0 gives 1 and 300 gives 255.
        return Math.max(1, Math.min(limit, 255));
    }

    protected final int computeRetrySetting(int count)
    {
        // write gives up after retrySetting attempts per piece, so this keeps at least one
        // attempt: 0 gives 1, and 3 gives 3.
        return Math.max(1, count);
    }

    protected final void applyLayout(int width, int height, int spacing, int limit)
    {
        paramBuffer[0] = width;
        paramBuffer[1] = height;
        paramBuffer[2] = spacing;
        paramBuffer[3] = limit;
    }

    /** Sends the layout to the printer after it was initialised. */
    public void completeInit()
    {
        // ESC 3 sets the line spacing and GS W sets the printable width. The command goes through
        // output, so inside a transaction the layout is kept with the other commands.
        output(new byte[] { 27, '3', (byte)paramBuffer[2], 29, 'W', pack(paramBuffer[0])[0], pack(paramBuffer[0])[1] });
        initialized = true;
    }

    protected static byte[] pack(int value)
    {
        // Low byte first, and only the low 16 bits survive; for example, 576 gives 0x40, 0x02.
        return new byte[] { (byte)value, (byte)(value >> 8) };
    }

    protected final void sendCommand(int kind, int value)
    {
        scheduler.add(kind, value);
    }

    // ---- output

    /** Sends bytes on the port in pieces of at most bufferSize, retrying on timeouts. */
    protected final void write(byte[] data) throws PortException
    {
        // For example, a bufferSize of 512 and 1300 bytes give pieces of 512, 512 and 276.
        int piece = bufferSize > 0 ? bufferSize : data.length;
        for (int offset = 0; offset < data.length; offset += piece)
        {
            byte[] part = new byte[Math.min(piece, data.length - offset)];
            System.arraycopy(data, offset, part, 0, part.length);
            for (int attempt = 1; ; attempt++)
            {
                try
                {
                    port.write(part);
                    break;
                }
                catch (PortException e)
                {
                    // Only timeouts are retried, by sending the same piece again. A closed port,
                    // or a timeout on the last allowed attempt, rethrows at once; with
                    // retrySetting 3 a piece is tried up to three times.
                    if (e.getResultCode() != PortConstants.TIMEOUT || attempt >= retrySetting)
                    {
                        throw e;
                    }
                }
            }
        }
    }

    /** Sends bytes now, past any buffering. */
    protected final void writeRaw(byte[] data) throws PrinterException
    {
        try
        {
            write(data);
        }
        catch (PortException e)
        {
            // Maps port result codes to POS codes: closed becomes 108, timeout becomes 112, and
            // anything else becomes 111.
            if (e.getResultCode() == PortConstants.CLOSED)
            {
                throw new PrinterException(108);
            }
            if (e.getResultCode() == PortConstants.TIMEOUT)
            {
                throw new PrinterException(112);
            }
            throw new PrinterException(111);
        }
    }

    /** Prints text with its escape sequences. */
    protected final void writeRaw(String text) throws PrinterException
    {
        // The encoded text goes through output, so transactions and rotation hold it like any
        // other print data.
        output(encode(text));
    }

    /** Sends print data, or keeps it while printing rotated. */
    protected final void writeBytes(byte[] data) throws PrinterException
    {
        if (bufferMode == 1)
        {
            bufferedData.add(data);
        }
        else
        {
            writeRaw(data);
        }
    }

    private void output(byte[] data)
    {
        // Rotated data skips the transaction list and goes to writeBytes, which keeps it for the
        // rotated page. A transaction that starts while rotated therefore does not hold that data.
        if (buffering && bufferMode != 1)
        {
            bufferedCommands.add(data);
        }
        else
        {
            writeBytes(data);
        }
    }

    protected final void close()
    {
        port.close((byte)0);
    }

    // ---- text

    public void printString(String data)
    {
        if (data == null)
        {
            throw new PrinterException(106);
        }
        writeRaw(data);
    }

    /**
     * Turns text into printer data: characters in the encoding, and the escape sequences of the
     * POS printer standard (ESC | ... ending in an upper case letter) into ESC/POS commands. An
     * ESC that starts no such sequence is left out.
     */
    private byte[] encode(String text)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c != 27)
            {
                plain.append(c);
                continue;
            }
            // Text gathered so far is encoded before the escape is handled, so text and commands
            // stay in order.
            appendText(out, plain);
            if (i + 1 < text.length() && text.charAt(i + 1) == '|')
            {
                int end = i + 2;
                // The body runs to the first upper-case letter, which ends every sequence. For
                // ESC|2uC the scan stops at C and passes 2uC.
                while (end < text.length() && !Character.isUpperCase(text.charAt(end)))
                {
                    end++;
                }
                // When no upper-case letter is left, nothing is written and i stays where it is,
                // so the | and what follows print as plain text.
                if (end < text.length())
                {
                    byte[] cmd = escapeSequence(text.substring(i + 2, end + 1));
                    out.write(cmd, 0, cmd.length);
                    i = end;
                }
            }
        }
        appendText(out, plain);
        return out.toByteArray();
    }

    private void appendText(ByteArrayOutputStream out, StringBuilder plain)
    {
        if (plain.length() == 0)
        {
            return;
        }
        byte[] bytes;
        try
        {
            bytes = plain.toString().getBytes(charsetName);
        }
        catch (UnsupportedEncodingException e)
        {
            bytes = plain.toString().getBytes();
        }
        out.write(bytes, 0, bytes.length);
        plain.setLength(0);
    }

    private byte[] escapeSequence(String body)
    {
        // A leading ! turns the attribute off; for example, !bC ends bold.
        boolean not = body.startsWith("!");
        int i = not ? 1 : 0;
        int start = i;
        while (i < body.length() && Character.isDigit(body.charAt(i)))
        {
            i++;
        }
        // Digits after the optional ! give n, and with no digits n is -1. For example, 3lF gives n
        // = 3 and the code lF.
        int n = (i > start) ? Integer.parseInt(body.substring(start, i)) : -1;
        String code = body.substring(i);
        switch (code)
        {
            case "N":
                charWidth = 1;
                charHeight = 1;
                // Normal resets bold, underline, reverse, character size and font, and also the
                // kept magnification, so a later hC or vC starts from 1.
                return new byte[] { 27, 'E', 0, 27, '-', 0, 29, 'B', 0, 29, '!', 0, 27, 'M', 0 };
            case "lA":
                return new byte[] { 27, 'a', 0 };
            case "cA":
                return new byte[] { 27, 'a', 1 };
            case "rA":
                return new byte[] { 27, 'a', 2 };
            case "bC":
                return new byte[] { 27, 'E', (byte)(not ? 0 : 1) };
            case "uC":
                // Underline thickness is 1 when no number or 1 is given, and 2 for any larger n.
                return new byte[] { 27, '-', (byte)(not ? 0 : (n > 1 ? 2 : 1)) };
            case "rvC":
                return new byte[] { 29, 'B', (byte)(not ? 0 : 1) };
            case "C":
                // Sizes 1-4: 2 doubles the width, 3 doubles the height, 4 doubles both, and
                // anything else is single size.
                charWidth = (n == 2 || n == 4) ? 2 : 1;
                charHeight = (n == 3 || n == 4) ? 2 : 1;
                return sizeCommand();
            case "hC":
                // n is clamped to 1-8; with no digits (n = -1) it becomes 1.
                charWidth = Math.max(1, Math.min(n, 8));
                return sizeCommand();
            case "vC":
                charHeight = Math.max(1, Math.min(n, 8));
                return sizeCommand();
            case "fT":
                // Fonts count from 1 in the escape but from 0 in ESC M, so 1fT sends 0.
                return new byte[] { 27, 'M', (byte)Math.max(0, n - 1) };
            case "lF":
                return new byte[] { 27, 'd', (byte)Math.max(1, n) };
            case "uF":
                return new byte[] { 27, 'J', (byte)Math.max(1, n) };
            case "rF":
                return new byte[] { 27, 'e', (byte)Math.max(1, n) };
            case "P":
                // No percentage, or one of 100 or more, gives a full cut (0); smaller values give
                // a partial cut (1).
                return new byte[] { 29, 'V', (byte)(n < 0 || n >= 100 ? 0 : 1) };
            case "fP":
            case "sP":
                // Feed and cut: function 65 for a full cut and 66 for a partial cut, with 0 extra
                // feed.
                return new byte[] { 29, 'V', (byte)(n < 0 || n >= 100 ? 65 : 66), 0 };
            default:
                return new byte[0];
        }
    }

    private byte[] sizeCommand()
    {
        // Width goes in the high nibble and height in the low nibble, each less one; width 2 and
        // height 3 give 0x12.
        return new byte[] { 29, '!', (byte)(((charWidth - 1) << 4) | (charHeight - 1)) };
    }

    // ---- paper

    public void cut(int percentage)
    {
        output(new byte[] { 29, 'V', (byte)(percentage >= 100 ? 0 : 1) });
    }

    /** Feeds marked paper: 1 to the take-up, 2 to the cutter, 4 to this form's top, 8 to the next form's top. */
    public void markFeed(int type)
    {
        int fn;
        int m = 48;
        switch (type)
        {
            case 1:
                fn = 65;
                break;
            case 2:
                fn = 66;
                break;
            case 4:
                fn = 67;
                break;
            case 8:
                fn = 67;
                m = 49;
                break;
            default:
                // Types cannot be combined: any value other than 1, 2, 4 or 8 is rejected.
                throw new PrinterException(106);
        }
        // FS ( L with function and m; types 4 and 8 share function 67 and differ only in m, 48 or
        // 49.
        output(new byte[] { 28, '(', 'L', 2, 0, (byte)fn, (byte)m });
    }

    // ---- settings

    public int getMapMode()
    {
        return mapMode;
    }

    /** 1 dots, 2 twips, 3 1/1000 inch, 4 1/100 mm. */
    public void setMapMode(int mode)
    {
        if (mode < 1 || mode > 4)
        {
            throw new PrinterException(106);
        }
        mapMode = mode;
    }

    private int toDots(int value)
    {
        switch (mapMode)
        {
            case 2:
                // Works at 8 dots per millimetre. Twips are 1/1440 inch, so 1440 twips give 203.2,
                // rounded to 203 dots; 1000 in 1/1000 inch also give 203, and 100 in 1/100 mm give
                // 8.
                return Math.round(value * 8 * 25.4F / 1440);
            case 3:
                return Math.round(value * 8 * 25.4F / 1000);
            case 4:
                return Math.round(value * 8 / 100.0F);
            default:
                return value;
        }
    }

    private int fromDots(int dots)
    {
        switch (mapMode)
        {
            case 2:
                return Math.round(dots * 1440 / (8 * 25.4F));
            case 3:
                return Math.round(dots * 1000 / (8 * 25.4F));
            case 4:
                return dots * 100 / 8;
            default:
                return dots;
        }
    }

    public int getRecLineSpacing()
    {
        return fromDots(paramBuffer[2]);
    }

    public void setRecLineSpacing(int spacing)
    {
        int dots = toDots(spacing);
        // Checked in both units: negative input, or more than 255 dots, is rejected because ESC 3
        // takes one byte.
        if (spacing < 0 || dots > 255)
        {
            throw new PrinterException(106);
        }
        paramBuffer[2] = dots;
        output(new byte[] { 27, '3', (byte)dots });
    }

    public int getRecLineWidth()
    {
        return fromDots(paramBuffer[0]);
    }

    public void setRecLineWidth(int width)
    {
        int dots = toDots(width);
        if (dots <= 0 || dots > printWidth)
        {
            throw new PrinterException(106);
        }
        paramBuffer[0] = dots;
        output(new byte[] { 29, 'W', pack(dots)[0], pack(dots)[1] });
    }

    // ---- transaction, rotation, watermark

    /** 11 starts a transaction, 12 prints it. */
    public void transactionPrint(int control)
    {
        if (control == 11)
        {
            // Starting again discards anything kept by an earlier transaction that was never
            // printed.
            bufferedCommands.clear();
            scheduler.reset();
            buffering = true;
        }
        else if (control == 12 && buffering)
        {
            buffering = false;
            ByteArrayBuilder all = new ByteArrayBuilder();
            for (byte[] cmd : bufferedCommands)
            {
                all.appendAll(cmd);
            }
            bufferedCommands.clear();
            // Sent in one write; if a 90 degree rotation is active, writeBytes keeps it for the
            // rotated page instead.
            writeBytes(all.getBytes());
            if (busyTimeout > 0)
            {
                // The wait allows busyTimeout plus the time the scheduler reports as pending.
                waitPrinted(busyTimeout + scheduler.pendingTime());
            }
            scheduler.reset();
        }
        else
        {
            // Also reached for 12 when no transaction was started.
            throw new PrinterException(106);
        }
    }

    /** Asks the printer to report when it has processed all it was sent; 112 when it does not in time. */
    private void waitPrinted(int timeout)
    {
        // Sent through writeRaw, so the request itself is never kept in a buffer.
        writeRaw(scheduler.completionRequest());
        ByteArrayBuilder reply = new ByteArrayBuilder();
        byte[] buffer = new byte[64];
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end)
        {
            int count;
            try
            {
                count = port.read(buffer, buffer.length);
            }
            catch (PortException e)
            {
                // A port failure while waiting is reported as offline (108).
                throw new PrinterException(108);
            }
            if (count > 0)
            {
                port.handleReceived(buffer, count);
                // Replies accumulate across reads and are checked as a whole, since the answer may
                // arrive split over several reads.
                reply.append(buffer, 0, count);
                if (scheduler.isCompleted(reply.getBytes()))
                {
                    return;
                }
            }
            try
            {
                // Sleeps at least 1 ms, so a pollInterval of 0 does not spin.
                Thread.sleep(Math.max(pollInterval, 1));
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait and is reported as the timeout below.
                break;
            }
        }
        throw new PrinterException(112);
    }

    public void clearOutput()
    {
        // Drops every kept command and all rotated data; the rotation and page mode fields are
        // left unchanged.
        buffering = false;
        bufferMode = 0;
        bufferedCommands.clear();
        bufferedData.clear();
        scheduler.reset();
    }

    /**
     * 1 normal, 0x101 right 90, 0x102 left 90, 0x103 upside down (0x1000 barcodes and 0x2000
     * bitmaps rotate too). Text printed rotated by 90 degrees is kept and printed as a page when
     * rotation returns to normal.
     */
    public void rotatePrint(int rotationMode)
    {
        // The flags 0x1000 and 0x2000 are masked off, so 0x2101 is treated as 0x101.
        int mode = rotationMode & 0x0FFF;
        if (mode != 1 && mode != 0x101 && mode != 0x102 && mode != 0x103)
        {
            throw new PrinterException(106);
        }
        // Rotation and page mode exclude each other, since rotated text is itself printed as a
        // page.
        if (pageMode)
        {
            throw new PrinterException(106);
        }
        if (mode == 1)
        {
            // Leaving upside-down printing turns ESC { off; leaving a 90 degree rotation prints
            // the kept data.
            if (rotation == 0x103)
            {
                output(new byte[] { 27, '{', 0 });
            }
            else if (bufferMode == 1)
            {
                // bufferMode is cleared first, so output sends the page instead of keeping it
                // again.
                bufferMode = 0;
                ByteArrayBuilder page = new ByteArrayBuilder();
                page.appendAll(new byte[] { 27, 'L' });
                // The page covers the full printWidth by bitmapHeight, whatever page area the
                // caller has set.
                page.appendAll(areaCommand(new int[] { 0, 0, printWidth, bitmapHeight }));
                // Sends 3 (top to bottom in setPageModePrintDirection's numbering, less one) when
                // leaving right 90, and 1 (bottom to top) when leaving left 90; rotation still
                // holds the old mode here.
                page.appendAll(new byte[] { 27, 'T', (byte)(rotation == 0x101 ? 3 : 1) });
                for (byte[] data : bufferedData)
                {
                    page.appendAll(data);
                }
                bufferedData.clear();
                // FF prints the page and returns the printer to standard mode.
                page.appendAll(new byte[] { 12 });
                output(page.getBytes());
            }
        }
        else if (mode == 0x103)
        {
            output(new byte[] { 27, '{', 1 });
        }
        else
        {
            // Right or left 90: from now on writeBytes keeps data instead of sending it.
            bufferMode = 1;
        }
        // Stored without flags; this value later decides whether returning to normal ends
        // upside-down printing.
        rotation = mode;
    }

    public void watermarkPrint(int dataId, int leftMargin, int topMargin, int positionType, int brightness)
    {
        // Margins are converted from the map mode to dots; the position type and brightness go to
        // the model unchanged.
        printBitmapCommand(positionType, dataId, toDots(leftMargin), toDots(topMargin), brightness);
    }

    // ---- page mode

    public String getPageModeArea()
    {
        // For example, 576 by 800 dots in mode 4 give 7200,10000.
        return fromDots(printWidth) + "," + fromDots(bitmapHeight);
    }

    /** Page mode prints bitmaps (1), barcodes (2) and rotated barcodes (4). */
    public int getPageModeDescriptor()
    {
        return 7;
    }

    public int getPageModeStation()
    {
        return 2;
    }

    public String getPageModePrintArea()
    {
        int[] area = (pageArea != null) ? pageArea : new int[] { 0, 0, printWidth, bitmapHeight };
        return fromDots(area[0]) + "," + fromDots(area[1]) + "," + fromDots(area[2]) + "," + fromDots(area[3]);
    }

    public void setPageModePrintArea(String area)
    {
        // Expects x,y,width,height; null or the wrong number of parts is rejected, and spaces
        // around the numbers are allowed.
        String[] parts = (area == null) ? new String[0] : area.split(",");
        if (parts.length != 4)
        {
            throw new PrinterException(106);
        }
        int[] dots = new int[4];
        try
        {
            for (int i = 0; i < 4; i++)
            {
                dots[i] = toDots(Integer.parseInt(parts[i].trim()));
            }
        }
        catch (NumberFormatException e)
        {
            throw new PrinterException(106);
        }
        // In dots, the area must start at or after the origin, be non-empty, and fit within
        // printWidth by bitmapHeight; in mode 4, 0,0,7200,10000 becomes 0,0,576,800.
        if (dots[0] < 0 || dots[1] < 0 || dots[2] <= 0 || dots[3] <= 0 || dots[0] + dots[2] > printWidth
                || dots[1] + dots[3] > bitmapHeight)
        {
            throw new PrinterException(106);
        }
        pageArea = dots;
        // Outside page mode the area is only remembered, and it is sent when page mode starts.
        if (pageMode)
        {
            output(areaCommand(dots));
        }
    }

    private static byte[] areaCommand(int[] area)
    {
        return new byte[] { 27, 'W', pack(area[0])[0], pack(area[0])[1], pack(area[1])[0], pack(area[1])[1],
                pack(area[2])[0], pack(area[2])[1], pack(area[3])[0], pack(area[3])[1] };
    }

    public int getPageModePrintDirection()
    {
        return pageDirection;
    }

    /** 1 left to right, 2 bottom to top, 3 right to left, 4 top to bottom. */
    public void setPageModePrintDirection(int direction)
    {
        if (direction < 1 || direction > 4)
        {
            throw new PrinterException(106);
        }
        pageDirection = direction;
        if (pageMode)
        {
            // ESC T counts from 0, so direction 1 sends 0 and direction 4 sends 3.
            output(new byte[] { 27, 'T', (byte)(direction - 1) });
        }
    }

    public int getPageModeHorizontalPosition()
    {
        return fromDots(pageX);
    }

    public void setPageModeHorizontalPosition(int position)
    {
        pageX = pagePosition(position);
        // Outside page mode the position is only stored; entering page mode sends the area and
        // direction but not the positions.
        if (pageMode)
        {
            output(new byte[] { 27, '$', pack(pageX)[0], pack(pageX)[1] });
        }
    }

    public int getPageModeVerticalPosition()
    {
        return fromDots(pageY);
    }

    public void setPageModeVerticalPosition(int position)
    {
        pageY = pagePosition(position);
        if (pageMode)
        {
            output(new byte[] { 29, '$', pack(pageY)[0], pack(pageY)[1] });
        }
    }

    private int pagePosition(int position)
    {
        int dots = toDots(position);
        // Negative input, or more than 65535 dots, is rejected because the command takes two
        // bytes.
        if (position < 0 || dots > 0xFFFF)
        {
            throw new PrinterException(106);
        }
        return dots;
    }

    /** 1 enters page mode, 2 prints the page and keeps it, 3 prints it and leaves, 4 drops it and leaves. */
    public void pageModePrint(int control)
    {
        switch (control)
        {
            case 1:
                if (!pageMode)
                {
                    pageMode = true;
                    ByteArrayBuilder cmd = new ByteArrayBuilder();
                    cmd.appendAll(new byte[] { 27, 'L' });
                    cmd.appendAll(areaCommand((pageArea != null) ? pageArea : new int[] { 0, 0, printWidth, bitmapHeight }));
                    cmd.appendAll(new byte[] { 27, 'T', (byte)(pageDirection - 1) });
                    output(cmd.getBytes());
                }
                break;
            case 2:
                requirePageMode();
                // ESC FF prints the page and stays in page mode.
                output(new byte[] { 27, 12 });
                break;
            case 3:
                requirePageMode();
                pageMode = false;
                output(new byte[] { 12 });
                break;
            case 4:
                requirePageMode();
                pageMode = false;
                // CAN clears the page, then ESC S returns to standard mode without printing.
                output(new byte[] { 24, 27, 'S' });
                break;
            default:
                throw new PrinterException(106);
        }
    }

    public void clearPrintArea()
    {
        requirePageMode();
        output(new byte[] { 24 });
    }

    private void requirePageMode()
    {
        if (!pageMode)
        {
            throw new PrinterException(106);
        }
    }

    // ---- barcodes

    /** Position before a symbol: -1 left, -2 centre, -3 right, else a horizontal position. */
    private byte[] alignCommand(int alignment)
    {
        if (alignment == -1 || alignment == -2 || alignment == -3)
        {
            // -1, -2 and -3 map to ESC a 0, 1 and 2: left, centre and right.
            return new byte[] { 27, 'a', (byte)(-alignment - 1) };
        }
        if (alignment < 0)
        {
            throw new PrinterException(106);
        }
        int dots = toDots(alignment);
        // For a position, left alignment is set first, then ESC $ moves to that many dots; 100 in
        // mode 4 gives 8 dots.
        return new byte[] { 27, 'a', 0, 27, '$', pack(dots)[0], pack(dots)[1] };
    }

    /**
     * Prints a barcode of a symbology of the POS printer standard (101 UPC-A ... 110 Code 128,
     * 123 GS1-128, 131-136 GS1 DataBar) with module width, height in dots, alignment and HRI text
     * position (-11 none, -12 above, -13 below).
     */
    public void printBarCode(String data, int symbology, int width, int height, int alignment, int textPosition)
    {
        int m;
        // Maps the standard symbology numbers to GS k types 65-78, and rejects any number not
        // listed.
        switch (symbology)
        {
            case 101: m = 65; break;
            case 102: m = 66; break;
            case 103: m = 68; break;
            case 104: m = 67; break;
            case 106: m = 70; break;
            case 107: m = 71; break;
            case 108: m = 69; break;
            case 109: m = 72; break;
            case 110: m = 73; break;
            case 123: m = 74; break;
            case 131: m = 75; break;
            case 132: m = 78; break;
            case 135: m = 76; break;
            case 136: m = 77; break;
            default: throw new PrinterException(106);
        }
        if (data == null || data.length() == 0 || data.length() > 255 || width < 1 || width > 6 || height < 1
                || height > 255 || textPosition < -13 || textPosition > -11)
        {
            throw new PrinterException(106);
        }
        byte[] text = data.getBytes();
        // Code 128 data without a leading { gets {B, so the printer starts in code set B; for
        // example, ABC is sent as {BABC.
        if (m == 73 && text[0] != '{')
        {
            text = ("{B" + data).getBytes();
        }
        ByteArrayBuilder cmd = new ByteArrayBuilder();
        cmd.appendAll(alignCommand(alignment));
        // HRI position: -11 gives 0, -12 gives 1, and -13 gives 2. GS k is followed by a length
        // byte, then the data.
        cmd.appendAll(new byte[] { 29, 'h', (byte)height, 29, 'w', (byte)width, 29, 'H', (byte)(-11 - textPosition),
                29, 'k', (byte)m, (byte)text.length });
        cmd.appendAll(text);
        // A line feed prints the symbol, then alignment returns to left for the text that follows.
        cmd.appendAll(new byte[] { 10, 27, 'a', 0 });
        output(cmd.getBytes());
    }

    /** 133 GS1 DataBar Stacked, 137 Stacked Omnidirectional, 134 Expanded Stacked. */
    public void printGS1DataBarStacked(String data, int symbology, int width, int height, int alignment)
    {
        int type = (symbology == 133) ? 72 : (symbology == 137) ? 73 : (symbology == 134) ? 76 : 0;
        if (type == 0 || data == null || data.length() == 0 || width < 2 || width > 8 || height < 0)
        {
            throw new PrinterException(106);
        }
        output(symbol(51, alignment, new byte[] { 67, (byte)width }, type, data));
    }

    /** QR Code of model 1 or 2, with cells of cellSize dots (1-16). */
    public void printQRCode(String data, int qrModel, int cellSize, int alignment)
    {
        if (data == null || data.length() == 0 || qrModel < 1 || qrModel > 2 || cellSize < 1 || cellSize > 16)
        {
            throw new PrinterException(106);
        }
        // Model uses function 65 with two bytes (49 for model 1, 50 for model 2, then 0), cell
        // size uses 67, and error correction uses 69 with 49; the data is stored with mode 48.
        output(symbol(49, alignment, new byte[] { 65, (byte)(48 + qrModel), 0, 67, (byte)cellSize, 69, 49 }, 48, data));
    }

    /**
     * PDF417: option 0 standard, 1 truncated; columns (0 auto, 1-30), module width (2-8), row
     * height (2-8), error correction level (0-8).
     */
    public void printPDF417(String data, int option, int columns, int width, int height, int level, int alignment)
    {
        if (data == null || data.length() == 0 || option < 0 || option > 1 || columns < 0 || columns > 30
                || width < 2 || width > 8 || height < 2 || height > 8 || level < 0 || level > 8)
        {
            throw new PrinterException(106);
        }
        // Columns use 65, rows 66 with 0, module width 67, row height 68, error level 69 with two
        // bytes (48 and 48 + level), and the option 70.
        output(symbol(48, alignment, new byte[] { 65, (byte)columns, 66, 0, 67, (byte)width, 68, (byte)height,
                69, 48, (byte)(48 + level), 70, (byte)option }, 48, data));
    }

    /** Sets up a GS ( k symbol (settings: pairs of function and value), stores data and prints it. */
    private byte[] symbol(int cn, int alignment, byte[] settings, int storeMode, String data)
    {
        ByteArrayBuilder cmd = new ByteArrayBuilder();
        cmd.appendAll(alignCommand(alignment));
        for (int i = 0; i < settings.length; )
        {
            int fn = settings[i];
            // Most functions take one parameter byte. QR function 65 (cn 49) and PDF417 function
            // 69 (cn 48) take two, so QR settings {65, 50, 0, 67, 4} yield function 65 with {50,
            // 0}, then 67 with {4}.
            int count = (fn == 65 && cn == 49) || (fn == 69 && cn == 48) ? 2 : 1;
            byte[] params = new byte[count];
            System.arraycopy(settings, i + 1, params, 0, count);
            cmd.appendAll(commands.symbol(cn, fn, params));
            i += 1 + count;
        }
        byte[] text = data.getBytes();
        // Function 80 stores the data after a leading storeMode byte; function 81 with 48 then
        // prints the stored symbol.
        byte[] store = new byte[text.length + 1];
        store[0] = (byte)storeMode;
        System.arraycopy(text, 0, store, 1, text.length);
        cmd.appendAll(commands.symbol(cn, 80, store));
        cmd.appendAll(commands.symbol(cn, 81, new byte[] { 48 }));
        cmd.appendAll(new byte[] { 10, 27, 'a', 0 });
        return cmd.getBytes();
    }

    // ---- bitmaps

    /**
     * Prints a bitmap: width -11 as it is, else scaled to that width; alignment as for symbols.
     * Colours are printed in black and white (halftone: error diffusion, else a threshold).
     */
    public void printBitmap(Bitmap bitmap, int width, int alignment, int palette, boolean halftone)
    {
        if (bitmap == null)
        {
            throw new PrinterException(106);
        }
        Raster raster = new Raster(bitmap, width, halftone);
        ByteArrayBuilder cmd = new ByteArrayBuilder();
        cmd.appendAll(alignCommand(alignment));
        // The image is sent in bands of at most bitmapHeight rows, and a bitmapHeight of 0 is
        // treated as 1.
        int band = Math.max(bitmapHeight, 1);
        // A 100-dot wide image gives 13 bytes per row; 500 rows with bands of 200 go out as 200,
        // 200 and 100 rows, each band with its own GS v 0 header.
        int rowBytes = (raster.width + 7) / 8;
        for (int top = 0; top < raster.height; top += band)
        {
            int rows = Math.min(band, raster.height - top);
            cmd.appendAll(new byte[] { 29, 'v', '0', 0, pack(rowBytes)[0], pack(rowBytes)[1], pack(rows)[0], pack(rows)[1] });
            // Rows are contiguous in the raster, so each band is one slice starting at top times
            // rowBytes.
            cmd.append(raster.rows, top * rowBytes, rows * rowBytes);
        }
        cmd.appendAll(new byte[] { 27, 'a', 0 });
        output(cmd.getBytes());
    }

    public void printBitmap(String fileName, int width, int alignment, int palette, boolean halftone)
    {
        printBitmap(loadBitmap(fileName), width, alignment, palette, halftone);
    }

    public void printBitmap(byte[] data, int width, int alignment, int palette, boolean halftone)
    {
        if (data == null)
        {
            throw new PrinterException(106);
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null)
        {
            // Bytes the platform cannot decode count as a bad format: extended code 207.
            throw new PrinterException(114, 207);
        }
        printBitmap(bitmap, width, alignment, palette, halftone);
    }

    private static Bitmap loadBitmap(String fileName)
    {
        // A missing path, or one that is not a regular file, gives 109; a file that cannot be
        // decoded gives 207.
        if (fileName == null || !new File(fileName).isFile())
        {
            throw new PrinterException(109);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        if (bitmap == null)
        {
            throw new PrinterException(114, 207);
        }
        return bitmap;
    }

    /**
     * Stores an image in the printer's NV memory as image imageNumber (1-20): with FS q (all
     * images of this connection at once) or GS ( L fn 67, as the model's bitmap mode says.
     */
    public void setNVBitmap(int imageNumber, String fileName, int width, int palette, boolean halftone)
    {
        if (imageNumber < 1 || imageNumber > 20)
        {
            throw new PrinterException(106);
        }
        Raster raster = new Raster(loadBitmap(fileName), width, halftone);
        // Any bitmapMode other than 1 stores this image alone with GS ( L and returns.
        if (bitmapMode != 1)
        {
            int rowBytes = (raster.width + 7) / 8;
            // The length counts the 11 header bytes that follow it (48, 67, 48, two key bytes, 1,
            // width, height, 49) plus the raster.
            int length = 11 + raster.rows.length;
            ByteArrayBuilder cmd = new ByteArrayBuilder();
            // The width is declared as rowBytes times 8, so a 10-dot wide image is declared as 16.
            cmd.appendAll(new byte[] { 29, '(', 'L', pack(length)[0], pack(length)[1], 48, 67, 48,
                    PrinterCommands.nvKey(imageNumber)[0], PrinterCommands.nvKey(imageNumber)[1], 1,
                    pack(rowBytes * 8)[0], pack(rowBytes * 8)[1], pack(raster.height)[0], pack(raster.height)[1], 49 });
            cmd.appendAll(raster.rows);
            writeRaw(cmd.getBytes());
            return;
        }
        // The column form is kept because FS q replaces every stored image, so all images up to
        // imageNumber are sent again together.
        nvImages[imageNumber] = raster.columns();
        ByteArrayBuilder cmd = new ByteArrayBuilder();
        cmd.appendAll(new byte[] { 28, 'q', (byte)imageNumber });
        for (int n = 1; n <= imageNumber; n++)
        {
            // Gaps get a 12-byte placeholder: 1 unit by 1 unit, then 8 zero bytes, which is a
            // blank 8 by 8 image in the columns() layout.
            cmd.appendAll(nvImages[n] != null ? nvImages[n] : new byte[] { 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        }
        writeRaw(cmd.getBytes());
    }

    /** A black and white image: rows of bits, the leftmost dot in the highest bit, 1 is black. */
    private final class Raster
    {
        final int width;
        final int height;
        final byte[] rows;

        Raster(Bitmap source, int targetWidth, boolean halftone)
        {
            Bitmap bitmap = source;
            // -11 keeps the source size. Any other width is converted from the map mode, and the
            // height is scaled to keep the aspect ratio: 400 by 300 scaled to 200 dots gives 200
            // by 150.
            if (targetWidth != -11)
            {
                int dots = toDots(targetWidth);
                if (dots <= 0)
                {
                    throw new PrinterException(106);
                }
                bitmap = Bitmap.createScaledBitmap(source, dots, Math.max(1, source.getHeight() * dots / source.getWidth()), true);
            }
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            // Checked after scaling; wider than printWidth is extended code 206, too big.
            if (width > printWidth)
            {
                throw new PrinterException(114, 206);
            }
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            float[] grey = new float[pixels.length];
            for (int i = 0; i < pixels.length; i++)
            {
                int p = pixels[i];
                float alpha = Color.alpha(p) / 255.0F;
                // Luminance weights red 0.299, green 0.587 and blue 0.114, then blends over white
                // by alpha, so a fully transparent pixel is 255 and prints white.
                float level = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000.0F;
                grey[i] = level * alpha + 255 * (1 - alpha);
            }
            int rowBytes = (width + 7) / 8;
            rows = new byte[rowBytes * height];
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    int i = y * width + x;
                    // Below 128 is black; opaque pure red gives about 76.2 and prints black.
                    boolean black = grey[i] < 128;
                    if (black)
                    {
                        // Bit 7 of each byte is the leftmost of its 8 dots, so x = 9 sets 0x40 in
                        // the second byte of the row.
                        rows[y * rowBytes + x / 8] |= (byte)(0x80 >> (x % 8));
                    }
                    if (halftone)
                    {
                        // Floyd-Steinberg error diffusion: the difference from the printed level
                        // goes 7/16 to the right, and 3/16, 5/16 and 1/16 to below-left, below and
                        // below-right, skipping neighbours past the edge. A grey of 100 printed
                        // black adds 43.75 to its right.
                        float error = grey[i] - (black ? 0 : 255);
                        if (x + 1 < width)
                        {
                            grey[i + 1] += error * 7 / 16;
                        }
                        if (y + 1 < height)
                        {
                            if (x > 0)
                            {
                                grey[i + width - 1] += error * 3 / 16;
                            }
                            grey[i + width] += error * 5 / 16;
                            if (x + 1 < width)
                            {
                                grey[i + width + 1] += error / 16;
                            }
                        }
                    }
                }
            }
        }

        /** The image as FS q wants it: size in units of 8 dots, then columns of dots from the top. */
        byte[] columns()
        {
            // Each column of xUnits times 8 dots takes yUnits bytes, with the top dot in bit 7. A
            // 10 by 20 image has 2 units across and 3 down, 52 bytes in all, and columns 10-15
            // stay blank.
            int xUnits = (width + 7) / 8;
            int yUnits = (height + 7) / 8;
            int rowBytes = (width + 7) / 8;
            byte[] out = new byte[4 + xUnits * 8 * yUnits];
            out[0] = pack(xUnits)[0];
            out[1] = pack(xUnits)[1];
            out[2] = pack(yUnits)[0];
            out[3] = pack(yUnits)[1];
            for (int x = 0; x < xUnits * 8; x++)
            {
                for (int y = 0; y < height; y++)
                {
                    if (x < width && (rows[y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0)
                    {
                        // Column x starts at byte 4 + x * yUnits, and dot y lands in byte y / 8 of
                        // it at bit 0x80 >> (y % 8).
                        out[4 + x * yUnits + y / 8] |= (byte)(0x80 >> (y % 8));
                    }
                }
            }
            return out;
        }
    }
}
