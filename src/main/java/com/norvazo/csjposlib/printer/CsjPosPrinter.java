/*
 * Drives a receipt printer whose layout, features and timing are chosen from a numeric model code.
 * The constructor builds charset alias lists, picks the encoding, copies port and model from the
 * connector, fills per-model fields in one switch and a scheduler delay in another, then calls
 * configure() to apply the layout. Output methods either write at once or, while buffering is set,
 * queue bytes in bufferedCommands and report events through sendCommand. printerCheck sends status
 * requests through queryStatusByte and stores a bit set in printerStatus, which the status methods
 * read back. Text methods build escape-prefixed strings and measure width from encoded byte
 * lengths.
 */
package com.norvazo.csjposlib.printer;

import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.core.command.PrinterCommands;
import com.norvazo.csjposlib.core.command.CommandBuffer;
import com.norvazo.csjposlib.core.command.BitmapCommand;
import com.norvazo.csjposlib.core.command.Scheduler;
import com.norvazo.csjposlib.core.port.PortConstants;
import com.norvazo.csjposlib.core.port.PortException;
import com.norvazo.csjposlib.util.TextWidth;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.SortedMap;

/**
 * Most public methods report bad input as the return code 1101 rather than throwing. Range checks
 * in printBitmapCommand and setPrintWidth throw PrinterException 106 instead.
 */
final class CsjPosPrinter extends PrinterDriver
{
    /**
     * Static, so one snapshot taken when the class loads is shared by every instance and never
     * refreshed.
     */
    private static SortedMap<String, Charset> availableCharsets = Charset.availableCharsets();
    private String encodingName = "";
    /**
     * Holds lowercased aliases added by buildCharsetAliases. setEncoding checks a lowercased name
     * against this list and the next to choose code page 932 or 65001.
     */
    private ArrayList<String> shiftJisAliases = new ArrayList<String>();
    private ArrayList<String> utf8Aliases = new ArrayList<String>();
    /**
     * Bit set written only by a successful printerCheck. It stays 0 until the first check
     * succeeds, and a failed check leaves the previous value in place.
     */
    private int printerStatus = 0;
    /**
     * Appended after the init command by initPrinter, but only when initMode is above 0.
     */
    private byte[] extraInitBytes = { };
    /**
     * When false, openDrawer returns 1101 before checking its arguments. Models 3501 and 3601
     * clear it.
     */
    private boolean drawerSupported = true;
    /**
     * Gates detection of the byte pair 27, 30 in buffered printData. Only model 3001 clears it.
     */
    private boolean escape30Enabled = true;
    /**
     * Chosen per model (0 to 3) and copied to the port by initPrinter after the init bytes are
     * written.
     */
    private int initMode = 0;

    /**
     * Appends without clearing, so it must run once per instance; the constructor is its only
     * caller. The flags stop later charsets from adding to a list once it has been filled.
     */
    private void buildCharsetAliases()
    {
        boolean shiftJisFound = false;
        boolean utf8Found = false;
        for (Charset charset : availableCharsets.values())
        {
            if (shiftJisFound == false && charset.name().toLowerCase().equals(""))
            {
                for (String alias : charset.aliases())
                {
                    shiftJisAliases.add(alias.toLowerCase());
                }
                shiftJisFound = true;
            }
            else if (utf8Found == false && charset.name().toLowerCase().equals(""))
            {
                for (String alias : charset.aliases())
                {
                    utf8Aliases.add(alias.toLowerCase());
                }
                utf8Found = true;
            }
        }
    }

