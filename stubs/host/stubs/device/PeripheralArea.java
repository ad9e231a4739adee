// USB port requests to the device's secure service app stand-in: the port configuration the SDK
// sets is kept and answered to a get; USB monitoring is switched on and off.
package stubs.device;

import android.content.Intent;

class PeripheralArea implements SecureArea {

    static final String SET_PORTS = SecureDevice.action("SET_DEVICE_PORTS");
    static final String GET_PORTS = SecureDevice.action("GET_DEVICE_PORTS");
    static final String START_MONITOR = SecureDevice.action("START_USB_MONITOR");
    static final String STOP_MONITOR = SecureDevice.action("STOP_USB_MONITOR");
    static final String PORTS = "secure_device_ports";
    static final String MONITOR = "secure_usb_monitor";

    @Override
    public String[] actions() {
        return new String[]{SET_PORTS, GET_PORTS, START_MONITOR, STOP_MONITOR};
    }

    @Override
    public void handle(SecureRequest request) {
        Intent in = request.intent;
        String action = in.getAction();
        if (SET_PORTS.equals(action)) {
            Stored.put(request.context, PORTS, String.valueOf(in.getStringExtra("JSON")));
        } else if (GET_PORTS.equals(action)) {
            String ports = Stored.get(request.context, PORTS, "{}");
            // Q builds ask the service; others ask in an ordered broadcast
            if (in.getComponent() != null) {
                request.reply(new Intent(SecureDevice.action("RESPONSE_GET_DEVICE_PORTS")).putExtra("RESPONSE_VALUE", ports));
            } else {
                request.setResult(ports);
            }
        } else {
            Stored.put(request.context, MONITOR, START_MONITOR.equals(action) ? "1" : "0");
        }
    }
}
