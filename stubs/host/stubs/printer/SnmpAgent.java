/*
 * Stand-in for the SNMP agent of a network printer: answers GET requests (SNMP v1) for its name
 * (sysName), MAC address (ifPhysAddress.1) and detected error state (printer MIB,
 * hrPrinterDetectedErrorState.1) from the state of a StandInPrinter; noSuchObject for the rest.
 */
package stubs.printer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

final class SnmpAgent
{
    private static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
    private static final String MAC = "1.3.6.1.2.1.2.2.1.6.1";
    private static final String ERROR_STATE = "1.3.6.1.2.1.25.3.5.1.2.1";

    private SnmpAgent()
    {
    }

    /** The response to a GET request, or null when data is no GET request. */
    static byte[] answer(byte[] data, int length, StandInPrinter printer)
    {
        try
        {
            int[] at = { 0 };
            open(data, at, 0x30);
            int[] version = next(data, at);
            // The community string is never checked and is echoed in the response; a real SNMP v1
            // agent discards requests with a community it does not accept.
            int[] community = next(data, at);
            // Only a GetRequest (0xA0) is answered; any other PDU type, such as GetNextRequest,
            // makes open throw, so the caller gets null, unlike a full SNMP agent, which answers
            // those requests too.
            open(data, at, 0xA0);
            int[] requestId = next(data, at);
            next(data, at);
            next(data, at);
            open(data, at, 0x30);
            ByteArrayOutputStream bindings = new ByteArrayOutputStream();
            while (at[0] < length)
            {
                open(data, at, 0x30);
                int[] oid = next(data, at);
                next(data, at);
                String name = oidText(data, oid[0], oid[1]);
                byte[] value;
                if (name.equals(SYS_NAME))
                {
                    value = tlv(0x04, printer.name().getBytes());
                }
                else if (name.equals(MAC))
                {
                    value = tlv(0x04, new byte[] { 0x02, 0, 0, 0, (byte)0x91, 0 });
                }
                else if (name.equals(ERROR_STATE))
                {
                    value = tlv(0x04, printer.snmpErrorState());
                }
                else
                {
                    // An unknown OID gets the SNMPv2 noSuchObject exception as its value, while a
                    // v1 agent would set error-status noSuchName instead.
                    value = new byte[] { (byte)0x80, 0 };
                }
                bindings.write(tlv(0x30, cat(tlv(0x06, slice(data, oid)), value)));
            }
            byte[] pdu = cat(tlv(0x02, slice(data, requestId)), tlv(0x02, new byte[] { 0 }), tlv(0x02, new byte[] { 0 }),
                    tlv(0x30, bindings.toByteArray()));
            return tlv(0x30, cat(tlv(0x02, slice(data, version)), tlv(0x04, slice(data, community)), tlv(0xA2, pdu)));
        }
        catch (RuntimeException | java.io.IOException e)
        {
            return null;
        }
    }

    private static int length(byte[] data, int[] at)
    {
        int first = data[at[0]++] & 0xFF;
        if (first < 0x80)
        {
            return first;
        }
        int len = 0;
        for (int i = 0; i < (first & 0x7F); i++)
        {
            len = (len << 8) | (data[at[0]++] & 0xFF);
        }
        return len;
    }

    private static void open(byte[] data, int[] at, int tag)
    {
        if ((data[at[0]++] & 0xFF) != tag)
        {
            throw new IllegalArgumentException();
        }
        length(data, at);
    }

    /** Skips one element; returns the offset and length of its content. */
    private static int[] next(byte[] data, int[] at)
    {
        at[0]++;
        int len = length(data, at);
        int[] content = { at[0], len };
        at[0] += len;
        return content;
    }

    private static byte[] slice(byte[] data, int[] content)
    {
        byte[] out = new byte[content[1]];
        System.arraycopy(data, content[0], out, 0, out.length);
        return out;
    }

    private static String oidText(byte[] data, int start, int len)
    {
        List<Long> arcs = new ArrayList<Long>();
        arcs.add((long)(data[start] & 0xFF) / 40);
        arcs.add((long)(data[start] & 0xFF) % 40);
        long arc = 0;
        for (int i = start + 1; i < start + len; i++)
        {
            arc = (arc << 7) | (data[i] & 0x7F);
            if ((data[i] & 0x80) == 0)
            {
                arcs.add(arc);
                arc = 0;
            }
        }
        StringBuilder text = new StringBuilder();
        for (Long a : arcs)
        {
            text.append(text.length() > 0 ? "." : "").append(a);
        }
        return text.toString();
    }

    private static byte[] tlv(int tag, byte[] content)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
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
        return out.toByteArray();
    }

    private static byte[] cat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
        {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
