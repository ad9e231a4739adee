/*
 * Builds SNMPv1 GetRequest messages in BER by hand, sends one UDP datagram to an address that may
 * be a broadcast, and collects matching GetResponse messages until a deadline. request nests the
 * encoding from the variable bindings outward, with write adding each tag and length. parse walks
 * a reply with a shared position cursor through enter, skip and value. Replies are matched by a
 * random request id, so other datagrams on the socket are dropped.
 */
package com.norvazo.csjposlib.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * SNMP v1 GET requests to network printers (one printer, or a broadcast for a search). The UDP
 * port is 161 unless the system property com.norvazo.csjposlib.snmpPort names another.
 */
public class SnmpClient
{
    public static final String PORT_PROPERTY = "com.norvazo.csjposlib.snmpPort";
    public static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
    public static final String IF_PHYS_ADDRESS = "1.3.6.1.2.1.2.2.1.6.1";
    /** hrPrinterDetectedErrorState of a printer (with its device index after it). */
    public static final String PRINTER_ERROR_STATE = "1.3.6.1.2.1.25.3.5.1.2";

    /** The answer of one agent: its address and the values asked for (Integer, byte[] or null). */
    public static final class Response
    {
        /**
         * Host address of the sender, which tells apart the agents that answer a broadcast.
         */
        public String address;
        /**
         * One slot per requested OID, in request order; slots the reply did not reach stay null.
         */
        public Object[] values;
    }

    /**
     * Returns the first byte of the detected error state of printer handle at address (0x80 low
     * paper, 0x40 no paper, 0x08 door open, 0x02 offline), -1 when no answer came in timeout ms.
     */
    public int queryStatus(int handle, String address, String community, int timeout)
    {
        // Only the first answer is taken, and a single OID is asked for, so values has one slot.
        List<Response> responses = get(address, community, timeout, false, PRINTER_ERROR_STATE + "." + handle);
        if (responses.isEmpty() || !(responses.get(0).values[0] instanceof byte[]))
        {
            return -1;
        }
        byte[] state = (byte[])responses.get(0).values[0];
        // The mask gives 0 to 255, and an empty octet string counts as 0, so 0 and -1 mean
        // different things.
        return (state.length > 0) ? (state[0] & 0xFF) : 0;
    }

