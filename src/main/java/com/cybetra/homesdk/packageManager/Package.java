/*
 * Sends package-management requests to an external secure service through intents and reports each
 * outcome to the caller's Handler as a result code with a text message. The requests are silent
 * install and uninstall, enable and disable, stop, whitelist rules, per-app whitelist permission
 * and the auto-start pin list. A request that waits for a reply first checks its inputs, then
 * registers a dynamic BroadcastReceiver for the reply action. It stores the caller's handler in
 * the static ListenerHandler and the target package in subjectPackageName, then sends the intent
 * by service start or ordered broadcast. The matching receiver checks the reply, unregisters
 * itself and posts the result. Permission and pin requests go through startService, which uses
 * permissionHandler and permissionListener instead. Because handler and target sit in shared
 * fields, a new request replaces those of any request still waiting.
 */
package com.cybetra.homesdk.packageManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.accountManager.TokenListener;
import com.cybetra.homesdk.common.PrintLog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Package Manager API; requests are handled by the Elo secure service.
 *
 */
public class Package extends AccountManager {


    /**
     * Used only by the Log.d calls in permissionListener; the rest of the class logs through
     * PrintLog.
     */
    private static final String TAG = "Package Manager API";
    /**
     * Reply action for a silent install; packageInstallListener is registered on exactly this text
     * before the install request goes out.
     */
    private static final String ACTION_PACKAGE_ADDED_STATUS = ACTION + "PACKAGE_ADDED_STATUS";
    /**
     * These actions are built on the inherited ACTION prefix. The enabled, disabled and
     * whitelist-succeed actions are spelled out in full. A receiver only fires when the
     * broadcast action equals its filter text exactly.
     */
    private static final String ACTION_PACKAGE_REMOVED_STATUS = ACTION + "PACKAGE_REMOVED_STATUS";
    /**
     * Request actions sent to the service. Install and uninstall go by service start or ordered
     * broadcast depending on platform, status change and kill go by explicit service start.
     */
    private static final String ACTION_INSTALL_PACKAGE_SILENT = ACTION + "INSTALL_PACKAGE_SILENT";
    private static final String ACTION_UNINSTALL_PACKAGE_SILENT = ACTION + "UNINSTALL_PACKAGE_SILENT";
    private static final String ACTION_PACKAGE_STATUS_CHANGE = ACTION + "PACKAGE_STATUS_CHANGE";
    private static final String ACTION_KILL_PACKAGE_PROCESS = ACTION + "KILL_PACKAGE_PROCESS";
    /**
     * packageStatusChangeListener is registered on the enabled action when enabling and on the
     * disabled action when disabling, never on both at once.
     */
    private static final String ACTION_PACKAGE_ENABLED = "com.elotouch.ic.athens.action.PACKAGE_ENABLED";
    private static final String ACTION_PACKAGE_DISABLED = "com.elotouch.ic.athens.action.PACKAGE_DISABLED";
    private static final String ACTION_WHITELIST_RULE_SUCCEED = "com.elotouch.ic.athens.action.WHITELIST_RULE_SUCCEED";

    /**
     * The set request is answered on the RESPONSE action, which startService adds to
     * permissionListener's filter.
     */
    private static final String ACTION_SET_WHITELIST_PKG_APP_PERMISSION = ACTION + "SET_WHITELIST_PKG_APP_PERMISSION";
    private static final String RESPONSE_SET_WHITELIST_PKG_APP_PERMISSION = ACTION + "RESPONSE_SET_WHITELIST_PKG_APP_PERMISSION";
    /**
     * The clear requests get no response action of their own; their replies are taken on the same
     * RESPONSE_SET_WHITELIST_PKG_APP_PERMISSION filter.
     */
    private static final String ACTION_CLEAR_WHITELIST_PKG_APP_PERMISSION = ACTION + "CLEAR_WHITELIST_PKG_APP_PERMISSION";
    private static final String ACTION_SET_WHITELIST_RULE = ACTION + "SET_WHITELIST_RULE";

    /**
     * Pin requests are answered on RESPONSE_APP_AUTO_START_PIN; the remove request is sent through
     * the same startService path and filter.
     */
    private static final String ACTION_APP_AUTO_START_PIN = ACTION + "APP_AUTO_START_PIN";
    private static final String RESPONSE_ACTION_APP_AUTO_START_PIN = ACTION + "RESPONSE_APP_AUTO_START_PIN";
    private static final String ACTION_APP_REMOVE_AUTO_START_PIN = ACTION + "APP_REMOVE_AUTO_START_PIN";

    // response codes
    public static final int INSTALL_LISTENER_REGISTERED = 70;
    public static final int UNINSTALL_LISTENER_REGISTERED = 71;
    public static final int INSTALL_LISTENER_UNREGISTERED = 77;
    public static final int UNINSTALL_LISTENER_UNREGISTERED = 78;
    /**
     * Sent when an input check or a receiver registration fails, before any request reaches the
     * service.
     */
    public static final int LISTENER_REGISTRATION_ERROR = 80;
    /**
     * Carries both install and uninstall outcomes, so a handler tells them apart only by the
     * message text.
     */
    public static final int INSTALLER_RESULT_CODE = 83;
    /**
     * Used both for a failed input check and for the report sent right after the stop request is
     * started.
     */
    public static final int STOP_PROCESS_CODE = 201;
    /**
     * Sent by verifyPackageListener when an enable or disable request fails its checks.
     */
    public static final int PACKAGE_STATUS_CHANGE_LISTENER_CODE = 202;
    /**
     * Final result of enable or disable, sent once a matching reply arrives.
     */
    public static final int PACKAGE_STATUS_CHANGE_CODE = 203;
    /**
     * Result of the local getPackageStatus lookup, for enabled, disabled and not-installed alike.
     */
    public static final int PACKAGE_STATUS_RESULT_CODE = 204;
    /**
     * Default code in permissionListener for every whitelist-permission reply.
     */
    public static final int SET_WHITELIST_APP_PERMISSION_RESULT_CODE = 205;
    public static final int SET_WHITELIST_RULE_RESULT_CODE = 206;
    /**
     * Replaces code 205 in permissionListener when the reply action is the auto-start pin
     * response.
     */
    public static final int APP_AUTO_START_PINNING_CODE = 207;

