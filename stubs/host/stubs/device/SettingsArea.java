// System settings requests to the device's secure service app stand-in: bars, DPI, orientation,
// backlight, time zone and time, NTP, Play Protect, permissions, USB permission, touch sound, idle
// mode, Wi-Fi MAC, editor menu, log space, lock password, clearing app data, default launcher.
// A set stores the value (a get then answers it); what the SDK reads itself from a system
// property is stored in that property.
package stubs.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowSystemProperties;

class SettingsArea implements SecureArea {

    /** A setting: its set request and reply, get request and reply, the request's extra. */
    private static final class Setting {
        final String set, setReply, get, getReply, extra, key, byDefault;
        final Predicate<String> valid;

        Setting(String set, String setReply, String get, String getReply, String extra, String key,
                String byDefault, Predicate<String> valid) {
            this.set = SecureDevice.action(set);
            this.setReply = setReply == null ? null : SecureDevice.action(setReply);
            this.get = get == null ? null : SecureDevice.action(get);
            this.getReply = getReply == null ? null : SecureDevice.action(getReply);
            this.extra = extra;
            this.key = key;
            this.byDefault = byDefault;
            this.valid = valid;
        }
    }

    private static final Predicate<String> ANY = value -> true;
    private static final Predicate<String> BOOL = value -> value.equals("true") || value.equals("false");
    private static final Predicate<String> NUMBER = value -> value.matches("\\d+");
    private static final String PROPERTY = "persist.";

    static final String BACKLIGHT = "secure_backlight_timeout";
    static final String LOCK_PASSWORD = "secure_lock_password";
    static final String AUTO_TIME = "secure_auto_time";
    static final String TIME_24 = "secure_time_24";

    private static final Setting[] SETTINGS = {
            new Setting("SET_NAVIGATION_BAR", "RESPONSE_SET_NAVIGATION_BAR", "GET_NAVIGATION_BAR", "RESPONSE_GET_NAVIGATION_BAR", "IO_VISIBILITY", "secure_navigation_bar", "true", BOOL),
            new Setting("SET_HOME_BAR", "RESPONSE_SET_HOME_BAR", "GET_HOME_BAR", "RESPONSE_GET_HOME_BAR", "IO_VISIBILITY", "secure_home_bar_hidden", "false", BOOL),
            new Setting("SET_STATUS_BAR", "RESPONSE_SET_STATUS_BAR", "GET_STATUS_BAR", "RESPONSE_GET_STATUS_BAR", "STATUS_BAR", "secure_status_bar", "true", BOOL),
            new Setting("DISABLE_STATUSBAR", "RESPONSE_DISABLE_STATUSBAR", "GET_STATUSBAR", "RESPONSE_GET_STATUSBAR", "disable_statusbar", "secure_statusbar_disabled", "false", BOOL),
            new Setting("DISABLE_STATUSBAR_INVISIBLE", "RESPONSE_DISABLE_STATUSBAR_INVISIBLE", null, null, "disable_statusbar_invisible", "secure_statusbar_invisible", "false", BOOL),
            new Setting("SET_DPI", "RESPONSE_SET_DPI", "GET_DPI", "RESPONSE_GET_DPI", "DPI", "secure_dpi", "160", NUMBER),
            new Setting("SET_TIMEZONE", "RESPONSE_SET_TIMEZONE", "GET_TIMEZONE", "RESPONSE_GET_TIMEZONE", "TIMEZONE", PROPERTY + "sys.timezone", null,
                    zone -> !TimeZone.getTimeZone(zone).getID().equals("GMT") || zone.equals("GMT")),
            new Setting("SET_NTP_POLL_INTERVAL", "RESPONSE_SET_NTP_POLL_INTERVAL", "GET_NTP_POLL_INTERVAL", "RESPONSE_GET_NTP_POLL_INTERVAL", "POLLINTERVAL", "secure_ntp_poll_interval", "86400000", NUMBER),
            new Setting("GRANT_ALL_PERMISSION", "RESPONSE_SET_GRANT_ALL_PERMISSION", "GET_GRANT_ALL_PERMISSION", "RESPONSE_GET_GRANT_ALL_PERMISSION", "GRANT_ALL_PERMISSION", "secure_grant_all_permission", "false", BOOL),
            new Setting("ACTION_AUTO_USB_PERMISSION", "RESPONSE_ACTION_AUTO_USB_PERMISSION", null, null, "AUTO_USB_PERMISSION", PROPERTY + "sys.elo.disableusbdialog", "false", BOOL),
            new Setting("SET_TOUCH_SOUND", "RESPONSE_SET_TOUCH_SOUND", null, null, "TOUCH_SOUND", "secure_touch_sound", "true", BOOL),
            new Setting("SET_IDLE_MODE", "RESPONSE_SET_IDLE_MODE", null, null, "KEY_IDLE_MODE", "secure_idle_mode", "false", BOOL),
            new Setting("SET_RANDOMIZED_WIFI_MAC", "RESPONSE_SET_RANDOMIZED_WIFI_MAC", null, null, "MAC", "secure_randomized_wifi_mac", "0", value -> value.equals("0") || value.equals("1")),
            new Setting("SET_EDITOR_SHOW_OPTION", "RES_SET_EDITOR_SHOW_OPTION", null, null, "ENABLE", "secure_editor_share_menu", "true", BOOL),
            new Setting("SET_RESERVE_LOG_SPACE", "RESPONSE_SET_RESERVE_LOG_SPACE", null, null, "reservedLogSpace", PROPERTY + "sys.reserved_log_space", null, NUMBER),
            new Setting("SILENT_SET_DEFAULT_LAUNCHER", "RESPONSE_SILENT_SET_DEFAULT_LAUNCHER", null, null, "PACKAGE_NAME", "secure_default_launcher", null, ANY),
            // answered by the SDK from the property alone
            new Setting("CHANGE_ORIENTATION", null, null, null, "ORIENTATION", PROPERTY + "sys.orientation", null, ANY),
    };