    public CsjPosPrinter(String encoding, PrinterConnector connector)
    {
        // Must run before setEncoding, which looks names up in the alias lists. Without it, every
        // name would give code page 0.
        buildCharsetAliases();
        setEncoding(encoding);
        // The port must be assigned before the model switch, because cases 3501 and 3601 set a
        // flag on it.
        port = connector.port;
        model = connector.model;
        pollInterval = connector.pollInterval;
        initConfig();
        // commands must exist before the Scheduler that takes it. The scheduler in turn must exist
        // before the delay switch and configure(), which calls scheduler.reset().
        commands = new PrinterCommands();
        scheduler = new Scheduler(commands);
        timeoutMs = 8000;
        // configure() later passes retryCount to computeRetrySetting, so it must be set before
        // that call.
        retryCount = 12;
        // Every branch sets the same group of layout and feature fields, so later code can rely on
        // them for any model. For example, model 4002 gets printWidth 832, bitmapMode 2 and no
        // status, cut or bitmap support.
        switch (model)
        {
            case 1001:
            case 1002:
            case 1003:
            case 1004:
                cmdStart = "";
                cmdEnd = "";
                lineSpacing = 24;
                lineLimit = 34;
                cmdMid = "";
                bitmapHeight = 1662;
                printWidth = 576;
                cmdAlt = "";
                hasStatus = true;
                hasCut = true;
                hasBitmap = false;
                bitmapMode = 2;
                bufferSize = 393216; //384 * 1024
                charMode = 1;
                drawerSupported = true;
                initMode = 1;
                break;
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2007:
                cmdStart = "";
                cmdEnd = "";
                lineSpacing = 24;
                lineLimit = 34;
                cmdMid = "";
                bitmapHeight = 1662;
                printWidth = 576;
                cmdAlt = "";
                hasStatus = true;
                hasCut = true;
                hasBitmap = false;
                bitmapMode = 2;
                bufferSize = 393216;
                charMode = 1;
                drawerSupported = true;
                initMode = 2;
                break;
            case 3001:
                cmdStart = "";
                cmdEnd = "";
                lineSpacing = 24;
                lineLimit = 34;
                cmdMid = "";
                bitmapHeight = 938;
                printWidth = 384;
                cmdAlt = "";
                hasStatus = false;
                hasCut = false;
                hasBitmap = false;
                bitmapMode = 1;
                bufferSize = 262144; //256 * 1024
                charMode = 0;
                drawerSupported = true;
                // Only case that disables detection of the byte pair 27, 30 in printData.
                escape30Enabled = false;
                initMode = 0;
                break;
            case 3501:
                cmdStart = "";
                cmdEnd = "";
                lineSpacing = 24;
                lineLimit = 34;
                cmdMid = "";
                bitmapHeight = 938;
                printWidth = 576;
                cmdAlt = "";
                hasStatus = false;
                hasCut = false;
                hasBitmap = false;
                bitmapMode = 1;
                bufferSize = 262144;
                charMode = 0;
                drawerSupported = false;
                initMode = 0;
                // Combined with hasStatus false, this makes disconnect run printerCheck before
                // closing. Model 3601 sets the flag too, but it has hasStatus true, so it skips
                // that step. The flag also lets printerCheck report bit 0x01.
                port.needsStatusRecovery = true;
                break;
            case 3601:
                cmdStart = "";
                cmdEnd = "";
                lineSpacing = 24;
                lineLimit = 34;
                cmdMid = "";
                bitmapHeight = 1662;
                printWidth = 576;
                cmdAlt = "";
                hasStatus = true;
                hasCut = false;
                hasBitmap = false;
                bitmapMode = 1;
                bufferSize = 262144;
                charMode = 0;
                drawerSupported = false;
                initMode = 1;
                port.needsStatusRecovery = true;
                break;
            case 4001:
            case 4002:
                // The two models share everything except width: 576 dots for 4001 and 832 for
                // 4002.
                if (model == 4001)
                {
                    printWidth = 576;
                    cmdAlt = "";
                }
                else
                {
                    printWidth = 832;
                    cmdAlt = "";
                }
                cmdStart = "";
                cmdEnd = "";
                lineSpacing = 24;
                lineLimit = 34;
                cmdMid = "";
                bitmapHeight = 1662;
                hasStatus = false;
                hasCut = false;
                hasBitmap = false;
                bitmapMode = 2;
                bufferSize = 393216;
                charMode = 0;
                drawerSupported = true;
                initMode = 0;
                break;
            case 4003:
                cmdStart = "";
                cmdEnd = "";
                lineSpacing = 24;
                lineLimit = 34;
                cmdMid = "";
                bitmapHeight = 1662;
                printWidth = 832;
                cmdAlt = "";
                hasStatus = true;
                hasCut = true;
                hasBitmap = false;
                bitmapMode = 2;
                bufferSize = 393216;
                charMode = 1;
                drawerSupported = true;
                initMode = 2;
                break;
            case 5001:
            case 5002:
            case 5003:
            case 5004:
            case 6001:
            case 6101:
            case 6102:
            case 6103:
            case 6104:
            case 6105:
            case 6106:
                // Only this group sets hasBitmap true, so printBitmapCommand accepts calls only
                // for these models. Model 6001 is narrower, at 432 dots.
                if (model == 6001)
                {
                    printWidth = 432;
                    cmdAlt = "";
                }
                else
                {
                    printWidth = 576;
                    cmdAlt = "";
                }
                cmdStart = "";
                cmdEnd = "";
                lineSpacing = 24;
                lineLimit = 34;
                cmdMid = "";
                bitmapHeight = 1662;
                hasStatus = true;
                hasCut = true;
                hasBitmap = true;
                bitmapMode = 2;
                bufferSize = 393216;
                charMode = 1;
                drawerSupported = true;
                initMode = 3;
                break;
            // Unknown model codes get 576 dots, bitmapMode 1 and no status, cut or bitmap support.
            default:
                lineSpacing = 24;
                lineLimit = 34;
                cmdMid = "";
                cmdStart = "";
                cmdEnd = "";
                printWidth = 576;
                cmdAlt = "";
                bitmapHeight = 938;
                hasStatus = false;
                hasCut = false;
                hasBitmap = false;
                bitmapMode = 1;
                bufferSize = 262144;
                charMode = 0;
                drawerSupported = true;
                initMode = 0;
                break;
        }

        // Second pass over the model sets only the scheduler delay. For example, 6105 gets 400,
        // 4003 gets 200, and any unlisted model such as 3001 or 3501 falls to 100.
        switch (model)
        {
            case 2006:
            case 2007:
            case 6104:
            case 6105:
            case 6106:
                scheduler.setDelay(400);
                break;
            case 2003:
            case 2004:
            case 2005:
            case 5001:
            case 5002:
            case 5003:
            case 5004:
            case 6101:
            case 6102:
            case 6103:
                scheduler.setDelay(300);
                break;
            case 4001:
            case 4002:
            case 4003:
                scheduler.setDelay(200);
                break;
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 2001:
            case 2002:
            case 6001:
                scheduler.setDelay(250);
                break;
            default:
                scheduler.setDelay(100);
                break;
        }
        // Runs last because it reads lineLimit, retryCount, printWidth and lineSpacing, all set
        // above.
        configure();
        initialized = false;
    }

