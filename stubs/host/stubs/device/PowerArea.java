// Power, button and device owner requests to the device's secure service app stand-in: reboot
// (the host's power manager records it), shutdown (announced as ACTION_SHUTDOWN after the delay),
// factory reset (the host's device policy manager wipes), power/home keys and the volume panel's
// "show more", waking the screen, and making a package's admin receiver the device owner.
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

class PowerArea implements SecureArea {

    static final String REBOOT = SecureDevice.action("SILENT_REBOOT");
    static final String SHUTDOWN = SecureDevice.action("SILENT_SHUTDOWN");
    static final String FACTORY_RESET = SecureDevice.action("FACTORY_RESET_DEVICE");
    static final String SCREEN_ON = SecureDevice.action("SET.SCREEN_TURN_ON");
    static final String SET_OWNER = SecureDevice.action("SET_DEVICE_OWNER");
    static final String OWNER_STATUS = SecureDevice.action("SET_DEVICE_OWNER_STATUS");
    /** Key requests: the setting each one stores, and the value. */
    private static final String[][] KEYS = {
            {"ENABLE_POWER_BUTTON", "secure_power_button", "1"}, {"DISABLE_POWER_BUTTON", "secure_power_button", "0"},
            {"ENABLE_HOME_BUTTON", "secure_home_button", "1"}, {"DISABLE_HOME_BUTTON", "secure_home_button", "0"},
            {"ACTION_VOLUME_PANEL_SHOW_MORE_ENABLE", "secure_vp_show_more", "1"},
            {"ACTION_VOLUME_PANEL_SHOW_MORE_DISABLE", "secure_vp_show_more", "0"}};

    @Override
    public String[] actions() {
        List<String> actions = new ArrayList<>(List.of(REBOOT, SHUTDOWN, FACTORY_RESET, SCREEN_ON, SET_OWNER));
        for (String[] key : KEYS) actions.add(SecureDevice.action(key[0]));
        return actions.toArray(new String[0]);
    }

    @Override
    public void handle(SecureRequest request) {
        Context context = request.context;
        Intent in = request.intent;
        String action = in.getAction();
        if (REBOOT.equals(action)) {
            request.setResult("true");
            context.getSystemService(PowerManager.class).reboot("silent");
        } else if (SHUTDOWN.equals(action)) {
            int delay = in.getIntExtra("delay", 0);
            request.reply(new Intent(SecureDevice.action("RESPONSE_SILENT_SHUTDOWN"))
                    .putExtra("RESPONSE_VALUE", "Shutting down in " + delay + " s"));
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN)), delay * 1000L);
        } else if (FACTORY_RESET.equals(action)) {
            context.getSystemService(DevicePolicyManager.class)
                    .wipeData(in.getBooleanExtra("ERASE_SD_CARD", false) ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0);
        } else if (SCREEN_ON.equals(action)) {
            shadowOf(context.getSystemService(PowerManager.class)).turnScreenOn(true);
        } else if (SET_OWNER.equals(action)) {
            setOwner(request);
        } else {
            for (String[] key : KEYS) {
                if (SecureDevice.action(key[0]).equals(action)) Stored.put(context, key[1], key[2]);
            }
        }
    }

    /** The owner must be a receiver the package declares, and no owner may be set yet. */
    private void setOwner(SecureRequest request) {
        Context context = request.context;
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName owner = new ComponentName(String.valueOf(request.intent.getStringExtra("pkgname")),
                String.valueOf(request.intent.getStringExtra("receivername")));
        String error = null;
        try {
            context.getPackageManager().getReceiverInfo(owner, 0);
        } catch (PackageManager.NameNotFoundException e) {
            error = "No such admin receiver: " + owner.flattenToShortString();
        }
        if (error == null && dpm.getDeviceOwner() != null) {
            error = "Device owner already set";
        }
        if (error == null) shadowOf(dpm).setDeviceOwner(owner);
        Bundle result = new Bundle();
        if (error != null) result.putString("errorMsg", error);
        request.setResultExtras(result);
        request.reply(new Intent(OWNER_STATUS).putExtra("REQUEST_CODE", request.intent.getIntExtra("REQUEST_CODE", -1))
                .putExtra("RET_CODE", error == null));
    }
}
