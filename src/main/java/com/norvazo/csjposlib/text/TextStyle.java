package com.norvazo.csjposlib.text;

import android.graphics.Bitmap;
import android.graphics.Typeface;

/**
 * Settings of text drawn with a local font, and the image it was drawn into.
 */
public class TextStyle
{
    public int alignment;
    public int fontSize;
    public Typeface typeface;
    public int fontStyle;
    public int horizontalSize = 100;
    public int verticalSize = 100;
    public int lineSpacing;
    /** Dots per inch of the print head (8 dots/mm). */
    public float dpi = 203.2F;
    public Bitmap bitmap;
}