    /**
     * Target component for explicit service intents. Several methods write the same two strings
     * literally instead of using these constants.
     */
    private static final String ELO_API_PKG = "com.elo.secure";
    private static final String ELO_API_PKG_CLASS = "com.elo.secure.EloAPIService";

    /**
     * Static, so it is shared by every instance and holds only the latest target. pkgNameRetriever
     * sets it from the archive, and the uninstall and status-change paths set it from the caller's
     * name. Receivers compare reply PACKAGE_NAME to it ignoring case.
     */
    private static String subjectPackageName;
    /**
     * Static handler that the install, uninstall, whitelist-rule and status-change receivers
     * report to. Each registration overwrites it.
     */
    private static Handler ListenerHandler;
    /**
     * Handler for permission and pin replies, set on every startService call and read by
     * permissionListener.
     */
    private Handler permissionHandler;

    /**
     * Created at class load; with the constructor private this is the only way callers get an
     * object.
     */
    public static Package instance = new Package();

    private Package() {
    }

    /**
     * When super.clone succeeds, the copy is also written into the shared instance field, so later
     * uses of Package.instance see the copy.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return instance = (Package) super.clone();
    }

    /**
     * This api enables the package whitelist with the provided package list.
     *
     * @param context
     * @param accessToken      pass the token
     * @param whitelistPkg     String of selected packages to whitelist.
     * @param registerListener to get callback.
     */
    public void enableWhitelistPackages(Context context, String accessToken, String whitelistPkg, Handler registerListener) {
        // The worker registers the whitelist receiver before building and sending the rule, so a
        // fast reply is not lost.
        registerWhitelistPackagesListenerWork(context, accessToken, whitelistPkg, registerListener, true);
    }

    /**
     * This api disables the package whitelist.
     *
     * @param context
     * @param accessToken      pass the token
     * @param registerListener to get callback.
     */
    public void disableWhitelistPackages(Context context, String accessToken, Handler registerListener) {
        // The empty list makes setPackageWhitelistRuleWork send "Disable" with an empty
        // rulePackages value instead of parsing JSON.
        registerWhitelistPackagesListenerWork(context, accessToken, "", registerListener, false);
    }


    /**
     * This API can be used to install package silently with listener callback support. This API provides result
     *
     * @param context
     * @param accessToken      pass the token
     * @param packagePath      path of apk in sdcard or full path of apk e.g.,/sdcard/AlphaStaging/WebApp.apk
     * @param registerListener listener callback
     */
    public void silentPackageInstall(Context context, String accessToken, String packagePath, Handler registerListener) {
        registerPackageInstallListenerWork(context, accessToken, packagePath, registerListener);
    }

    /**
     * This API can be used to uninstall package silently with listener callback support. This API provides result
     *
     * @param context
     * @param accessToken      pass the token
     * @param packageName      Package Name of the app that you want uninstall. e.g., com.elotouch.simplecap
     * @param registerListener listener callback
     */
    public void silentPackageUninstall(Context context, String accessToken, String packageName, Handler registerListener) {
        registerPackageUnInstallListenerWork(context, accessToken, packageName, registerListener);
    }


    /**
     * This api will stop the the running app in background.
     *
     * @param context
     * @param accessToken         pass the token
     * @param packageName
     * @param packageStatusResultHandler
     */
    public void stopPackage(Context context, String accessToken, String packageName, Handler packageStatusResultHandler) {
        // killPackage does not wait for the service: it reports STOP_PROCESS_CODE as soon as the
        // stop request is started.
        killPackage(context, accessToken, packageName, packageStatusResultHandler);
    }

    /**
     * This api will disable the desired package.
     *
     * @param context
     * @param accessToken         pass the token
     * @param packageName
     * @param packageStatusResultHandler
     */
    public void disablePackage(Context context, String accessToken, String packageName, Handler packageStatusResultHandler) {
        // false selects the disabled reply action and sends PACKAGE_CHANGE false.
        packageStatusChangeListener(context, accessToken, packageName, false, packageStatusResultHandler);
    }

    /**
     * This api will enable the desired package.
     *
     * @param context
     * @param accessToken         pass the token
     * @param packageName
     * @param packageStatusResultHandler
     */
    public void enablePackage(Context context, String accessToken, String packageName, Handler packageStatusResultHandler) {
        // true selects the enabled reply action and sends PACKAGE_CHANGE true.
        packageStatusChangeListener(context, accessToken, packageName, true, packageStatusResultHandler);
    }

