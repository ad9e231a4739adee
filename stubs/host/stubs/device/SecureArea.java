// One area of requests of the device's secure service app stand-in (see SecureDevice).
package stubs.device;

interface SecureArea {

    /** The request actions this area answers. */
    String[] actions();

    void handle(SecureRequest request);
}
