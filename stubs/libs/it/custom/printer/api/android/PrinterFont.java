/*
 * Stand-in for the vendor's Android printer API (it.custom.printer.api.android), which no
 * registry serves: the members the app's Custom4U printer calls, over USB with ESC/POS.
 */
package it.custom.printer.api.android;

/** The text attributes printText applies: size multipliers 0-7, justification 0-2. */
public class PrinterFont {
    int charWidth;
    int charHeight;
    int justification;
    boolean emphasized;
    boolean italic;
    boolean underline;

    public int getCharWidth() {
        return charWidth;
    }

    public void setCharWidth(int charWidth) {
        this.charWidth = charWidth;
    }

    public int getCharHeight() {
        return charHeight;
    }

    public void setCharHeight(int charHeight) {
        this.charHeight = charHeight;
    }

    public void setJustification(int justification) {
        this.justification = justification;
    }

    public void setEmphasized(boolean emphasized) {
        this.emphasized = emphasized;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void setUnderline(boolean underline) throws CustomException {
        this.underline = underline;
    }
}