    /**
     * This api will put the apk in autostart pin exception list.
     * respective handler will provide the success/failure message.
     *
     * @param context
     * @param accessToken         pass the token
     * @param newPassword
     * @param oldPassword
     * @param packageName
     * @param packageStatusResultHandler
     */
    public void setAppAutostartPinned(Context context, String accessToken, String newPassword, String oldPassword, String packageName, Handler packageStatusResultHandler) {
        PrintLog.d("setAppAutostartPined");

        Intent intent = getEloIntent(context, accessToken, ACTION_APP_AUTO_START_PIN);
        intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
        // The package name travels in the "PACKAGES" extra; both passwords are passed on as given,
        // with no check here.
        intent.putExtra("PACKAGES", packageName);
        intent.putExtra("NEW_PASSWORD", newPassword);
        intent.putExtra("OLD_PASSWORD", oldPassword);
        // The reply comes back on the pin response action, and permissionListener forwards its
        // RESPONSE_VALUE string with APP_AUTO_START_PINNING_CODE.
        startService(context, intent, packageStatusResultHandler);
    }

    /**
     * This api will remove the apk records from autostart pin exception list.
     * respective handler will provide the success/failure message.
     *
     * @param context
     * @param accessToken         pass the token
     * @param password
     * @param allowAutostart
     * @param packageStatusResultHandler
     */
    public void removeAppAutostartPinned(Context context, String accessToken, String password, boolean allowAutostart, Handler packageStatusResultHandler) {
        PrintLog.d("removeAppAutostartPinned");

        Intent intent = getEloIntent(context, accessToken, ACTION_APP_REMOVE_AUTO_START_PIN);
        intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
        intent.putExtra("PASSWORD", password);
        // allowAutostart travels as the "TEMPUNLOCK" extra.
        intent.putExtra("TEMPUNLOCK", allowAutostart);
        startService(context, intent, packageStatusResultHandler);
    }

    /**
     * This api can provide the package status(enable/disable/not installed).
     *
     * @param context
     * @param accessToken         pass the token
     * @param packageName
     * @param packageStatusResultHandler
     */
    public void getPackageStatus(Context context, String accessToken, String packageName, Handler packageStatusResultHandler) {
        // Only onSuccess is overridden, so the status lookup runs only when verifyToken calls
        // onSuccess.
        verifyToken(context, accessToken, packageStatusResultHandler, new TokenListener() {
            @Override
            public void onSuccess(String tokenResponse) {
                // Calls the private three-argument overload, which reads the local PackageManager
                // and does not contact the service.
                getPackageStatus(context, packageName, packageStatusResultHandler);
            }
        });
    }

    /**
     * Worker for WHiteList Package
     *
     * @param context
     * @param accessToken
     * @param whitelistPkg
     * @param registerListener
     */
    private void registerWhitelistPackagesListenerWork(final Context context, final String accessToken, final String whitelistPkg, final Handler registerListener, final boolean enableWhitelist) {
        // Checks run context first, then receiver; each failure reports
        // LISTENER_REGISTRATION_ERROR to the caller's handler and stops.
        PrintLog.d("registerWhitelistPackagesListener");
        if (context == null) {
            PrintLog.e("registerWhitelistPackagesListener - context is null");
            sendMessage(registerListener, LISTENER_REGISTRATION_ERROR, "context was null.");
            return;
        }
        if (packageWhitelistListener == null) {
            PrintLog.e("registerWhitelistPackagesListener - broadcastReceiver is null");
            sendMessage(registerListener, LISTENER_REGISTRATION_ERROR, "receiver was null.");
            return;
        }
        try {
            IntentFilter filter = getIntentFilter(ACTION_WHITELIST_RULE_SUCCEED);
            // Registered before the rule is sent so a reply arriving quickly is caught.
            context.registerReceiver(packageWhitelistListener, filter);
            // Stored after registration; if setPackageWhitelistRuleWork rejects the list it
            // reports the error to this stored handler.
            ListenerHandler = registerListener;
            PrintLog.d("Package Whitelist listener is registered.");
            // Any exception from registering or sending lands in the catch below and is reported
            // with LISTENER_REGISTRATION_ERROR.
            setPackageWhitelistRuleWork(context, accessToken, whitelistPkg, enableWhitelist);
        } catch (Exception e) {
            PrintLog.e("registerPackageInstallListener - Exception:\n" + e.getMessage());
            sendMessage(registerListener, LISTENER_REGISTRATION_ERROR, "registerPackageInstallListener - Exception:\n" + e.getMessage());
        }
    }


    // worker for Install Listener

