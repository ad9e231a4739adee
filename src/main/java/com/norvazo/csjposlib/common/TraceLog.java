package com.norvazo.csjposlib.common;

import android.util.Log;

/**
 * The library's trace of port traffic in logcat. Creating one names the tag the library logs
 * under.
 */
public class TraceLog
{
    private static volatile String tag = "CSJPOSLib";

    public TraceLog(String tag)
    {
        TraceLog.tag = tag;
    }

    /** Logs bytes sent (">") or received ("<") in hex, at debug level. */
    public static void dump(String direction, byte[] data, int length)
    {
        if (!Log.isLoggable(tag, Log.DEBUG))
        {
            return;
        }
        StringBuilder text = new StringBuilder(direction);
        for (int i = 0; i < length; i++)
        {
            text.append(String.format(" %02X", data[i] & 0xFF));
        }
        Log.d(tag, text.toString());
    }
}
