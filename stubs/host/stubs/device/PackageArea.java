// Package requests to the device's secure service app stand-in: silent install (the archive is
// parsed and installed into the host's package manager; no downgrade) and uninstall (not of a
// system app), enable/disable, stopping a package, the whitelist rule, whitelisted app permissions
// and the autostart pin list.
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class PackageArea implements SecureArea {

    static final String INSTALL = SecureDevice.action("INSTALL_PACKAGE_SILENT");
    static final String UNINSTALL = SecureDevice.action("UNINSTALL_PACKAGE_SILENT");
    static final String ADDED_STATUS = SecureDevice.action("PACKAGE_ADDED_STATUS");
    static final String REMOVED_STATUS = SecureDevice.action("PACKAGE_REMOVED_STATUS");
    static final String STATUS_CHANGE = SecureDevice.action("PACKAGE_STATUS_CHANGE");
    static final String KILL = SecureDevice.action("KILL_PACKAGE_PROCESS");
    /** The device framework's own announcements. */
    static final String ENABLED = "com.elotouch.ic.athens.action.PACKAGE_ENABLED";
    static final String DISABLED = "com.elotouch.ic.athens.action.PACKAGE_DISABLED";
    static final String RULE_SUCCEED = "com.elotouch.ic.athens.action.WHITELIST_RULE_SUCCEED";
    static final String SET_RULE = SecureDevice.action("SET_WHITELIST_RULE");
    static final String SET_PERMISSION = SecureDevice.action("SET_WHITELIST_PKG_APP_PERMISSION");
    static final String CLEAR_PERMISSION = SecureDevice.action("CLEAR_WHITELIST_PKG_APP_PERMISSION");
    static final String PERMISSION_RESPONSE = SecureDevice.action("RESPONSE_SET_WHITELIST_PKG_APP_PERMISSION");
    static final String PIN = SecureDevice.action("APP_AUTO_START_PIN");
    static final String UNPIN = SecureDevice.action("APP_REMOVE_AUTO_START_PIN");
    static final String PIN_RESPONSE = SecureDevice.action("RESPONSE_APP_AUTO_START_PIN");

    static final String KEY_RULE = "secure_whitelist_rule";
    static final String KEY_PERMITTED = "secure_whitelist_app_permission";
    static final String KEY_PINNED = "secure_autostart_pinned";
    private static final String KEY_PIN_PASSWORD = "secure_autostart_pin_password";

    @Override
    public String[] actions() {
        return new String[]{INSTALL, UNINSTALL, STATUS_CHANGE, KILL, SET_RULE, SET_PERMISSION, CLEAR_PERMISSION, PIN, UNPIN};
    }

    @Override
    public void handle(SecureRequest request) {
        Context context = request.context;
        Intent in = request.intent;
        String action = in.getAction();
        String name = in.getStringExtra("PACKAGE_NAME");
        if (INSTALL.equals(action)) {
            install(request, in.getStringExtra("PACKAGE_URI"), in.getBooleanExtra("FORCE_INSTALL", false));
        } else if (UNINSTALL.equals(action)) {
            boolean removable = installed(context, name) && !system(context, name);
            if (removable) shadowOf(context.getPackageManager()).deletePackage(name);
            request.reply(status(REMOVED_STATUS, name, removable));
        } else if (STATUS_CHANGE.equals(action)) {
            boolean enable = in.getBooleanExtra("PACKAGE_CHANGE", true);
            if (!installed(context, name)) return;
            context.getPackageManager().setApplicationEnabledSetting(name, enable
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
            request.reply(new Intent(enable ? ENABLED : DISABLED).putExtra("PACKAGE_NAME", name));
        } else if (KILL.equals(action)) {
            context.getSystemService(ActivityManager.class).killBackgroundProcesses(name);
        } else if (SET_RULE.equals(action)) {
            setRule(request, in.getStringExtra("whiteListRules"));
        } else if (SET_PERMISSION.equals(action) || CLEAR_PERMISSION.equals(action)) {
            permission(request, SET_PERMISSION.equals(action), in.getStringExtra("WHITELIST_PKG_NAME"),
                    in.getBooleanExtra("CLEAR_ALL_PACKAGE", false));
        } else {
            pin(request, PIN.equals(action));
        }
    }

    private void install(SecureRequest request, String path, boolean force) {
        PackageManager pm = request.context.getPackageManager();
        PackageInfo info = path == null ? null : pm.getPackageArchiveInfo(path, 0);
        boolean ok = info != null && (force || !installed(request.context, info.packageName)) && !older(request.context, info);
        if (ok) shadowOf(pm).installPackage(info);
        request.reply(status(ADDED_STATUS, info == null ? "" : info.packageName, ok));
    }

    private static Intent status(String action, String name, boolean ok) {
        return new Intent(action).putExtra("PACKAGE_NAME", name).putExtra("RET_CODE", ok ? "1" : "0");
    }

    private static boolean installed(Context context, String name) {
        try {
            context.getPackageManager().getPackageInfo(name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
    }

    /** As on a device, an archive older than the installed package is refused (no downgrade). */
    private static boolean older(Context context, PackageInfo archive) {
        try {
            return archive.getLongVersionCode() < context.getPackageManager().getPackageInfo(archive.packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A system app can't be uninstalled. */
    private static boolean system(Context context, String name) {
        try {
            return (context.getPackageManager().getApplicationInfo(name, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Keeps the rule; the framework announces it under the rule's revision. */
    private void setRule(SecureRequest request, String rules) {
        try {
            String revision = new JSONObject(rules).getString("rev");
            Stored.put(request.context, KEY_RULE, rules);
            request.reply(new Intent(RULE_SUCCEED).putExtra("WHITELIST_REVISION", revision));
        } catch (JSONException | NullPointerException e) {
            // a rule that can't be read is not applied, and not announced
        }
    }

    /** Response codes: 1001/1000 whitelisted now/already, 2001/2000 removed now/not whitelisted, -1003/-2003 invalid. */
    private void permission(SecureRequest request, boolean set, String name, boolean clearAll) {
        List<String> permitted = list(request.context, KEY_PERMITTED);
        int code;
        if (set) {
            code = name == null || name.isEmpty() ? -1003 : permitted.contains(name) ? 1000 : 1001;
            if (code == 1001) permitted.add(name);
        } else if (clearAll) {
            code = permitted.isEmpty() ? 2000 : 2001;
            permitted.clear();
        } else {
            code = name == null || name.isEmpty() ? -2003 : permitted.remove(name) ? 2001 : 2000;
        }
        Stored.put(request.context, KEY_PERMITTED, String.join(",", permitted));
        request.reply(new Intent(PERMISSION_RESPONSE).putExtra("RESPONSE_CODE", code));
    }

    /** The pin list is guarded by a password: set by the first pinning, needed for every later change. */
    private void pin(SecureRequest request, boolean pin) {
        Intent in = request.intent;
        String password = Stored.get(request.context, KEY_PIN_PASSWORD, "");
        String given = in.getStringExtra(pin ? "OLD_PASSWORD" : "PASSWORD");
        String answer;
        if (!password.equals(given == null ? "" : given)) {
            answer = "Failure: wrong password";
        } else if (pin) {
            List<String> pinned = list(request.context, KEY_PINNED);
            for (String name : in.getStringExtra("PACKAGES").split(",")) {
                if (!name.trim().isEmpty() && !pinned.contains(name.trim())) pinned.add(name.trim());
            }
            Stored.put(request.context, KEY_PINNED, String.join(",", pinned));
            String newPassword = in.getStringExtra("NEW_PASSWORD");
            Stored.put(request.context, KEY_PIN_PASSWORD, newPassword == null ? password : newPassword);
            answer = "Success";
        } else {
            Stored.put(request.context, KEY_PINNED, "");
            Stored.put(request.context, KEY_PIN_PASSWORD, "");
            answer = "Success";
        }
        request.reply(new Intent(PIN_RESPONSE).putExtra("RESPONSE_VALUE", answer));
    }

    private static List<String> list(Context context, String key) {
        String value = Stored.get(context, key, "");
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(",")));
    }
}
