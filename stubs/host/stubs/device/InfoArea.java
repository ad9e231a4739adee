// Device information requests to the device's secure service app stand-in: the serial number.
package stubs.device;

import com.cybetra.homesdk.infoManager.Info;

class InfoArea implements SecureArea {

    @Override
    public String[] actions() {
        return new String[]{Info.ACTION_GET_SERIAL_NO};
    }

    @Override
    public void handle(SecureRequest request) {
        request.setResult(request.device.serialNo());
    }
}