    /**
     * Sends a status request and waits until the same single-byte reply
     * arrives twice in a row.
     */
    private byte[] queryStatusByte(byte[] bytes) throws Exception
    {
        // Up to 5 request/reply rounds with up to 2000 ms of polling each. Since success needs two
        // matching rounds, at least two writes are always sent.
        int attempts = 5;
        int receiveTimeout = 2000;
        // Reused by every round; the returned byte is always taken from index 0.
        byte[] shortResp = new byte[64];
        int shortCnt = 0;
        // A reply passes only when its bits under 0x93 equal 18. For example, 0x16 & 0x93 = 0x12 =
        // 18 passes, while 0x17 & 0x93 = 0x13 fails.
        int statusMask = 0x93;
        byte lastByte = 0;

        boolean statusSuccess = false;
        for (int i = 0; i < attempts; i++)
        {
            try
            {
                writeRaw(bytes);
            }
            catch (PrinterException ex)
            {
                // Write failures end the whole query at once; printerCheck turns any exception
                // here into 1104.
                throw new Exception("");
            }
            long endTime = System.currentTimeMillis() + receiveTimeout;
            // Polls with no sleep until the first read that returns data or until the deadline.
            // After a silent round, shortCnt is left at 0.
            while (true)
            {
                try
                {
                    shortCnt = port.read(shortResp, shortResp.length);
                }
                catch (PortException ex)
                {
                    throw new Exception("");
                }
                if (shortCnt > 0)
                {
                    // The port sees each received chunk before its content is judged.
                    port.handleReceived(shortResp, shortCnt);
                    break;
                }
                if (System.currentTimeMillis() >= endTime)
                {
                    break;
                }
            }
            // A reply made of one byte repeated is treated as a single byte. For example, {0x16,
            // 0x16, 0x16} becomes count 1, but {0x16, 0x12} stays at 2 and counts as a failed
            // round.
            if (shortCnt > 1)
            {
                int j = 1;
                while (j < shortCnt && shortResp[0] == shortResp[j])
                {
                    j++;
                }
                if (j == shortCnt)
                {
                    shortCnt = 1;
                }
            }
            if (shortCnt == 1)
            {
                byte received = shortResp[0];
                // Needs the same passing byte in two rounds in a row. lastByte starts at 0, and 0
                // & 0x93 is not 18, so the first round can never succeed alone.
                if ((received & statusMask) == 18 && received == lastByte)
                {
                    statusSuccess = true;
                    break;
                }
                // A differing or failing byte replaces lastByte, so the two matches must come from
                // adjacent rounds.
                lastByte = received;
            }
            else
            {
                // An empty or multi-byte reply breaks the chain of matches.
                lastByte = 0;
            }
        }
        if (!statusSuccess)
        {
            throw new Exception("");
        }
        // Returns a new one-element array holding the confirmed byte.
        return new byte[]
        {
            shortResp[0]
        };
    }

