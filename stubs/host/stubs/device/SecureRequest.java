// A request to the device's secure service app stand-in (see SecureDevice): an ordered broadcast
// (answered in its result) or a service start (answered with a broadcast).
package stubs.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cybetra.homesdk.consts.Consts;

final class SecureRequest {

    final SecureDevice device;
    final Context context;
    final Intent intent;
    private final BroadcastReceiver receiver;

    SecureRequest(SecureDevice device, Context context, Intent intent, BroadcastReceiver receiver) {
        this.device = device;
        this.context = context;
        this.intent = intent;
        this.receiver = receiver;
    }

    String token() {
        return intent.getStringExtra("TOKEN");
    }

    /** The result of an ordered broadcast. */
    void setResult(String data) {
        receiver.setResultData(data);
    }

    /** The result extras of an ordered broadcast. */
    void setResultExtras(Bundle extras) {
        receiver.setResultExtras(extras);
    }

    /** An answer broadcast, sent as the service app (holding its permission). */
    void reply(Intent answer) {
        context.sendBroadcast(answer);
    }

    /** Refuses a request whose token the device does not accept. */
    void refuse() {
        reply(new Intent(Consts.ACTION_INVALID_TOKEN));
    }
}
