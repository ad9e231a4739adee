/*
 * Stand-in for the vendor's Android printer API (it.custom.printer.api.android), which no
 * registry serves: the members the app's Custom4U printer calls, over USB with ESC/POS.
 */
package it.custom.printer.api.android;

import java.nio.charset.StandardCharsets;

import stubs.usb.UsbPort;

public class CustomPrinter {
    private final UsbPort port;

    CustomPrinter(UsbPort port) {
        this.port = port;
    }

    /** Online when the printer answers DLE EOT 1 without the offline bit. */
    public boolean isPrinterOnline() {
        int status = port.query(1);
        return status >= 0 && (status & 0x08) == 0;
    }

    /** Sets size, justification, emphasis, italic and underline from the font, then prints the text. */
    public void printText(String text, PrinterFont font) {
        port.write(0x1D, 0x21, (font.charWidth << 4) | font.charHeight);
        port.write(0x1B, 0x61, font.justification);
        port.write(0x1B, 0x45, font.emphasized ? 1 : 0);
        port.write(0x1B, 0x34, font.italic ? 1 : 0);
        port.write(0x1B, 0x2D, font.underline ? 1 : 0);
        port.send(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Feeds the ticket out by the given steps (ESC J) and cuts it (GS V 1). */
    public void present(int steps) {
        port.write(0x1B, 0x4A, steps);
        port.write(0x1D, 0x56, 1);
    }

    /** Takes an uncollected ticket back (GS e n). */
    public void eject(int mode) {
        port.write(0x1D, 0x65, mode);
    }

    /** Resets the printer (ESC @) and lets the USB device go. */
    public void resetHardware() {
        port.write(0x1B, 0x40);
        port.close();
    }
}
