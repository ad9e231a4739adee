package com.norvazo.csjposlib.core.command;

/**
 * Keeps account of the time buffered commands take on the printer (drawer pulses, buzzer, NV
 * images) and asks the printer when it has printed what it was sent.
 */
public final class Scheduler
{
    private final PrinterCommands commands;
    private int delay;
    private int pending;
    private int processId;

    public Scheduler(PrinterCommands commands)
    {
        this.commands = commands;
    }

    /** Time the printer needs for one NV image or buzzer command, in ms. */
    public void setDelay(int delay)
    {
        this.delay = delay;
    }

    public void reset()
    {
        pending = 0;
    }

    /**
     * Notes a command that takes time: 7 NV image, 8 drawer pulse (value in 100 ms), 9 ESC p
     * (value = on + off time in 2 ms), 11 buzzer.
     */
    public void add(int kind, int value)
    {
        switch (kind)
        {
            case 8:
                pending += value * 200;
                break;
            case 9:
                pending += value * 2;
                break;
            default:
                pending += delay * value;
                break;
        }
    }

    /** Time the printer needs beyond printing for what was noted since the last reset. */
    public int pendingTime()
    {
        return pending;
    }

    /** A request the printer answers once it has processed everything sent before it. */
    public byte[] completionRequest()
    {
        processId = (processId % 9999) + 1;
        return commands.processIdRequest(processId);
    }

    /** Whether reply holds the answer to the last completion request. */
    public boolean isCompleted(byte[] reply)
    {
        byte[] expected = commands.processIdRequest(processId);
        for (int i = 0; i + 7 <= reply.length; i++)
        {
            if (reply[i] == 0x37 && reply[i + 1] == 0x22 && reply[i + 2] == expected[7]
                    && reply[i + 3] == expected[8] && reply[i + 4] == expected[9] && reply[i + 5] == expected[10]
                    && reply[i + 6] == 0)
            {
                return true;
            }
        }
        return false;
    }
}
