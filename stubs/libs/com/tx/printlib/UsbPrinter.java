/*
 * Stand-in for the vendor's USB printer library (com.tx.printlib), which no registry serves: the
 * members the app calls (Gigadevice, ThermalPrinter, PrinterObj), sending ESC/POS commands to a
 * USB printer through UsbManager and reading its real-time status back.
 */
package com.tx.printlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import stubs.usb.UsbPort;

public class UsbPrinter {
    /** The codes this library reports for a ready printer (status, status2). */
    private static final int READY = 88;
    private static final long READY2 = 24L;

    private final UsbManager usbManager;
    private final UsbPort port = new UsbPort();

    public UsbPrinter(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** A device is a printer when one of its interfaces has the USB printer class. */
    public static boolean checkPrinter(UsbDevice device) {
        return UsbPort.printerInterface(device) != null;
    }

    public boolean open(UsbDevice device) {
        return port.open(usbManager, device);
    }

    public void close() {
        port.close();
    }

    /** ESC @: clears the buffer and the print modes. */
    public void init() {
        port.write(0x1B, 0x40);
    }

    /** ESC ! 0: the standard font, no emphasis, no enlargement. */
    public void resetFont() {
        port.write(0x1B, 0x21, 0);
    }

    /**
     * The library's numbered functions: 1 character size 0-7 (width and height), 2 underline,
     * 3 bold, 6 alignment (0 left, 1 center, 2 right), 10 feed n lines, 12 cut (0 full,
     * 1 partial), 7 character font, 13 left margin in dots, 27 QR module size, 28 QR error
     * level ('1'-'4'). 11 (print mode) keeps the default this printer starts with.
     */
    public void doFunction(int function, int param1, int param2) {
        switch (function) {
            case 1: port.write(0x1D, 0x21, (param1 << 4) | param1); break;
            case 2: port.write(0x1B, 0x2D, param1); break;
            case 3: port.write(0x1B, 0x45, param1); break;
            case 6: port.write(0x1B, 0x61, param1); break;
            case 7: port.write(0x1B, 0x4D, param1); break;
            case 10: port.write(0x1B, 0x64, param1); break;
            case 12: port.write(0x1D, 0x56, param1); break;
            case 13: port.write(0x1D, 0x4C, param1 & 0xFF, (param1 >> 8) & 0xFF); break;
            case 27: port.write(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, param1); break;
            case 28: port.write(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, param1 - 0x31 + 0x30); break;
            default: break;
        }
    }

    public void outputStringLn(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] data = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        bytes.write(data, 0, data.length);
        bytes.write(0x0A);
        port.send(bytes.toByteArray());
    }

    /** Stores the QR symbol (GS ( k fn 80) and prints it (fn 81). */
    public void printQRcode(String content) {
        byte[] data = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
        int len = data.length + 3;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] {0x1D, 0x28, 0x6B, (byte) len, (byte) (len >> 8), 0x31, 0x50, 0x30}, 0, 8);
        bytes.write(data, 0, data.length);
        bytes.write(new byte[] {0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30}, 0, 8);
        port.send(bytes.toByteArray());
    }

    /** Prints the image file as a raster bit image (GS v 0), dark pixels black. */
    public void printImage(String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) return;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] {0x1D, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8),
                (byte) height, (byte) (height >> 8)}, 0, 8);
        for (int y = 0; y < height; y++) {
            for (int xb = 0; xb < rowBytes; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    if (x < width && isDark(bitmap.getPixel(x, y))) b |= 0x80 >> bit;
                }
                bytes.write(b);
            }
        }
        port.send(bytes.toByteArray());
    }

    private static boolean isDark(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return ((argb >>> 24) > 0x7F) && (r * 299 + g * 587 + b * 114) / 1000 < 128;
    }

    /**
     * 88 while the printer is open, online, closed and without error (DLE EOT 1 and 2); the
     * offline cause byte when it reports one; 0 when it is not open or does not answer.
     */
    public int getStatus() {
        int printer = port.query(1);
        if (printer < 0) return 0;
        if ((printer & 0x08) == 0) return READY;
        int cause = port.query(2);
        return cause < 0 ? 0 : cause;
    }

    /** 24 while paper is present (DLE EOT 4); the sensor byte at paper end; 0 when unknown. */
    public long getStatus2() {
        int paper = port.query(4);
        if (paper < 0) return 0;
        return (paper & 0x60) == 0 ? READY2 : paper;
    }
}