    @Override
    public final void setPrintWidth(int width) throws PrinterException
    {
        // Zero or negative widths throw 106. Only printWidth and paramBuffer[0] change;
        // applyLayout is not called again here.
        if (width > 0)
        {
            printWidth = width;
            paramBuffer[0] = printWidth;
        }
        else
        {
            throw new PrinterException(106);
        }
    }

    @Override
    public final byte[] readResponse(int timeout) throws PrinterException
    {
        // Collects reads of up to 1024 bytes into one array that is regrown to the exact size
        // after each chunk.
        byte[] tempBuffer = new byte[1024];
        byte[] mergedBuffer = new byte[0];
        int receivedSize = 0;
        // A negative timeout throws. A timeout of 0 still makes one read, because the deadline is
        // tested only after the first pass.
        if (timeout < 0)
        {
            throw new PrinterException(1101);
        }
        long endTime = System.currentTimeMillis() + (timeout);
        while (true)
        {
            try
            {
                int size = port.read(tempBuffer, tempBuffer.length);
                if (size > 0)
                {
                    receivedSize = receivedSize + size;
                    byte[] tmp = new byte[receivedSize];
                    System.arraycopy(mergedBuffer, 0, tmp, 0, mergedBuffer.length);
                    System.arraycopy(tempBuffer, 0, tmp, mergedBuffer.length, size);
                    mergedBuffer = tmp;
                }
                // A chunk shorter than the buffer is taken as the end of the reply, and a full
                // chunk keeps reading. For example, reads of 1024 and then 300 bytes return 1324
                // bytes after two reads. A read of 0 ends the loop only once some data has
                // arrived.
                if ((size > 0 && size < tempBuffer.length) || (size == 0 && receivedSize > 0))
                {
                    break;
                }
            }
            catch (PortException e)
            {
                // A port timeout is absorbed and polling goes on until the deadline. A closed port
                // throws 108 and any other port error throws 111.
                if (e.getResultCode() == PortConstants.CLOSED)
                {
                    throw new PrinterException(108);
                }
                else if (e.getResultCode() != PortConstants.TIMEOUT)
                {
                    throw new PrinterException(111);
                }
            }
            try
            {
                // Short pause between reads. An interruption here is ignored and does not end the
                // loop.
                Thread.sleep(5);
            }
            catch (Exception e)
            { }
            if (!(System.currentTimeMillis() < endTime)) //No port error and timed out
            {
                break; 
            }
        }
        // Returns an empty array if nothing arrived before the deadline.
        return mergedBuffer;
    }