    static final String SET_BACKLIGHT = SecureDevice.action("SET_DEVICE_BACKLIGHTTIMEOUT");
    static final String GET_BACKLIGHT = SecureDevice.action("GET_DEVICE_BACKLIGHTTIMEOUT");
    static final String SET_PLAYPROTECT = SecureDevice.action("SET_PLAYPROTECT");
    static final String GET_PLAYPROTECT = SecureDevice.action("GET_PLAYPROTECT");
    static final String LOCK = SecureDevice.action("SET_SCREEN_LOCK_PASSWORD");
    static final String CLEAR_DATA = SecureDevice.action("CLEAR_APP_CACHE_USERDATA");
    static final String DATE_TIME = SecureDevice.action("SET_DATE_TIME");
    static final String TIME_FORMAT = SecureDevice.action("SET_TIME_FORMAT");
    static final String GET_WIFI_MAC = SecureDevice.action("GET_WIFI_MAC");
    private static final String PLAYPROTECT = "secure_play_protect";

    private final Map<String, Setting> byAction = new HashMap<>();

    SettingsArea() {
        for (Setting setting : SETTINGS) {
            byAction.put(setting.set, setting);
            if (setting.get != null) byAction.put(setting.get, setting);
        }
    }

    @Override
    public String[] actions() {
        List<String> actions = new ArrayList<>(byAction.keySet());
        actions.addAll(List.of(SET_BACKLIGHT, GET_BACKLIGHT, SET_PLAYPROTECT, GET_PLAYPROTECT, LOCK, CLEAR_DATA,
                DATE_TIME, TIME_FORMAT, GET_WIFI_MAC));
        return actions.toArray(new String[0]);
    }

