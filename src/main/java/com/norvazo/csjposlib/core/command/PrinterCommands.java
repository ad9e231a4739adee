package com.norvazo.csjposlib.core.command;

/**
 * ESC/POS commands the driver sends.
 */
public final class PrinterCommands
{
    /** ESC @: initialise the printer. */
    public byte[] initCommand()
    {
        return new byte[] { 27, '@' };
    }

    /** Prints NV image n: FS p n 0 (mode 1) or GS ( L fn 69 with the image's key (mode 2). */
    public byte[] nvBitmapCommand(int n, int mode)
    {
        if (mode == 1)
        {
            return new byte[] { 28, 'p', (byte)n, 0 };
        }
        return nvGraphicsPrint(n);
    }

    /** GS ( L fn 69: prints the NV graphics stored under the key of image n, at normal size. */
    public static byte[] nvGraphicsPrint(int n)
    {
        return new byte[] { 29, '(', 'L', 6, 0, 48, 69, nvKey(n)[0], nvKey(n)[1], 1, 1 };
    }

    /** Key codes of NV graphics image n: two digits. */
    public static byte[] nvKey(int n)
    {
        return new byte[] { (byte)('0' + n / 10), (byte)('0' + n % 10) };
    }

    /** GS ( H fn 48: asks for process id (4 digits), answered once everything before is done. */
    public byte[] processIdRequest(int id)
    {
        return new byte[] { 29, '(', 'H', 6, 0, 48, 48, (byte)('0' + id / 1000 % 10), (byte)('0' + id / 100 % 10),
                (byte)('0' + id / 10 % 10), (byte)('0' + id % 10) };
    }

    /** GS I n: asks for printer information n (67: model name). */
    public byte[] identify(int n)
    {
        return new byte[] { 29, 'I', (byte)n };
    }

    /** GS ( k: a function of symbol cn (48 PDF417, 49 QR Code, 51 GS1 DataBar). */
    public byte[] symbol(int cn, int fn, byte[] params)
    {
        int length = params.length + 2;
        byte[] cmd = new byte[length + 5];
        cmd[0] = 29;
        cmd[1] = '(';
        cmd[2] = 'k';
        cmd[3] = (byte)length;
        cmd[4] = (byte)(length >> 8);
        cmd[5] = (byte)cn;
        cmd[6] = (byte)fn;
        System.arraycopy(params, 0, cmd, 7, params.length);
        return cmd;
    }
}