    @Override
    public final void setBusyTimeout(int timeout)
    {
        busyTimeout = timeout;
    }

    @Override
    public final void printBitmapCommand(int mode, int imageId, int x, int y, int brightness) throws PrinterException
    {
        // Every check throws 106. Valid values are mode 0 or 1, image ids 1 to 20, and
        // non-negative x, y and brightness.
        if (!hasBitmap)
        {
            throw new PrinterException(106);
        }
        if (mode < 0 || mode > 1)
        {
            throw new PrinterException(106);
        }
        if (imageId <= 0 || imageId > 20)
        {
            throw new PrinterException(106);
        }
        if (x < 0)
        {
            throw new PrinterException(106);
        }
        if (y < 0)
        {
            throw new PrinterException(106);
        }
        if (brightness < 0)
        {
            throw new PrinterException(106);
        }
        // x and y go through pack before BitmapCommand builds the byte sequence.
        byte[] cmd = BitmapCommand.build(mode, imageId, pack(x), pack(y), brightness);
        if (buffering)
        {
            bufferedCommands.add(cmd);
        }
        else
        {
            writeBytes(cmd);
        }
    }

    @Override
    public final int disconnect()
    {
        // Reads status once before closing, but only for a flagged port on a model without
        // hasStatus (3501 among the listed models). The result is ignored, and 0 is always
        // returned.
        if (port.needsStatusRecovery && !hasStatus)
        {
            printerCheck();
        }
        close();
        return 0;
    }

    @Override
    public final void initPrinter()
    {
        // The init command and any extra bytes go out in a single writeRaw call, with no buffering
        // check.
        CommandBuffer buf = new CommandBuffer();
        buf.append(commands.initCommand());
        if (initMode > 0)
        {
            buf.append(extraInitBytes);
        }
        writeRaw(buf.getBytes());
        // The port learns the init mode only after the bytes have been written.
        port.initMode = initMode;
    }

    @Override
    public final int openDrawer(int drawer, int pulseTime)
    {
        // Returns 1101 for an unsupported drawer, a drawer number other than 1 or 2, or a pulse
        // time outside 1 to 8.
        if (!drawerSupported)
        {
            return 1101;
        }
        if (drawer != 1 && drawer != 2)
        {
            return 1101;
        }
        if (pulseTime <= 0 || 8 < pulseTime)
        {
            return 1101;
        }
        byte[] cmd = { };
        // Only the buffered path reports the drawer event through sendCommand code 8 with the
        // pulse time.
        if (buffering)
        {
            bufferedCommands.add(cmd);
            sendCommand(8, pulseTime);
        }
        else
        {
            writeBytes(cmd);
        }
        return 0;
    }

    @Override
    public final int printData(byte[] bytes)
    {
        if (bytes == null)
        {
            return 1101;
        }
        // bufferMode 1 takes priority over buffering: the bytes are stored in bufferedData
        // unscanned, and sendCommand is never called.
        if (bufferMode == 1)
        {
            bufferedData.add(bytes);
            return 0;
        }
        if (buffering)
        {
            // The bytes are queued whole, then scanned pair by pair (i - 1, i) so that certain
            // sequences can be reported through sendCommand.
            bufferedCommands.add(bytes);
            int i = 1;
            while (i < bytes.length)
            {
                if (bytes[i - 1] == 27 && bytes[i] == 112)
                {
                    // The sequence 27, 112 counts only when three more bytes follow and the first
                    // of them is 0, 1, 48 or 49. The last two are added as unsigned values; for
                    // example, 50 and 200 report 250 with code 9.
                    if (i + 3 < bytes.length && (bytes[i + 1] == 0 || bytes[i + 1] == 1 || bytes[i + 1] == 48 || bytes[i + 1] == 49))
                    {
                        int duration = (0xFF & bytes[i + 2]) + (0xFF & bytes[i + 3]);
                        sendCommand(9, duration);
                    }
                    // Skips the three bytes after 112 whether or not the sequence counted. The
                    // next check then pairs the last skipped byte with the one after it.
                    i = i + 4;
                }
                // The i < bytes.length guard is needed because the jump above can move i past the
                // end. A match reports code 11 and skips the 30.
                if (escape30Enabled && i < bytes.length && bytes[i - 1] == 27 && bytes[i] == 30)
                {
                    sendCommand(11, 1);
                    i = i + 1;
                }
                i = i + 1;
            }
        }
        else
        {
            writeBytes(bytes);
        }
        return 0;
    }

