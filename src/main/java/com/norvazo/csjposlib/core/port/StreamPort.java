/*
 * Carries printer data over a socket's input and output streams, for TCP or Bluetooth links. Reads
 * return 0 at once when nothing is waiting: a TCP socket gets a 10 ms read timeout, and other
 * streams are polled with available(). Any stream error or end of stream closes the port and is
 * reported as the closed result code, so callers see a single failure kind for a lost link.
 */
package com.norvazo.csjposlib.core.port;

import com.norvazo.csjposlib.common.TraceLog;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A port over a pair of streams: a TCP socket or a Bluetooth socket.
 */
public class StreamPort extends Port
{
    private final InputStream in;
    private final OutputStream out;
    private final Closeable closeable;

    public StreamPort(Socket socket) throws IOException
    {
        this(socket.getInputStream(), socket.getOutputStream(), socket);
        // Set after this(...) because that call must come first; it bounds each read to 10 ms so
        // the timeout catch below can report 0 bytes.
        socket.setSoTimeout(10);
        address = socket.getInetAddress().getHostAddress();
    }

    public StreamPort(InputStream in, OutputStream out, Closeable closeable)
    {
        this.in = in;
        this.out = out;
        this.closeable = closeable;
    }

    @Override
    public int read(byte[] buffer, int size) throws PortException
    {
        checkAlive();
        int count;
        try
        {
            // A stream without a socket timeout would block in read, so it is only read when bytes
            // are already available.
            if (!(closeable instanceof Socket) && in.available() <= 0)
            {
                return 0;
            }
            count = in.read(buffer, 0, size);
        }
        catch (SocketTimeoutException e)
        {
            return 0;
        }
        catch (IOException e)
        {
            close((byte)0);
            throw new PortException(PortConstants.CLOSED, e.toString());
        }
        // A negative count means the peer ended the stream, so the link is treated as lost.
        if (count < 0)
        {
            close((byte)0);
            throw new PortException(PortConstants.CLOSED, "connection closed");
        }
        return count;
    }

    @Override
    public void write(byte[] data) throws PortException
    {
        checkAlive();
        try
        {
            TraceLog.dump(">", data, data.length);
            out.write(data);
            out.flush();
        }
        catch (IOException e)
        {
            close((byte)0);
            throw new PortException(PortConstants.CLOSED, e.toString());
        }
    }

    @Override
    protected void release()
    {
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
        }
    }
}
