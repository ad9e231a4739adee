/*
 * Stand-in for the vendor's Android printer API (it.custom.printer.api.android), which no
 * registry serves: the members the app's Custom4U printer calls, over USB with ESC/POS.
 */
package it.custom.printer.api.android;

public class CustomException extends Exception {
    public CustomException(String message) {
        super(message);
    }
}