    @Override
    public final int printNVBitmap(int imageNumber)
    {
        if (imageNumber <= 0 || imageNumber > 20)
        {
            return 1101;
        }
        // A fixed three-byte prefix comes before the image command, and both are sent or queued as
        // one unit.
        CommandBuffer buf = new CommandBuffer();
        buf.append(new byte[]
        {
            27, 74, 0
        });
        // bitmapMode, 1 or 2 depending on the model, selects the form of the image command.
        buf.append(commands.nvBitmapCommand(imageNumber, bitmapMode));
        if (buffering)
        {
            bufferedCommands.add(buf.getBytes());
            // Only the buffered path reports the image through sendCommand code 7.
            sendCommand(7, 1);
        }
        else
        {
            writeBytes(buf.getBytes());
        }
        return 0;
    }

    @Override
    public final int printPaddingText(String text, int attribute, int size, int paddedWidth, int alignment)
    {
        if (text == null)
        {
            return 1101;
        }
        if (paddedWidth <= 0)
        {
            return 1101;
        }
        if (alignment != 0 && alignment != 1)
        {
            return 1101;
        }
        String result = "";
        // Alignment 0 keeps characters from the start and pads spaces on the right; alignment 1
        // keeps them from the end and pads on the left. Stopping happens at the first character
        // that would pass paddedWidth, even if later ones are narrower.
        if (alignment == 0)
        {
            int stringWidth = 0;
            for (int i = 0; i < text.length(); i++)
            {
                int charWidth = 0;
                String tmp = String.valueOf(text.charAt(i));
                try
                {
                    byte[] charBytes = tmp.getBytes(charsetName);
                    // Code page 65001 measures through TextWidth.utf8Width. Otherwise any
                    // character that encodes to more than one byte counts as 2, and an unsupported
                    // charset counts every character as 1.
                    if (codePage == 65001)
                    {
                        charWidth = TextWidth.utf8Width(charBytes);
                    }
                    else if (charBytes.length > 1)
                    {
                        charWidth = 2;
                    }
                    else
                    {
                        charWidth = 1;
                    }
                }
                catch (UnsupportedEncodingException ex)
                {
                    charWidth = 1;
                }
                // Example: paddedWidth 5 with "AB" followed by two double-byte characters. The
                // widths 1, 1 and 2 total 4, and adding the next 2 would give 6, so the result is
                // "AB", the first wide character and one space.
                if (paddedWidth < stringWidth + charWidth)
                {
                    break;
                }
                stringWidth = stringWidth + charWidth;
                result = result + tmp;
            }
            for (int j = 0; j < paddedWidth - stringWidth; j++)
            {
                result = result + " ";
            }
        }
        else
        {
            int stringWidth = 0;
            for (int i = text.length() - 1; i >= 0; i--)
            {
                int charWidth = 0;
                String tmp = String.valueOf(text.charAt(i));
                try
                {
                    byte[] charBytes = tmp.getBytes(charsetName);
                    if (codePage == 65001)
                    {
                        charWidth = TextWidth.utf8Width(charBytes);
                    }
                    else if (charBytes.length > 1)
                    {
                        charWidth = 2;
                    }
                    else
                    {
                        charWidth = 1;
                    }
                }
                catch (UnsupportedEncodingException ex)
                {
                    charWidth = 1;
                }
                if (paddedWidth < stringWidth + charWidth)
                {
                    break;
                }
                stringWidth = stringWidth + charWidth;
                result = tmp + result;
            }
            for (int j = 0; j < paddedWidth - stringWidth; j++)
            {
                result = " " + result;
            }
        }
        // Alignment is already applied by the padding, so printText gets 0. Its own checks on
        // attribute and size can still return 1101 at this point.
        return printText(result, 0, attribute, size);
    }