    /**
     * Worker for Install Listener
     *
     * @param context
     * @param accessToken
     * @param apkpath
     * @param registerListener
     */
    private void registerPackageInstallListenerWork(final Context context, final String accessToken, final String apkpath, final Handler registerListener) {
        PrintLog.i("registerPackageInstallListener");
        // Empty and null paths are rejected before File is built, so the file check never sees
        // them.
        if (apkpath == null || apkpath.isEmpty()) {
            PrintLog.e("apkPath is null, cannot continue with listener registration. provided apkPath: '" + apkpath + "'");
            sendMessage(registerListener, LISTENER_REGISTRATION_ERROR, "apkPath was null/empty. provided apkPath: '" + apkpath + "'");
            return;
        }
        // exists is checked on the caller's path string; the service later receives this same
        // string as PACKAGE_URI.
        File file = new File(apkpath);
        if (!file.exists()) {
            PrintLog.e("File not found at given location.");
            sendMessage(registerListener, LISTENER_REGISTRATION_ERROR, "File not found at given location.");
            return;
        }
        if (context == null) {
            PrintLog.e("registerPackageInstallListener - context is null");
            sendMessage(registerListener, LISTENER_REGISTRATION_ERROR, "context was null.");
            return;
        }
        // On QVal and QPerf the archive's package info is not checked.
        boolean isInvalidFile = isQPerf() || isQVal() ? false : !pkgNameRetriever(apkpath, context);
        if (isInvalidFile) {
            PrintLog.e("Package info not for given file.");
            sendMessage(registerListener, LISTENER_REGISTRATION_ERROR, "Invalid APK file.");
            return;
        }
        if (packageInstallListener == null) {
            PrintLog.e("registerPackageInstallListener - broadcastReceiver is null");
            sendMessage(registerListener, LISTENER_REGISTRATION_ERROR, "receiver was null.");
            return;
        }
        try {
            // Registered before the install is sent; the handler is stored before
            // silentPackageInstallWork runs, so a reply always finds it.
            IntentFilter filter = getIntentFilter(ACTION_PACKAGE_ADDED_STATUS);
            context.registerReceiver(packageInstallListener, filter);
            ListenerHandler = registerListener;
            PrintLog.d("Install listener is registered.");
            silentPackageInstallWork(context, accessToken, apkpath);
        } catch (Exception e) {
            PrintLog.e("registerPackageInstallListener - Exception:\n" + e.getMessage());
            sendMessage(registerListener, LISTENER_REGISTRATION_ERROR, "registerPackageInstallListener - Exception:\n" + e.getMessage());
        }
    }


    /**
     * Builds the rule as JSON: whitelistStatus "Enable" or "Disable", rulePackages parsed from the
     * caller's text, rev and a fixed version string. For example, the text ["a.b","c.d"] with
     * enable true gives whitelistStatus "Enable" and a two-entry rulePackages array.
     */
    private void setPackageWhitelistRuleWork(final Context context, final String accessToken, final String whitelistPkg, final boolean enableWhiteList) {
        PrintLog.v("Set Package Whitelist rule");
        JSONObject object = new JSONObject();
        try {
            if (enableWhiteList) {
                object.put("whitelistStatus", "Enable");
            } else {
                object.put("whitelistStatus", "Disable");
            }
            // without packages an empty rulePackages value is sent
            if (!whitelistPkg.isEmpty()) {
                JSONArray rulePackages = new JSONArray(whitelistPkg);
                object.put("rulePackages", rulePackages);
            } else {
                object.put("rulePackages", "");
            }
            // rev is the current time in milliseconds as text, so each call sends a new value. The
            // receiver only checks that WHITELIST_REVISION is non-empty, not that it equals this.
            object.put("rev", Long.toString(System.currentTimeMillis()));
            object.put("version", "application/vnd.com.elotouch.ic.whitelist.1.20.json");
        } catch (Exception e) {
            // A package list that is null or not JSON array text sends no rule; the receiver is
            // released and the caller told.
            e.printStackTrace();
            context.unregisterReceiver(packageWhitelistListener);
            sendMessage(ListenerHandler, LISTENER_REGISTRATION_ERROR, "Invalid whitelist package list: " + whitelistPkg);
            return;
        }

        Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_WHITELIST_RULE);
        Bundle mBundle = new Bundle();
        // The whole rule goes as one string extra, "whiteListRules".
        mBundle.putString("whiteListRules", object.toString());
        intent.putExtras(mBundle);

