package com.norvazo.csjposlib.core.command;

import com.norvazo.csjposlib.core.util.ByteArrayBuilder;

/**
 * Command that prints a stored NV image as a watermark at a position.
 */
public final class BitmapCommand
{
    private BitmapCommand()
    {
    }

    /**
     * @param mode       0: position from the start of the line, 1: from the current position
     * @param imageId    NV image number (1-20)
     * @param x          horizontal offset in dots, little endian
     * @param y          vertical offset in dots, little endian
     * @param brightness brightness of the image (not expressible in ESC/POS: not sent)
     */
    public static byte[] build(int mode, int imageId, byte[] x, byte[] y, int brightness)
    {
        ByteArrayBuilder buf = new ByteArrayBuilder();
        int feed = (y.length > 1 ? (y[0] & 0xFF) | ((y[1] & 0xFF) << 8) : 0);
        for (; feed > 0; feed -= 255)
        {
            buf.appendAll(new byte[] { 27, 'J', (byte)Math.min(feed, 255) });
        }
        buf.appendAll(new byte[] { 27, (byte)(mode == 0 ? '$' : '\\'), x[0], x[1] });
        buf.appendAll(PrinterCommands.nvGraphicsPrint(imageId));
        return buf.getBytes();
    }
}