    @Override
    public final int printText(String text, int alignment, int attribute, int size)
    {
        if (text == null)
        {
            return 1101;
        }
        if (alignment != 0 && 1 != alignment && 2 != alignment)
        {
            return 1101;
        }
        // Accepts 0, or any value with at least one of the bits 1, 2, 8, 16 or 128 set; other bits
        // are then ignored. For example, 4 is rejected but 5 is accepted.
        if (!(attribute == 0
                  || 1 == (attribute & 1)
                  || 2 == (attribute & 2)
                  || 8 == (attribute & 8)
                  || 16 == (attribute & 16)
                  || 128 == (attribute & 128)))
        {
            return 1101;
        }
        if (size > 255)
        {
            return 1101;
        }
        // size packs a column factor in the high nibble and a row factor in the low nibble, each
        // allowed from 0 to 7. Negative values with a high nibble of 15, such as -1, are rejected
        // here.
        int rowfactor = 0x0f & (size >> 4);
        if (7 < rowfactor)
        {
            return 1101;
        }
        rowfactor = 0x0f & size;
        if (7 < rowfactor)
        {
            return 1101;
        }
        String result = new String("");
        if (1 == alignment)
        {
            result = result + '\u001b' + "";
        }
        else if (2 == alignment)
        {
            result = result + '\u001b' + "";
        }
        // Bit 1 takes priority over bit 2, and when neither is set a third sequence is sent, so
        // exactly one of the three is always emitted.
        if (1 == (attribute & 1))
        {
            result = result + '\u001b' + "";
        }
        else if (2 == (attribute & 2))
        {
            result = result + '\u001b' + "";
        }
        else
        {
            result = result + '\u001b' + "";
        }
        if (8 == (attribute & 8))
        {
            result = result + '\u001b' + "";
        }
        if (16 == (attribute & 16))
        {
            result = result + '\u001b' + "";
        }
        if (128 == (attribute & 128))
        {
            result = result + '\u001b' + "";
        }
        // Each nibble plus one gives the factor. For example, size 0x21 gives column factor 3 and
        // row factor 2, and factors of 1 emit nothing.
        int columnFactor = ((size & 0xf0) >> 4) + 1;
        rowfactor = (size & 0x0f) + 1;
        if (1 < columnFactor)
        {
            result = result + '\u001b' + String.format("", columnFactor);
        }
        if (1 < rowfactor)
        {
            result = result + '\u001b' + String.format("", rowfactor);
        }
        result = result + text;
        // No buffering check is made; the prefix sequences and the text go to writeRaw as one
        // string.
        writeRaw(result);
        return 0;
    }

    @Override
    public final int printerCheck()
    {
        try
        {
            int status = 0;

            // The first reply decides both status bit 2 (from its bit 4) and which request is sent
            // second (from its bit 0x08).
            byte firstStatus = queryStatusByte(new byte[]
            {
                0x10, 0x04, 1
            })[0];
            if ((firstStatus & 4) != 0)
            {
                status |= 2;
            }

            byte[] resp = ((firstStatus & 0x08) != 0)
                   ? queryStatusByte(new byte[] { })
                   : queryStatusByte(new byte[] { });

            int bits = 0;
            if ((firstStatus & 0x08) != 0)
            {
                // When bit 0x08 is set, reply bits 0x04 and 0x20 map to status 0x10 and 0x20, and
                // 0x80 is set when neither appears. For example, a first reply of 0x0C with a
                // second reply of 0x20 gives status 0x22.
                if ((resp[0] & 0x04) != 0)
                {
                    bits |= 0x10;
                }
                if ((resp[0] & 0x20) != 0)
                {
                    bits |= 0x20;
                }

                if (bits == 0) //none of the bits above set
                {
                    bits = 0x80;
                }
                status |= bits;
            }
            else
            {
                // Otherwise reply bits 0x0c map to 0x04, and bit 0x40 maps to 0x01, but only for
                // ports flagged for status recovery.
                if ((resp[0] & 0x0c) != 0)
                {
                    bits |= 0x04;
                }
                if (port.needsStatusRecovery)
                {
                    if ((resp[0] & 0x40) != 0)
                    {
                        bits |= 0x01;
                    }
                }
                status |= bits;
            }
            // printerStatus is replaced whole only when both queries succeed. Any failure returns
            // 1104 and leaves the old value.
            printerStatus = status;
        }
        catch (Exception ex)
        {
            return 1104;
        }
        return 0;
    }

