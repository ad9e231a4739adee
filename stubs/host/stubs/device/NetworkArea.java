// Network configuration requests to the device's secure service app stand-in (its Wi-Fi setup):
// the configuration's fields are kept, and its "ssid" (with "password") is added to the host's
// Wi-Fi networks and enabled.
package stubs.device;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.json.JSONException;
import org.json.JSONObject;

class NetworkArea implements SecureArea {

    static final String CONFIG = SecureDevice.action("CONFIG_ELO_NETWORK_CFG");
    static final String NETWORK_CONFIG = "secure_network_config";

    @Override
    public String[] actions() {
        return new String[]{CONFIG};
    }

    @Override
    public void handle(SecureRequest request) {
        Intent in = request.intent;
        JSONObject config = new JSONObject();
        try {
            for (String name : in.getExtras().keySet()) {
                if (!name.equals("TOKEN") && !name.equals("SDK_PACKAGE_NAME")) config.put(name, in.getStringExtra(name));
            }
        } catch (JSONException e) {
            return;
        }
        Stored.put(request.context, NETWORK_CONFIG, config.toString());
        String ssid = config.optString("ssid");
        if (ssid.isEmpty()) return;
        WifiConfiguration network = new WifiConfiguration();
        network.SSID = "\"" + ssid + "\"";
        String password = config.optString("password");
        if (password.isEmpty()) {
            network.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            network.preSharedKey = "\"" + password + "\"";
        }
        WifiManager wifi = request.context.getSystemService(WifiManager.class);
        wifi.enableNetwork(wifi.addNetwork(network), true);
    }
}