    /** Sends a GET of oids and collects the answers for timeout ms (all of them, or the first). */
    public List<Response> get(String address, String community, int timeout, boolean all, String... oids)
    {
        List<Response> responses = new ArrayList<Response>();
        // nextInt with this bound yields 0 to 0x7FFFFFFE, so the four-byte INTEGER sent always has
        // its top bit clear and reads back as the same positive int in parse.
        int requestId = new Random().nextInt(0x7FFFFFFF);
        try (DatagramSocket socket = new DatagramSocket())
        {
            // Needed for sending to a broadcast address, as a search does.
            socket.setBroadcast(true);
            byte[] request = request(community, requestId, oids);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address),
                    Integer.getInteger(PORT_PROPERTY, 161)));
            long end = System.currentTimeMillis() + timeout;
            byte[] buffer = new byte[1500];
            while (System.currentTimeMillis() < end)
            {
                // Clamped to at least 1 because a socket timeout of 0 would mean waiting forever.
                socket.setSoTimeout((int)Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try
                {
                    socket.receive(packet);
                }
                catch (SocketTimeoutException e)
                {
                    break;
                }
                Response response = parse(packet.getData(), packet.getLength(), requestId, oids.length);
                if (response != null)
                {
                    response.address = packet.getAddress().getHostAddress();
                    responses.add(response);
                    if (!all)
                    {
                        break;
                    }
                }
            }
        }
        catch (IOException e)
        {
        }
        // An I/O error, such as an unknown host or a failed send, ends the wait and returns
        // whatever was collected, possibly nothing.
        return responses;
    }

    private static byte[] request(String community, int requestId, String[] oids)
    {
        ByteArrayOutputStream bindings = new ByteArrayOutputStream();
        for (String oid : oids)
        {
            ByteArrayOutputStream binding = new ByteArrayOutputStream();
            write(binding, 0x06, oid(oid));
            // Tag 5 with length 0 is the NULL value a GetRequest carries for each OID.
            binding.write(5);
            binding.write(0);
            write(bindings, 0x30, binding.toByteArray());
        }
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        write(pdu, 0x02, integer(requestId));
        write(pdu, 0x02, new byte[] { 0 });
        write(pdu, 0x02, new byte[] { 0 });
        write(pdu, 0x30, bindings.toByteArray());
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // Version 0 means SNMPv1; 0xA0 below is the GetRequest PDU tag.
        write(message, 0x02, new byte[] { 0 });
        write(message, 0x04, community.getBytes());
        write(message, 0xA0, pdu.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, 0x30, message.toByteArray());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, int tag, byte[] content)
    {
        out.write(tag);
        // Short form covers up to 127 bytes; longer content gets 0x82 plus two length bytes, so
        // 300 bytes become 0x82 0x01 0x2C, which covers lengths up to 65535.
        if (content.length < 0x80)
        {
            out.write(content.length);
        }
        else
        {
            out.write(0x82);
            out.write(content.length >> 8);
            out.write(content.length);
        }
        out.write(content, 0, content.length);
    }

    private static byte[] integer(int value)
    {
        return new byte[] { (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value };
    }

    private static byte[] oid(String text)
    {
        String[] arcs = text.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one byte: 1.3 gives 1*40+3 = 43.
        out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
        for (int i = 2; i < arcs.length; i++)
        {
            long arc = Long.parseLong(arcs[i]);
            // Finds the highest non-empty 7-bit group, out of at most five. For example, arc 300
            // stops at shift 7 and is written 0x82 0x2C (2*128 + 44), with the high bit set on
            // every byte but the last.
            int shift = 28;
            while (shift > 0 && (arc >> shift) == 0)
            {
                shift -= 7;
            }
            for (; shift > 0; shift -= 7)
            {
                out.write((int)(0x80 | ((arc >> shift) & 0x7F)));
            }
            out.write((int)(arc & 0x7F));
        }
        return out.toByteArray();
    }

    /** Reads a GetResponse; null when it is not the answer to requestId or is malformed. */
    private static Response parse(byte[] data, int length, int requestId, int count)
    {
        try
        {
            int[] pos = { 0 };
            enter(data, pos, 0x30);
            skip(data, pos);
            skip(data, pos);
            enter(data, pos, 0xA2);
            // Reads the request id, then the error status; a reply with a nonzero status is
            // dropped. A non-INTEGER in either place makes value return null or a byte[], and the
            // unboxing or cast throws, which the catch turns into null.
            if (((Integer)value(data, pos)) != requestId || ((Integer)value(data, pos)) != 0)
            {
                return null;
            }
            skip(data, pos);
            enter(data, pos, 0x30);
            Response response = new Response();
            response.values = new Object[count];
            // Stops early when pos reaches the datagram's length, leaving the remaining slots
            // null.
            for (int i = 0; i < count && pos[0] < length; i++)
            {
                enter(data, pos, 0x30);
                // The binding's OID is not compared, so values are placed by position.
                skip(data, pos);
                response.values[i] = value(data, pos);
            }
            return response;
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    private static int contentLength(byte[] data, int[] pos)
    {
        // Long form example: 0x82 0x01 0x2C reads two more bytes and gives 300.
        int first = data[pos[0]++] & 0xFF;
        if (first < 0x80)
        {
            return first;
        }
        int len = 0;
        for (int i = 0; i < (first & 0x7F); i++)
        {
            len = (len << 8) | (data[pos[0]++] & 0xFF);
        }
        return len;
    }

    private static void enter(byte[] data, int[] pos, int tag)
    {
        if ((data[pos[0]++] & 0xFF) != tag)
        {
            throw new IllegalArgumentException("unexpected tag");
        }
        // Only the header is consumed, so pos is left at the first content byte for the caller to
        // read inside.
        contentLength(data, pos);
    }

    private static void skip(byte[] data, int[] pos)
    {
        pos[0]++;
        int len = contentLength(data, pos);
        pos[0] += len;
    }

    /** An INTEGER as Integer, an OCTET STRING as byte[], anything else (no such object...) as null. */
    private static Object value(byte[] data, int[] pos)
    {
        int tag = data[pos[0]++] & 0xFF;
        int len = contentLength(data, pos);
        int start = pos[0];
        pos[0] += len;
        if (tag == 0x02)
        {
            // Starts from -1 when the first byte is negative, so the result is sign-extended: 0xFF
            // gives -1, while 0x00 0x80 gives 128.
            int v = (len > 0 && data[start] < 0) ? -1 : 0;
            for (int i = 0; i < len; i++)
            {
                v = (v << 8) | (data[start + i] & 0xFF);
            }
            return v;
        }
        if (tag == 0x04)
        {
            byte[] bytes = new byte[len];
            System.arraycopy(data, start, bytes, 0, len);
            return bytes;
        }
        return null;
    }
}
