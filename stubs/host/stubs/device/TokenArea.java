// Token requests to the device's secure service app stand-in: the offline token check.
package stubs.device;

import android.content.Intent;

class TokenArea implements SecureArea {

    static final String VERIFY_OFFLINE_TOKEN = SecureDevice.action("VERIFY_OFFLINE_TOKEN");
    static final String VERIFY_OFFLINE_TOKEN_RESPONSE = SecureDevice.action("VERIFY_OFFLINE_TOKEN_RESPONSE");

    @Override
    public String[] actions() {
        return new String[]{VERIFY_OFFLINE_TOKEN};
    }

    /** The token is what this area checks. */
    @Override
    public boolean needsToken() {
        return false;
    }

    @Override
    public void handle(SecureRequest request) {
        Intent answer = new Intent(VERIFY_OFFLINE_TOKEN_RESPONSE);
        answer.putExtra("VALID_TOKEN", request.device.isOfflineToken(request.token()));
        request.reply(answer);
    }
}
