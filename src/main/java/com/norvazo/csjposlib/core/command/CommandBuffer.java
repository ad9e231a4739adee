package com.norvazo.csjposlib.core.command;

import com.norvazo.csjposlib.core.util.ByteArrayBuilder;

/**
 * Printer commands put together before they are sent.
 */
public final class CommandBuffer extends ByteArrayBuilder
{
    public void append(byte[] command)
    {
        appendAll(command);
    }
}
