// What the device's secure service app stand-in keeps between requests: its settings live in the
// device's settings store (Settings.Secure), so each test's device starts from a clean store.
package stubs.device;

import android.content.Context;
import android.provider.Settings;

final class Stored {

    private Stored() {
    }

    static String get(Context context, String key, String byDefault) {
        String value = Settings.Secure.getString(context.getContentResolver(), key);
        return value == null ? byDefault : value;
    }

    /** Stores the value; false when it was stored already. */
    static boolean put(Context context, String key, String value) {
        if (value.equals(get(context, key, null))) return false;
        Settings.Secure.putString(context.getContentResolver(), key, value);
        return true;
    }
}