    /**
     * Sets the encoding used for text. An empty name selects the default
     * encoding. The code page is set to 932 or 65001 when the name is a known
     * alias, otherwise to 0.
     *
     * @param encoding the name of the encoding
     * @return always 0
     */
    @Override
    public final int setEncoding(String encoding)
    {
        if ("".equals(encoding))
        {
            charsetName = encodingName = System.getProperty("");
            codePage = 0;
        }
        else
        {
            encodingName = encoding;
            charsetName = encoding;
            // Lowercasing on both sides makes the alias match case-insensitive.
            if (shiftJisAliases.contains(charsetName.toLowerCase()))
            {
                codePage = 932;
            }
            else if (utf8Aliases.contains(charsetName.toLowerCase()))
            {
                codePage = 65001;
            }
            else
            {
                codePage = 0;
            }
        }
        return 0;
    }

    @Override
    public final int status()
    {
        // 176 is 0x80 | 0x20 | 0x10, the bits set only in the 0x08 branch of printerCheck. For the
        // example status 0x22, this returns 0x20.
        return printerStatus & 176;
    }

    @Override
    public final int status(int value)
    {
        // Applies any caller-chosen mask to the last stored status.
        return printerStatus & value;
    }

    @Override
    public final int unitFeed(int dots)
    {
        String cmd = "";

        // Zero dots is accepted and still sends a command; only negative values return 1101.
        if (dots < 0)
        {
            return 1101;
        }
        cmd = cmd + String.format("", dots);
        writeRaw(cmd);
        return 0;
    }

    /**
     * This routine simply sends the bytes to the port. No conversion or added
     * printer commands are performed.
     *
     * @param data buffer containing raw data
     * @return 0 if successful
     */
    @Override
    public final int writeData(byte[] data) throws PrinterException
    {
        if (data == null)
        {
            // Unlike printData, a null argument throws rather than returning 1101.
            throw new PrinterException(1101);
        }
        try
        {
            write(data);
        }
        catch (PortException ex)
        {
            // Port errors map to 108 for a closed port, 112 for a timeout and 111 otherwise.
            // readResponse, by contrast, treats a timeout as no data.
            if (ex.getResultCode() == PortConstants.CLOSED)
            {
                throw new PrinterException(108);
            }
            if (ex.getResultCode() == PortConstants.TIMEOUT)
            {
                throw new PrinterException(112);
            }
            throw new PrinterException(111);
        }
        return 0;
    }

    @Override
    protected final void configure()
    {
        wrapEnabled = true;
        wrapReversed = false;
        wrapMode = 2;
        feedEnabled = true;
        feedReversed = false;
        columnSetting = 3;
        fontIndex = 1;
        // The scheduler is reset before the layout is applied, which is why the constructor
        // creates the scheduler before calling this method.
        scheduler.reset();
        // These settings come from the per-model lineLimit and the constructor's retryCount, so
        // both must be set before this call.
        columnSetting = computeColumnSetting(lineLimit);
        retrySetting = computeRetrySetting(retryCount);
        // lineSpacing is passed for two of applyLayout's arguments.
        applyLayout(printWidth, lineSpacing, lineSpacing, lineLimit);
    }

}