    @Override
    public void handle(SecureRequest request) {
        Context context = request.context;
        Intent in = request.intent;
        String action = in.getAction();
        Setting setting = byAction.get(action);
        if (setting != null && action.equals(setting.get)) {
            request.reply(new Intent(setting.getReply).putExtra("RESPONSE_VALUE", value(context, setting)));
        } else if (setting != null) {
            String value = String.valueOf(in.getExtras().get(setting.extra));
            int code = !setting.valid.test(value) ? -2 : store(context, setting.key, value) ? 1 : 0;
            if (setting.setReply != null) request.reply(new Intent(setting.setReply).putExtra("RESPONSE_CODE", code));
        } else if (SET_BACKLIGHT.equals(action) || GET_BACKLIGHT.equals(action)) {
            backlight(request, SET_BACKLIGHT.equals(action));
        } else if (SET_PLAYPROTECT.equals(action) || GET_PLAYPROTECT.equals(action)) {
            // answered as 1 (on), 0 (off) or -1 (error)
            boolean set = SET_PLAYPROTECT.equals(action);
            String value = set ? String.valueOf(in.getStringExtra("PLAYPROTECT")) : null;
            if (set && BOOL.test(value)) Stored.put(context, PLAYPROTECT, value.equals("true") ? "1" : "0");
            int answer = set && !BOOL.test(value) ? -1 : Integer.parseInt(Stored.get(context, PLAYPROTECT, "1"));
            request.reply(new Intent(SecureDevice.action(set ? "RESPONSE_SET_PLAYPROTECT" : "RESPONSE_GET_PLAYPROTECT"))
                    .putExtra("RESPONSE_VALUE", answer));
        } else if (LOCK.equals(action)) {
            boolean ok = Stored.get(context, LOCK_PASSWORD, "").equals(in.getStringExtra("old_password"));
            if (ok) Stored.put(context, LOCK_PASSWORD, String.valueOf(in.getStringExtra("new_password")));
            request.reply(new Intent(SecureDevice.action("RES_SCREEN_LOCK_PASSWORD")).putExtra("RESPONSE_CODE", ok ? 1 : 0));
        } else if (CLEAR_DATA.equals(action)) {
            // Nothing is cleared here: the reply only reports whether every listed package is
            // installed, with -2 when a package is missing or no list was sent, whereas a device
            // clears the listed apps' cache and data.
            List<String> names = in.getStringArrayListExtra(in.hasExtra("ALL_APPS") ? "PACKAGE_EXCEPTIONS" : "PACKAGE_NAMES");
            boolean known = names != null;
            for (String name : known ? names : List.<String>of()) known &= installed(context, name);
            request.reply(new Intent(SecureDevice.action("RESPONSE_CLEAR_APP_CACHE_USERDATA")).putExtra("RESPONSE_CODE", known ? 1 : -2));
        } else if (DATE_TIME.equals(action)) {
            // -1: network time on; 1: off; any other value is a time set by hand (network time off)
            Stored.put(context, AUTO_TIME, in.getLongExtra("DATETIME", 1) == -1 ? "1" : "0");
        } else if (TIME_FORMAT.equals(action)) {
            Stored.put(context, TIME_24, in.getBooleanExtra("SET_TIME_FORMAT", false) ? "24" : "12");
        } else {
            WifiManager wifi = context.getSystemService(WifiManager.class);
            request.reply(new Intent(SecureDevice.action("RESPONSE_GET_WIFI_MAC"))
                    .putExtra("RESPONSE_VALUE", wifi.getConnectionInfo().getMacAddress()));
        }
    }

    /** Q builds ask the service and get the timeout as the reply's value; others ask in an ordered broadcast. */
    private void backlight(SecureRequest request, boolean set) {
        Context context = request.context;
        // The timeout is kept only in this stub's own secure setting; the screen-off timeout that
        // Android reads from Settings.System stays as it is, so the screen's real timeout does not
        // follow it.
        if (set) Stored.put(context, BACKLIGHT, "" + request.intent.getIntExtra("backlighttimeout", 60000));
        int timeout = Integer.parseInt(Stored.get(context, BACKLIGHT, "60000"));
        if (request.intent.getComponent() != null) {
            request.reply(new Intent(SecureDevice.action(set ? "RESPONSE_SET_DEVICE_BACKLIGHTTIMEOUT" : "RESPONSE_GET_DEVICE_BACKLIGHTTIMEOUT"))
                    .putExtra("RESPONSE_VALUE", timeout));
        } else if (!set) {
            Bundle result = new Bundle();
            result.putInt("backlighttimeout", timeout);
            request.setResultExtras(result);
        }
    }

    private static String value(Context context, Setting setting) {
        if (setting.key.startsWith(PROPERTY)) {
            String value = SystemProperties.get(setting.key, "");
            return value.isEmpty() && setting.key.endsWith("timezone") ? TimeZone.getDefault().getID() : value;
        }
        return Stored.get(context, setting.key, setting.byDefault);
    }

    private static boolean store(Context context, String key, String value) {
        if (!key.startsWith(PROPERTY)) return Stored.put(context, key, value);
        if (value.equals(SystemProperties.get(key, ""))) return false;
        // A persist. property is changed only in Robolectric's override table, which readers in
        // this process see; on an Android device a persist. property is written through the system
        // property service and kept across reboots.
        ShadowSystemProperties.override(key, value);
        return true;
    }

    private static boolean installed(Context context, String name) {
        try {
            context.getPackageManager().getPackageInfo(name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
