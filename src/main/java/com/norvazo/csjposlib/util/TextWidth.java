package com.norvazo.csjposlib.util;

import java.nio.charset.StandardCharsets;

/**
 * Width of printed characters in columns of the printer's font.
 */
public final class TextWidth
{
    private TextWidth()
    {
    }

    /** Columns one UTF-8 encoded character takes: 2 for East Asian wide characters, else 1. */
    public static int utf8Width(byte[] bytes)
    {
        if (bytes.length <= 2)
        {
            return 1;
        }
        int cp = new String(bytes, StandardCharsets.UTF_8).codePointAt(0);
        boolean wide = (cp >= 0x1100 && cp <= 0x115F) || (cp >= 0x2E80 && cp <= 0xA4CF)
                || (cp >= 0xAC00 && cp <= 0xD7A3) || (cp >= 0xF900 && cp <= 0xFAFF)
                || (cp >= 0xFE30 && cp <= 0xFE4F) || (cp >= 0xFF00 && cp <= 0xFF60)
                || (cp >= 0xFFE0 && cp <= 0xFFE6) || cp >= 0x1F300;
        return wide ? 2 : 1;
    }
}
