/*
 * Stand-in for a cash changer (bills and coins: deposit, dispense, collect), the device the
 * receipt-printer library's cash deposit device drives, which can't be had here. It takes
 * requests STX DC1 command length data ETX BCC (NAK when the frame or its BCC is wrong; ENQ is
 * answered ACK, EOT drops what was pending), answers ACK, CAN (refused) or a data block
 * DLE STX length data ETX BCC, keeps an inventory per denomination, takes the cash a test
 * inserts while a deposit is open and pays out on dispense and collect. It sits behind a
 * StandInPrinter (the printer's tunnel frames) or on its own TCP line on 127.0.0.1.
 */
package stubs.cash;

import stubs.printer.StandInPrinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StandInCashChanger
{
    /** Denominations in the order of the count fields: bills (3 digits), then coins (4 digits). */
    private static final int[] DENOMINATIONS = { 10000, 5000, 2000, 1000, 500, 100, 50, 10, 5, 1 };
    /** Denominations of the storage units whose state the status reports (bytes 10 to 17). */
    private static final int[] UNITS = { 1, 5, 10, 50, 100, 500, 1000, 5000 };
    private static final int NEAR_EMPTY = 5;
    private static final int NEAR_FULL = 90;
    private static final int FULL = 100;
    private static final byte ACK = 6;
    private static final byte NAK = 21;
    private static final byte CAN = 24;

    private final int[] stock = new int[DENOMINATIONS.length];
    /** The float the changer was filled with (the base counts). */
    private final int[] base = new int[DENOMINATIONS.length];
    private final int[] deposit = new int[DENOMINATIONS.length];
    private boolean depositOpen;
    private boolean depositFixed;
    private boolean jammed;
    private String clock = "";
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private ServerSocket server;

    /** A changer holding count of every denomination. */
    public StandInCashChanger(int count)
    {
        Arrays.fill(stock, count);
        Arrays.fill(base, count);
    }

    /** Puts this changer behind printer: the data of its tunnel frames comes here. */
    public void attachTo(StandInPrinter printer)
    {
        printer.setTunnel(this::receive);
    }

    /** Listens for a line to the changer on 127.0.0.1:port (0: any free port); returns the port. */
    public int startLan(int port) throws IOException
    {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() ->
        {
            while (!server.isClosed())
            {
                try (Socket socket = server.accept())
                {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = in.read(buffer)) >= 0)
                    {
                        out.write(receive(Arrays.copyOf(buffer, count)));
                        out.flush();
                    }
                }
                catch (IOException e)
                {
                }
            }
        }, "stand-in cash changer");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public void close() throws IOException
    {
        if (server != null)
        {
            server.close();
        }
    }

    /** Cash put into the inlet: counted into the deposit while one is open and not fixed. */
    public synchronized boolean insert(int denomination, int count)
    {
        if (!depositOpen || depositFixed)
        {
            return false;
        }
        deposit[index(denomination)] += count;
        return true;
    }

    /** A jam: the status reports an error until a reset. */
    public synchronized void jam()
    {
        jammed = true;
    }

    /** The clock the host last set (yyyyMMddHHmmss). */
    public synchronized String clock()
    {
        return clock;
    }

    private static int index(int denomination)
    {
        for (int i = 0; i < DENOMINATIONS.length; i++)
        {
            if (DENOMINATIONS[i] == denomination)
            {
                return i;
            }
        }
        throw new IllegalArgumentException("no denomination " + denomination);
    }

    /** Takes bytes from the host and returns the answers to the complete requests among them. */
    public synchronized byte[] receive(byte[] data)
    {
        pending.write(data, 0, data.length);
        byte[] in = pending.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length)
        {
            if (in[pos] == 5)
            {
                out.write(ACK);
            }
            if (in[pos] != 2)
            {
                pos++;
                continue;
            }
            if (in.length - pos < 5)
            {
                break;
            }
            int etx = pos + 5 + length(in[pos + 3], in[pos + 4]);
            if (in.length < etx + 2)
            {
                break;
            }
            byte bcc = 0;
            for (int i = pos + 1; i <= etx; i++)
            {
                bcc ^= in[i];
            }
            if (in[pos + 1] != 17 || in[etx] != 3 || in[etx + 1] != bcc)
            {
                out.write(NAK);
            }
            else
            {
                byte[] answer;
                try
                {
                    answer = command(in[pos + 2], new String(in, pos + 5, etx - pos - 5, StandardCharsets.US_ASCII));
                }
                catch (RuntimeException e)
                {
                    answer = new byte[] { CAN };
                }
                out.write(answer, 0, answer.length);
            }
            pos = etx + 2;
        }
        pending.reset();
        // EOT drops a request not yet complete.
        int eot = -1;
        for (int i = pos; i < in.length; i++)
        {
            eot = (in[i] == 4) ? i : eot;
        }
        pos = Math.max(pos, eot + 1);
        pending.write(in, pos, in.length - pos);
        return out.toByteArray();
    }

    /** Two bytes whose low four bits are the high and low half of a length. */
    private static int length(byte high, byte low)
    {
        return ((high & 0xF) << 4) | (low & 0xF);
    }

    private byte[] command(byte command, String data)
    {
        switch (command)
        {
            case 'H':
                return block(status());
            case 'o':
                return block(counts(deposit));
            case '2':
            {
                String current = counts(stock);
                String floatCounts = counts(base);
                return block(current.substring(0, 12) + floatCounts.substring(0, 12) + current.substring(12) + floatCounts.substring(12));
            }
            case 'F':
                depositOpen = true;
                depositFixed = false;
                Arrays.fill(deposit, 0);
                return new byte[] { ACK };
            case '_':
                return endDeposit(data);
            case 'm':
                return dispense(change(Integer.parseInt(data)));
            case '5':
                return dispense(fields(data, false));
            case 'p':
                return dispense(fields(data.substring(1), true));
            case 'r':
                clock = data;
                return new byte[] { ACK };
            case 's':
                return new byte[] { ACK };
            case '0':
                jammed = false;
                depositOpen = false;
                return new byte[] { ACK };
            default:
                return new byte[] { CAN };
        }
    }

    /** "><" fixes the deposit (no more cash taken), ">>" takes it into the stock, ">=" returns it. */
    private byte[] endDeposit(String action)
    {
        if (!depositOpen)
        {
            return new byte[] { CAN };
        }
        if (action.equals("><"))
        {
            depositFixed = true;
            return new byte[] { ACK };
        }
        if (action.equals(">>"))
        {
            for (int i = 0; i < stock.length; i++)
            {
                stock[i] += deposit[i];
            }
        }
        depositOpen = false;
        return new byte[] { ACK };
    }

    /** Pays out counts (per DENOMINATIONS), or refuses (CAN) when the stock can't. */
    private byte[] dispense(int[] counts)
    {
        for (int i = 0; i < stock.length; i++)
        {
            if (counts == null || counts[i] > stock[i])
            {
                return new byte[] { CAN };
            }
        }
        for (int i = 0; i < stock.length; i++)
        {
            stock[i] -= counts[i];
        }
        return new byte[] { ACK };
    }

    /** The counts that make up amount, largest denominations first; null when the stock can't. */
    private int[] change(int amount)
    {
        int[] counts = new int[DENOMINATIONS.length];
        for (int i = 0; i < DENOMINATIONS.length; i++)
        {
            counts[i] = Math.min(stock[i], amount / DENOMINATIONS[i]);
            amount -= counts[i] * DENOMINATIONS[i];
        }
        return (amount == 0) ? counts : null;
    }

    /**
     * The count fields (bills 3 digits, coins 4). For a collect, a field with '?' takes all of
     * its denomination and one with '>' what is over the float.
     */
    private int[] fields(String data, boolean collect)
    {
        int[] counts = new int[DENOMINATIONS.length];
        int at = 0;
        for (int i = 0; i < DENOMINATIONS.length; i++)
        {
            String field = data.substring(at, at += (i < 4) ? 3 : 4);
            if (collect && field.contains("?"))
            {
                counts[i] = stock[i];
            }
            else if (collect && field.contains(">"))
            {
                counts[i] = Math.max(0, stock[i] - base[i]);
            }
            else
            {
                counts[i] = Integer.parseInt(field);
            }
        }
        return counts;
    }

    /** Bills 10000 to 1000 in 3 digits, then coins 500 to 1 in 4. */
    private static String counts(int[] counts)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < counts.length; i++)
        {
            text.append(String.format((i < 4) ? "%03d" : "%04d", counts[i]));
        }
        return text.toString();
    }

    /**
     * 22 bytes: [1] '1' error; [2] '1' while a deposit is open; [9] '0' no cash to take;
     * [10..17] state of the units of UNITS ('0' fine, '1' empty, '2' near empty, '3' near full,
     * '4' full); the rest '0'.
     */
    private String status()
    {
        char[] status = new char[22];
        Arrays.fill(status, '0');
        status[1] = jammed ? '1' : '0';
        status[2] = depositOpen ? '1' : '0';
        for (int i = 0; i < UNITS.length; i++)
        {
            int count = stock[index(UNITS[i])];
            status[10 + i] = (count == 0) ? '1' : (count < NEAR_EMPTY) ? '2' : (count >= FULL) ? '4' : (count >= NEAR_FULL) ? '3' : '0';
        }
        return new String(status);
    }

    /** DLE STX length data ETX BCC, the BCC over length, data and ETX. */
    private static byte[] block(String data)
    {
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        byte[] block = new byte[bytes.length + 6];
        block[0] = 16;
        block[1] = 2;
        block[2] = (byte)(0x30 | (bytes.length >> 4));
        block[3] = (byte)(0x30 | (bytes.length & 0xF));
        System.arraycopy(bytes, 0, block, 4, bytes.length);
        block[block.length - 2] = 3;
        for (int i = 2; i < block.length - 1; i++)
        {
            block[block.length - 1] ^= block[i];
        }
        return block;
    }
}
