// One area of requests of the device's secure service app stand-in (see SecureDevice).
package stubs.device;

interface SecureArea {

    /** The request actions this area answers. */
    String[] actions();

    /** Whether the device refuses this area's requests without a token it accepts. */
    default boolean needsToken() {
        return true;
    }

    void handle(SecureRequest request);
}
