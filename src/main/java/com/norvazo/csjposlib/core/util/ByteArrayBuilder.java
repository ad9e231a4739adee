/*
 * Gathers byte slices in append order. getBytes returns a fresh array of everything so far and
 * leaves the builder open for more appends.
 */
package com.norvazo.csjposlib.core.util;

import java.io.ByteArrayOutputStream;

/**
 * Collects bytes into one array.
 */
public class ByteArrayBuilder
{
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void append(byte[] data, int offset, int length)
    {
        bytes.write(data, offset, length);
    }

    public void appendAll(byte[] data)
    {
        bytes.write(data, 0, data.length);
    }

    public byte[] getBytes()
    {
        return bytes.toByteArray();
    }
}