        // Ordered broadcast limited to receivers holding the named permission, with no result
        // receiver, so nothing is read back here. The outcome arrives through
        // packageWhitelistListener.
        context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
    }


    /**
     * start the package installation via Intent
     *
     * @param context
     * @param accessToken
     * @param apkpath
     */
    private void silentPackageInstallWork(Context context, String accessToken, String apkpath) {
        PrintLog.v("Installing package silently");
        // FORCE_INSTALL is always true. The path is sent as a plain string in PACKAGE_URI, not as
        // a Uri.
        Intent silentInstallIntent = getEloIntentWithFlag(context, accessToken, ACTION_INSTALL_PACKAGE_SILENT);
        silentInstallIntent.putExtra("PACKAGE_URI", apkpath);
        silentInstallIntent.putExtra("FORCE_INSTALL", true);
        // When onOREOPlatformAndHigher is true the request goes to the service component directly;
        // otherwise it is an ordered broadcast under the same permission as the whitelist rule.
        if (onOREOPlatformAndHigher()) {
            silentInstallIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            context.startService(silentInstallIntent);
        } else {
            context.sendOrderedBroadcast(silentInstallIntent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
        }
    }

    /**
     * Accepts a reply only when isValidTokenAction passes and the extras carry a non-empty
     * WHITELIST_REVISION. It then unregisters and reports SET_WHITELIST_RULE_RESULT_CODE.
     */
    private BroadcastReceiver packageWhitelistListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("packageWhitelistListener - onReceive");
            if (isValidTokenAction(intent.getAction(), ListenerHandler)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String revision_code = extras.getString("WHITELIST_REVISION", "");
                    PrintLog.d("WHITELIST_REVISION: " + revision_code);
                    // A reply without a revision leaves the receiver registered, still waiting.
                    if (!revision_code.isEmpty()) {

                        try {
                            context.unregisterReceiver(packageWhitelistListener);
                            if (ListenerHandler != null) {
                                sendMessage(ListenerHandler, SET_WHITELIST_RULE_RESULT_CODE, "Setting Whitelist rule successful");
                            }
                        } catch (Exception e) {
                            PrintLog.e("unregisterPackageWhitelistListener - Exception:" + e);
                            sendMessage(ListenerHandler, SET_WHITELIST_RULE_RESULT_CODE, "unregisterPackageWhitelistListener:\n" + e.getMessage());
                        }
                    }
                }
            }
        }
    };

    //worker for Uninstall

    private void registerPackageUnInstallListenerWork(final Context context, final String accessToken, final String packageName, final Handler handler) {
        // Checks in order: context, non-empty name, installed on this device, receiver present.
        // The first failure reports LISTENER_REGISTRATION_ERROR and stops.
        PrintLog.d("registerPackageUninstallListener");
        if (context == null) {
            PrintLog.e("registerPackageUninstallListener - context is null");
            sendMessage(handler, LISTENER_REGISTRATION_ERROR, "context was null.");
            return;
        }
        if (TextUtils.isEmpty(packageName)) {
            PrintLog.e("registerPackageUninstallListener - packageName is empty");
            sendMessage(handler, LISTENER_REGISTRATION_ERROR, "packageName is empty.");
            return;
        }
        if (!isPackageInstalled(context, packageName)) {
            PrintLog.e("registerPackageUninstallListener - packageName not found in system");
            sendMessage(handler, LISTENER_REGISTRATION_ERROR, "packageName not found in system.");
            return;
        }
        if (packageUninstallListener == null) {
            PrintLog.e("registerPackageUninstallListener - broadcastReceiver is null");
            sendMessage(handler, LISTENER_REGISTRATION_ERROR, "receiver was null.");
            return;
        }

        try {
            IntentFilter filter = getIntentFilter(ACTION_PACKAGE_REMOVED_STATUS);
            // The target is stored before registering, so the receiver's name comparison uses this
            // package.
            subjectPackageName = packageName;
            context.registerReceiver(packageUninstallListener, filter);
            ListenerHandler = handler;
            PrintLog.d("Uninstall listener is registered.");
            // Exceptions from here on are reported with LISTENER_REGISTRATION_ERROR after the
            // target has already been overwritten.
            silentPackageUninstallWork(context, accessToken, packageName);
        } catch (Exception e) {
            PrintLog.e("registerPackageUninstallListener - Exception:" + e);
            sendMessage(handler, LISTENER_REGISTRATION_ERROR, "registerPackageUninstallListener - Exception:\n" + e.getMessage());
        }
    }

    /**
     * Silent uninstall work
     *
     * @param context
     * @param accessToken
     * @param packageName
     */

    private void silentPackageUninstallWork(Context context, String accessToken, String packageName) {
        PrintLog.v("Uninstalling package silently");
        Intent silentUninstallIntent = getEloIntentWithFlag(context, accessToken, ACTION_UNINSTALL_PACKAGE_SILENT);
        silentUninstallIntent.putExtra("PACKAGE_NAME", packageName);
        // Same dispatch as the install worker: explicit service start when onOREOPlatformAndHigher
        // is true, permission-limited ordered broadcast otherwise.
        if (onOREOPlatformAndHigher()) {
            silentUninstallIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            context.startService(silentUninstallIntent);
        } else {
            context.sendOrderedBroadcast(silentUninstallIntent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
        }
    }


    // use in case non secure mode
    protected void unsecurePackageInstall(Context context, String apkPath) {
        // Hands the archive to the system installer screen, and no result is reported back to any
        // handler. FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity. The archive
        // goes as a content URI of the app's FileProvider, since a file URI throws from Android 7.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces any existing flags, so it must come before the addFlags calls.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Needs a FileProvider declared with authority "<app package>.fileprovider" whose paths
        // cover apkPath. getUriForFile throws IllegalArgumentException for a file outside its
        // configured roots.
        Uri archive = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(apkPath));
        intent.setDataAndType(archive, "application/vnd.android.package-archive");
        // Lets the installer activity read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Returns true only when getPackageArchiveInfo parses the file, and then writes its package
     * name into subjectPackageName. An unparseable file gives null info and false.
     */
    private static boolean pkgNameRetriever(String file, Context context) {
        if (file != null && !file.isEmpty()) {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(file, 0);
            if (info == null) {
                PrintLog.e("pkgNameRetriever: package info not found.");
                return false;
            }
            subjectPackageName = info.packageName;
            PrintLog.d("pkgNameRetriever >>" + subjectPackageName);
            return true;
        }
        PrintLog.e("filepath empty");
        return false;
    }

    /**
     * The parameter named ListenerHandler hides the static field, so the result goes to the
     * caller's handler and the shared field is left alone.
     */
    private void getPackageStatus(Context ctx, String packageName, Handler ListenerHandler) {
        PrintLog.i("getPackageStatus");

        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(packageName, 0);
            // Reports from ApplicationInfo.enabled, e.g. "com.x is enabled"; a missing package
            // gives "com.x is not installed" with the same code.
            boolean appStatus = ai.enabled;
            if (appStatus == true)
                sendMessage(ListenerHandler, PACKAGE_STATUS_RESULT_CODE, packageName + " is enabled");
            else
                sendMessage(ListenerHandler, PACKAGE_STATUS_RESULT_CODE, packageName + " is disabled");

        } catch (PackageManager.NameNotFoundException e) {
            PrintLog.e("getPackageStatus >> " + e.getMessage());
            sendMessage(ListenerHandler, PACKAGE_STATUS_RESULT_CODE, packageName + " is not installed");
            e.printStackTrace();
        }

    }


    /**
     * PACKAGE_CHANGE true asks for enable, false for disable. FROM_SDK is always true, and the
     * intent is addressed to the service component by name.
     */
    private void packageStatusChange(Context context, String accessToken, String packageName, boolean status) {
        Intent intent = getEloIntent(context, accessToken, ACTION_PACKAGE_STATUS_CHANGE);
        intent.putExtra("PACKAGE_NAME", packageName);
        intent.putExtra("PACKAGE_CHANGE", status);
        intent.putExtra("FROM_SDK", true);
        intent.setAction(ACTION_PACKAGE_STATUS_CHANGE);
        intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
        context.startService(intent);
    }


    //worker for package enable/disable
    private void packageStatusChangeListener(final Context context, final String accessToken, final String packageName, final boolean packageStatus, final Handler handler) {
        PrintLog.d("packageStatusChangeListener");
        String messege;
        // verifyPackageListener already reports its failures to the handler, so the else branch
        // below only logs.
        if (verifyPackageListener(context, packageName, PACKAGE_STATUS_CHANGE_LISTENER_CODE, packageStatusChangeListener, handler)) {
            IntentFilter filter;
            try {
                if (packageStatus) {
                    messege = "packageEnableListener is registered.";
                    filter = getIntentFilter(ACTION_PACKAGE_ENABLED);
                } else {
                    messege = "packageDisableListener is registered.";
                    filter = getIntentFilter(ACTION_PACKAGE_DISABLED);
                }
                // Target and handler are stored before registering and before the request is sent,
                // so the receiver can match the reply.
                subjectPackageName = packageName;
                ListenerHandler = handler;
                context.registerReceiver(packageStatusChangeListener, filter);
                PrintLog.d(messege);
                packageStatusChange(context, accessToken, packageName, packageStatus);
            } catch (Exception e) {
                PrintLog.e("packageStatusChangeListener - Exception:" + e);
                if (packageStatus) {
                    messege = "packageEnableListener - Exception:\n" + e.getMessage();  // if tru then need to enable package
                } else
                    messege = "packageDisableListener - Exception:\n" + e.getMessage();
                sendMessage(handler, LISTENER_REGISTRATION_ERROR, messege);
            }
        } else {
            PrintLog.e("packageStatusChangeListener not send");
        }
    }

    /**
     * Unlike killPackage, every check runs and each failure overwrites the message, so only the
     * last failing check is reported. For example, a null context and a null listener together
     * send "receiver was null.". The installed check runs only with a context and a name, so it
     * cannot fail on null.
     */
    private boolean verifyPackageListener(Context context, String packageName, int requestCode, BroadcastReceiver listener, Handler handler) {
        String requestCodeResult = "";

        if (context == null) {
            PrintLog.e("verifyPackageListener - context is null");
            requestCodeResult = "context was null.";
        }
        if (TextUtils.isEmpty(packageName)) {
            PrintLog.e("verifyPackageListener - packageName is empty");
            requestCodeResult = "packageName is empty.";
        }
        if (context != null && !TextUtils.isEmpty(packageName) && !isPackageInstalled(context, packageName)) {
            PrintLog.e("verifyPackageListener - packageName not found in system");
            requestCodeResult = "packageName not found in system.";
        }
        if (listener == null) {
            PrintLog.e("verifyPackageListener - broadcastReceiver is null");
            requestCodeResult = "receiver was null.";
        }


        // An empty message means every check passed; otherwise the text goes out with the caller's
        // requestCode.
        if (!requestCodeResult.isEmpty()) {
            sendMessage(handler, requestCode, requestCodeResult);
            return false;
        } else {
            PrintLog.d("verifyPackageListener ready to register");
            return true;
        }

    }

    /**
     * An else-if chain, so the first failing check decides the message. Empty means valid, and
     * only then is the stop request sent.
     */
    private void killPackage(Context context, String accessToken, String packageName, Handler handler) {

        String messege = "";

        if (context == null) {
            PrintLog.e("verifyPackageListener - context is null");
            messege = "context was null.";
        } else if (TextUtils.isEmpty(packageName)) {
            PrintLog.e("verifyPackageListener - packageName is empty");
            messege = "packageName is empty.";
        } else if (!isPackageInstalled(context, packageName)) {
            PrintLog.e("verifyPackageListener - packageName not found in system");
            messege = "packageName not found in system.";
        }

        if (messege.isEmpty()) {
            Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_KILL_PACKAGE_PROCESS);
            intent.putExtra("PACKAGE_NAME", packageName);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            // messege is empty only after the context check passed, so context is not null here.
            if (context == null) {
                throw new AssertionError();
            }
            context.startService(intent);
            // Success is reported as soon as the service is started, not after a reply;
            // registerInvalidActionReceiver is called only after the report.
            sendMessage(handler, STOP_PROCESS_CODE, packageName + " process killed");
            registerInvalidActionReceiver(context, handler);
        } else {
            sendMessage(handler, STOP_PROCESS_CODE, messege);
        }
    }


    /**
     * Only NameNotFoundException maps to false; any other exception from getApplicationInfo
     * reaches the caller.
     */
    private boolean isPackageInstalled(Context context, String packageName) {
        boolean status = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getApplicationInfo(packageName, 0);
            status = true;
        } catch (PackageManager.NameNotFoundException e) {
            PrintLog.e("error finding CybeTra SDK" + e);
        }
        return status;
    }

    /**
     * The reply goes through permissionListener, whose switch turns codes such as 1001 or 1000
     * into text.
     */
    public void setWhitelistAppPermission(Context context, String accessToken, String whitelistPackageName, Handler handler) {
        PrintLog.d("setWhitelistAppPermission : " + whitelistPackageName);

        Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_WHITELIST_PKG_APP_PERMISSION);
        intent.putExtra("WHITELIST_PKG_NAME", whitelistPackageName);
        startService(context, intent, handler);
    }

    public void clearWhitelistAppPermission(Context context, String accessToken, String whitelistPackageName, Handler handler) {
        PrintLog.d("clearWhitelistAppPermission : ");

        Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_CLEAR_WHITELIST_PKG_APP_PERMISSION);
        intent.putExtra("WHITELIST_PKG_NAME", whitelistPackageName);
        startService(context, intent, handler);
    }


    /**
     * Sends CLEAR_ALL_PACKAGE with the caller's flag and a fixed non-empty WHITELIST_PKG_NAME
     * instead of a real package.
     */
    public void clearAllWhitelistAppPermission(Context context, String accessToken, boolean allPackage, Handler handler) {
        PrintLog.d("clearAllWhitelistAppPermission : ");
        Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_CLEAR_WHITELIST_PKG_APP_PERMISSION);
        intent.putExtra("CLEAR_ALL_PACKAGE", allPackage);
        intent.putExtra("WHITELIST_PKG_NAME", "..");

        startService(context, intent, handler);
    }


    /**
     * permissionListener is registered before the service is started, so a quick reply is not
     * missed. permissionHandler is replaced on every call, so overlapping permission and
     * auto-start pin requests share one handler. The filter takes both response actions because
     * this path serves both kinds of request.
     */
    private void startService(Context context, Intent intent, Handler handler) {

        // Every request on this path is addressed to the service component by name, whatever
        // action it carries.
        intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
        permissionHandler = handler;
        IntentFilter intentFilter = getIntentFilter(RESPONSE_SET_WHITELIST_PKG_APP_PERMISSION);
        intentFilter.addAction(RESPONSE_ACTION_APP_AUTO_START_PIN);
        context.registerReceiver(permissionListener, intentFilter);
        context.startService(intent);
    }

    /**
     * Treats only RET_CODE "1" as success; a missing or other code counts as failure. Either way
     * the receiver unregisters and reports INSTALLER_RESULT_CODE.
     */
    private BroadcastReceiver packageInstallListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("packageInstallListener - onReceive");
            if (isValidTokenAction(intent.getAction(), ListenerHandler)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // QVal and QPerf report the result without matching the package name
                    if (isQVal() || isQPerf()) {

                        // On this path the reported name comes from the reply itself, since
                        // subjectPackageName was never set for it.
                        String packageName = extras.getString("PACKAGE_NAME", "");
                        String retCode = extras.getString("RET_CODE");
                        if ("1".equals(retCode)) {
                            try {
                                context.unregisterReceiver(packageInstallListener);
                                if (ListenerHandler != null)
                                    sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "Package Installation Success" + ": " + packageName);
                            } catch (Exception e) {
                                PrintLog.e("unregisterPackageInstallListener - Exception:" + e);
                                sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "unregisterPackageInstallListener - Exception:\n" + e.getMessage());
                            }
                        } else {
                            // This unregister is outside the try, so an exception here leaves the
                            // method without any message to the handler.
                            context.unregisterReceiver(packageInstallListener);
                            sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "Package Installation Failed");
                        }
                    } else {
                        String packageName = extras.getString("PACKAGE_NAME", "");
                        String retCode = extras.getString("RET_CODE");
                        PrintLog.d("PACKAGE_NAME: " + packageName + "RET_CODE: " + retCode + " subjectPackageName >>" + subjectPackageName);
                        // Replies for other packages are ignored. A failure for this package
                        // unregisters the receiver and is reported, as on QVal and QPerf.
                        if (!subjectPackageName.equalsIgnoreCase(packageName)) {
                            return;
                        } else if (!"1".equals(retCode)) {
                            context.unregisterReceiver(packageInstallListener);
                            sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "Package Installation Failed");
                        } else {
                            try {
                                context.unregisterReceiver(packageInstallListener);
                                if (ListenerHandler != null)
                                    sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "Package Installation Success");
                            } catch (Exception e) {
                                PrintLog.e("unregisterPackageInstallListener - Exception:" + e);
                                sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "unregisterPackageInstallListener - Exception:\n" + e.getMessage());
                            }
                        }
                    }
                }
            }

        }

    };

    /**
     * RESULT_CODE starts as 205 and becomes 207 only for the pin response. Pin replies forward
     * RESPONSE_VALUE text as is, while permission replies map an integer to fixed text.
     */
    private BroadcastReceiver permissionListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int RESULT_CODE = SET_WHITELIST_APP_PERMISSION_RESULT_CODE;
            PrintLog.d("permissionListener - onReceive " + action);
            int responseCode = 0;
            if (isValidTokenAction(action, permissionHandler)) {
                Bundle extras = intent.getExtras();
                String message = "";
                if (extras != null) {

                    // The action is compared ignoring case; every other accepted action takes the
                    // permission branch.
                    if (RESPONSE_ACTION_APP_AUTO_START_PIN.equalsIgnoreCase(action)) {
                        RESULT_CODE = APP_AUTO_START_PINNING_CODE;
                        try {
                            message = extras.getString("RESPONSE_VALUE", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            context.unregisterReceiver(permissionListener);
                            if (permissionHandler != null)
                                sendMessage(permissionHandler, RESULT_CODE, message);
                        } catch (Exception e) {
                            PrintLog.e("permissionListener - Exception:" + e);
                            if (permissionHandler != null)
                                sendMessage(permissionHandler, RESULT_CODE, "Exception:\n" + e.getMessage());
                        }


                    } else {

                        if (extras.containsKey("RESPONSE_CODE")) {
                            try {
                                responseCode = extras.getInt("RESPONSE_CODE", 0);
                                Log.d(TAG, "RESPONSE_CODE" + String.valueOf(responseCode));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Read after RESPONSE_CODE, so when both keys exist the RESPONSE_VALUE
                        // integer is the one that decides the message.
                        if (extras.containsKey("RESPONSE_VALUE")) {
                            try {
                                responseCode = extras.getInt("RESPONSE_VALUE", 0);
                                Log.d(TAG, "RESPONSE_VALUE" + String.valueOf(responseCode));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        PrintLog.d("RESPONSE_CODE: " + responseCode);

                        // Two codes share a message in each pair: -2002 and -1002, and -2003 and
                        // -1003. Any unlisted value gives "Unknown Error", including 0 when
                        // neither key is present.
                        switch (responseCode) {
                            case 1001:
                                message = "Package whitelisted successfully.";
                                break;
                            case -1001:
                                message = "Package whitelisted Failure.";
                                break;

                            case 2001:
                                message = "Package removed from whitelist successfully.";

                                break;
                            case -2001:
                                message = "Package was not removed from whitelist.";

                                break;
                            case -2003:
                                message = "Failure invalid value";
                                break;
                            case 2000:
                                message = "Package already not whitelisted.";
                                break;
                            case -2002:
                            case -1002:
                                message = "Failure : available for standard android mode only";
                                break;
                            case -1003:
                                message = "Failure invalid value";
                                break;
                            case 1000:
                                message = "Package already whitelisted.";
                                break;

                            default:
                                message = "Unknown Error";
                                break;

                        }
                        // Unregistering throws IllegalArgumentException if the receiver is not
                        // registered; that text is then sent with the same RESULT_CODE.
                        try {
                            context.unregisterReceiver(permissionListener);
                            if (permissionHandler != null)
                                sendMessage(permissionHandler, RESULT_CODE, message);
                        } catch (Exception e) {
                            PrintLog.e("permissionListener - Exception:" + e);
                            if (permissionHandler != null)
                                sendMessage(permissionHandler, RESULT_CODE, "permissionListener - Exception:\n" + e.getMessage());
                        }

                    }
                }

            }

        }
    };

    private BroadcastReceiver packageUninstallListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("packageUninstallListener - onReceive");
            // Replies failing isValidTokenAction or lacking extras are dropped and the receiver
            // stays registered.
            if (isValidTokenAction(intent.getAction(), ListenerHandler)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String packageName = extras.getString("PACKAGE_NAME", "");
                    String retCode = extras.getString("RET_CODE");
                    PrintLog.d("PACKAGE_NAME: " + packageName + "RET_CODE: " + retCode + " subjectPackageName >>" + subjectPackageName);
                    // Replies for other packages are ignored. A matching reply whose RET_CODE is
                    // not "1" unregisters the receiver and reports the failure. Both use
                    // INSTALLER_RESULT_CODE, the same code as the install path.
                    if (!subjectPackageName.equalsIgnoreCase(packageName)) {
                        return;
                    } else {
                        if (!"1".equals(retCode)) {
                            context.unregisterReceiver(packageUninstallListener);
                            sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "Package Uninstallation Failed");
                        } else {
                            try {
                                // On success the receiver is unregistered first, so a later reply
                                // for the same package is not handled.
                                context.unregisterReceiver(packageUninstallListener);
                                if (ListenerHandler != null) {
                                    PrintLog.d("send result code");
                                    sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "Package Uninstallation Success");
                                }
                            } catch (Exception e) {
                                PrintLog.e("unregisterPackageUninstallListener - Exception:" + e);
                                sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "unregisterPackageUninstallListener - Exception:\n" + e.getMessage());
                            }
                        }
                    }
                }
            }
        }
    };


    // Package Status Listener
    private BroadcastReceiver packageStatusChangeListener = new BroadcastReceiver() {

        // Any reply whose PACKAGE_NAME matches the target counts as success; no result code is
        // read. It reports "<target> Success" with PACKAGE_STATUS_CHANGE_CODE for enable and
        // disable alike.
        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("packageStatusChangeListener - onReceive");
            if (isValidTokenAction(intent.getAction(), ListenerHandler)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String packageName = extras.getString("PACKAGE_NAME", "");
                    PrintLog.d("PACKAGE_NAME: " + packageName + " subjectPackageName >>" + subjectPackageName);
                    // Replies for other packages leave the receiver registered for the one still
                    // expected.
                    if (!subjectPackageName.equalsIgnoreCase(packageName)) {
                        return;
                    } else {
                        try {
                            context.unregisterReceiver(packageStatusChangeListener);
                            if (ListenerHandler != null) {
                                PrintLog.d("send result code");
                                sendMessage(ListenerHandler, PACKAGE_STATUS_CHANGE_CODE, subjectPackageName + " Success");
                            }
                        } catch (Exception e) {
                            PrintLog.e("packageStatusChangeListener - Exception:" + e);
                            // Errors from unregistering are reported with the status-change code.
                            sendMessage(ListenerHandler, PACKAGE_STATUS_CHANGE_CODE, "unregisterPackageUninstallListener - Exception:\n" + e.getMessage());
                        }
                    }
                }
            }

        }
    };

}
