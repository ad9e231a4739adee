package com.cybetra.homesdk.systemManager;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cybetra.homesdk.R;
import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.accountManager.TokenListener;
import com.cybetra.homesdk.common.PrintLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This singleton front end turns SDK calls into intents for com.elo.secure and hands results to
 * the caller's Handler as messages carrying the result codes below. Most requests go through
 * startService and are answered through systemListener; the others use ordered broadcasts with
 * their own receivers.
 */
public class System extends AccountManager {

	/**
	 * These are message codes sent to the caller's Handler. Several requests share one code; set
	 * and get backlight timeout both use BACKLIGHT_TIMEOUT, as do timezone, DPI and NTP set and
	 * get. Callers tell such replies apart by their own request.
	 */
	public static final int CAPTURE_RESULT_CODE = 301;
	public static final int SET_ORIENTATION_RESULT_CODE = 302;
	public static final int GET_ORIENTATION_RESULT_CODE = 303;
	public static final int SET_NAVIGATION_BAR_RESULT_CODE = 304;
	public static final int SET_STATUS_BAR_RESULT_CODE = 305;
	
	public static final int SET_GRANT_PERMISSION_RESULT_CODE = 306;
	public static final int GET_NAVIGATION_BAR_RESULT_CODE = 307;
	public static final int GET_STATUS_BAR_RESULT_CODE = 308;
	public static final int GET_GRANT_PERMISSION_RESULT_CODE = 309;
	public static final int BACKLIGHT_TIMEOUT = 310 ;
	public static final int PASSWORD_LOCK_CODE = 311 ;
	public static final int SET_PLAYPROTECT_RESULT_CODE = 312;
	public static final int GET_PLAYPROTECT_RESULT_CODE = 313;
	public static final int SET_RESERVED_LOG_SPACE_RESULT_CODE = 314;
	public static final int GET_RESERVED_LOG_SPACE_RESULT_CODE = 315;
	public static final int HOME_BUTTON_RESPONSE_CODE = 316;
	public static final int POWER_BUTTON_RESPONSE_CODE = 317 ;
	public static final int EDITOR_SHOW_OPTION_CODE = 318;
	public static final int TIMEZONE_CODE = 319;
	public static final int DPI_CODE = 320;
	public static final int AUTO_USB_PERMISSION_CODE = 321;
	public static final int AUTO_IDLE_CODE = 322;
	public static final int CLEAR_APP_CACHE_USERDATA_CODE = 323;
	public static final int SILENT_SET_DEFAULT_LAUNCHER_CODE = 324;
	public static final int SILENT_SHUTDOWN_CODE = 325;
	public static final int NTP_POLL_INTERVAL_CODE = 326;
	public static final int SET_TOUCH_SOUND_CODE = 327;
	public static final int SCREEN_WAKE_UP = 328;
	public static final int SET_RANDOMIZED_WIFI_MAC = 329;
	public static final int GET_WIFI_MAC_ADDRESS = 330;

	public static final int VP_SHOW_MORE_RESPONSE_CODE = 331;
	public static final int DEVICE_OWNER_STATUS = 332;
	public static final int ERROR_DEVICE_OWNER_STATUS = 333;

	/**
	 * Each action name is the prefix ACTION plus a suffix. The RESPONSE_ names are the actions
	 * systemListener matches, so a renamed suffix must change in both places.
	 */
	private static final String ACTION_SILENT_REBOOT = ACTION + "SILENT_REBOOT";
	private static final String ACTION_SILENT_SHUTDOWN = ACTION + "SILENT_SHUTDOWN";
	private static final String RESPONSE_ACTION_SILENT_SHUTDOWN = ACTION + "RESPONSE_SILENT_SHUTDOWN";
	private static final String ACTION_SCREEN_CAP = ACTION + "SCREEN_CAPTURE";
	private static final String ACTION_CHANGE_ORIENTATION = ACTION + "CHANGE_ORIENTATION";
	private static final String ACTION_FACTORY_RESET = ACTION + "FACTORY_RESET_DEVICE";
	private static final String ACTION_SET_NAVIGATION_BAR = ACTION + "SET_NAVIGATION_BAR";
	private static final String ACTION_SET_HOME_BAR = ACTION + "SET_HOME_BAR";
	private static final String ACTION_SET_STATUS_BAR = ACTION + "SET_STATUS_BAR";

	private static final String ACTION_DISABLE_STATUSBAR = ACTION + "DISABLE_STATUSBAR";
	private static final String RESPONSE_DISABLE_STATUSBAR = ACTION + "RESPONSE_DISABLE_STATUSBAR";

	private static final String ACTION_DISABLE_STATUSBAR_INVISIBLE = ACTION + "DISABLE_STATUSBAR_INVISIBLE";
	private static final String RESPONSE_DISABLE_STATUSBAR_INVISIBLE = ACTION + "RESPONSE_DISABLE_STATUSBAR_INVISIBLE";

	private static final String ACTION_GRANT_ALL_PERMISSION = ACTION + "GRANT_ALL_PERMISSION";

	private static final String ACTION_AUTO_USB_PERMISSION = ACTION + "ACTION_AUTO_USB_PERMISSION";
	private static final String RESPONSE_AUTO_USB_PERMISSION = ACTION + "RESPONSE_ACTION_AUTO_USB_PERMISSION";


	private static final String ACTION_SET_PLAYPROTECT = ACTION + "SET_PLAYPROTECT";

	private static final String RESPONSE_SET_NAVIGATION_BAR = ACTION + "RESPONSE_SET_NAVIGATION_BAR";
	private static final String RESPONSE_SET_HOME_BAR = ACTION + "RESPONSE_SET_HOME_BAR";
	private static final String RESPONSE_SET_STATUS_BAR = ACTION + "RESPONSE_SET_STATUS_BAR";
	private static final String RESPONSE_SET_GRANT_ALL_PERMISSION = ACTION + "RESPONSE_SET_GRANT_ALL_PERMISSION";
	private static final String RESPONSE_SET_PLAYPROTECT = ACTION + "RESPONSE_SET_PLAYPROTECT";

	private static final String ACTION_GET_PLAYPROTECT = ACTION + "GET_PLAYPROTECT";
	private static final String ACTION_GET_HOME_BAR = ACTION + "GET_HOME_BAR";
	private static final String ACTION_GET_STATUSBAR = ACTION + "GET_STATUSBAR";
	private static final String ACTION_RESPONSE_GET_HOME_BAR = ACTION + "RESPONSE_GET_HOME_BAR";
	private static final String ACTION_RESPONSE_GET_STATUSBAR = ACTION + "RESPONSE_GET_STATUSBAR";


	private static final String ACTION_GET_NAVIGATION_BAR = ACTION + "GET_NAVIGATION_BAR";
	private static final String ACTION_GET_STATUS_BAR = ACTION + "GET_STATUS_BAR";
	private static final String ACTION_GET_GRANT_ALL_PERMISSION = ACTION + "GET_GRANT_ALL_PERMISSION";

	private static final String RESPONSE_GET_NAVIGATION_BAR = ACTION + "RESPONSE_GET_NAVIGATION_BAR";
	private static final String RESPONSE_GET_STATUS_BAR = ACTION + "RESPONSE_GET_STATUS_BAR";
	private static final String RESPONSE_GET_GRANT_ALL_PERMISSION = ACTION + "RESPONSE_GET_GRANT_ALL_PERMISSION";
	private static final String RESPONSE_GET_PLAYPROTECT = ACTION + "RESPONSE_GET_PLAYPROTECT";

	private static final String ELO_SCREEN_CAP_FILE = "ic-screenshot.png";
	private static final String ELO_SCREEN_CAP_COM_FILE = "ic-screenshot.jpg";
	private static final String ACTION_SET_EDITOR_SHOW_OPTION = ACTION + "SET_EDITOR_SHOW_OPTION";
	private static final String RESPONSE_SET_EDITOR_SHOW_OPTION = ACTION + "RES_SET_EDITOR_SHOW_OPTION";
	/**
	 * This is resolved once, when the class loads, from the primary external storage path.
	 */
	private static final String ELO_SCREEN_CAP_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/elo/screenshot";
	private static final String KEY_PKG_VERIFIER = "SET_VAL";

	private static final String ACTION_SET_TIMEZONE = ACTION + "SET_TIMEZONE";
	private static final String ACTION_GET_TIMEZONE = ACTION + "GET_TIMEZONE";
	private static final String ACTION_SET_DATE_TIME = ACTION + "SET_DATE_TIME";
	private static final String ACTION_SET_TIME_FORMAT = ACTION + "SET_TIME_FORMAT";

	static final String ACTION_CONFIG_ELO_NETWORK_CFG = ACTION + "CONFIG_ELO_NETWORK_CFG";

	private static final String RESPONSE_SET_TIMEZONE = ACTION + "RESPONSE_SET_TIMEZONE";
	private static final String RESPONSE_GET_TIMEZONE = ACTION + "RESPONSE_GET_TIMEZONE";
	private static final String ACTION_SET_DPI = ACTION + "SET_DPI";
	private static final String ACTION_SET_RANDOMIZED_WIFI_MAC = ACTION + "SET_RANDOMIZED_WIFI_MAC";
	private static final String ACTION_SET_IDLE_MODE = ACTION + "SET_IDLE_MODE";
	private static final String RESPONSE_SET_IDLE_MODE = ACTION + "RESPONSE_SET_IDLE_MODE";
	private static final String ACTION_SET_TOUCH_SOUND = ACTION + "SET_TOUCH_SOUND";
	private static final String ACTION_GET_DPI = ACTION + "GET_DPI";
	private static final String RESPONSE_SET_DPI = ACTION + "RESPONSE_SET_DPI";
	private static final String RESPONSE_GET_DPI = ACTION + "RESPONSE_GET_DPI";
	private static final String RESPONSE_SET_RANDOMIZED_WIFI_MAC = ACTION + "RESPONSE_SET_RANDOMIZED_WIFI_MAC";
	private static final String ACTION_SILENT_SET_DEFAULT_LAUNCHER = ACTION + "SILENT_SET_DEFAULT_LAUNCHER";
	private static final String RESPONSE_SILENT_SET_DEFAULT_LAUNCHER = ACTION + "RESPONSE_SILENT_SET_DEFAULT_LAUNCHER";
	private static final String ACTION_SET_NTP_POLL_INTERVAL = ACTION + "SET_NTP_POLL_INTERVAL";
	private static final String ACTION_GET_NTP_POLL_INTERVAL = ACTION + "GET_NTP_POLL_INTERVAL";
	private static final String RESPONSE_GET_NTP_POLL_INTERVAL = ACTION + "RESPONSE_GET_NTP_POLL_INTERVAL";
	private static final String RESPONSE_SET_NTP_POLL_INTERVAL = ACTION + "RESPONSE_SET_NTP_POLL_INTERVAL";

	private static final String ACTION_SCREEN_TURN_ON = ACTION + "SET.SCREEN_TURN_ON";
	private static final String RESPONSE_SCREEN_TURN_ON = ACTION + "RESPONSE_SET.SCREEN_TURN_ON";
	private static final String RESPONSE_SET_TOUCH_SOUND = ACTION + "RESPONSE_SET_TOUCH_SOUND";

	private static final String ACTION_GET_WIFI_MAC = ACTION + "GET_WIFI_MAC";
	private static final String RESPONSE_GET_WIFI_MAC = ACTION + "RESPONSE_GET_WIFI_MAC";

	private static final String ACTION_VOLUME_PANEL_SHOW_MORE_ENABLE = ACTION + "ACTION_VOLUME_PANEL_SHOW_MORE_ENABLE";
	private static final String ACTION_VOLUME_PANEL_SHOW_MORE_DISABLE = ACTION + "ACTION_VOLUME_PANEL_SHOW_MORE_DISABLE";

	private static final String ACTION_SET_DEVICE_OWNER = ACTION + "SET_DEVICE_OWNER";
	private static final String ACTION_SET_DEVICE_OWNER_STATUS = ACTION + "SET_DEVICE_OWNER_STATUS";
	/**
	 * It is sent with the device owner request on Oreo and later, and the status reply must carry
	 * it back.
	 */
	private static final int DEVICE_OWNER_REQUEST_CODE = 1000;

	private static final String RETURN_CODE = "RET_CODE";
	private static final String KEY_REQUEST_CODE = "REQUEST_CODE";
	private static final String PKG_NAME = "pkgname";
	private static final String RECEIVER_NAME = "receivername";

	static final String ELO_API_PKG = "com.elo.secure";
	private static final String ELO_API_PKG_CLASS = "com.elo.secure.EloAPIService";

	static final String ELO_NTWK_API_PKG_CLASS = "com.elo.secure.EloWiFiSetup";
	private static final String KEY_DISABLE_STATUSBAR = "disable_statusbar";
	private static final String KEY_DISABLE_STATUSBAR_INVISIBLE = "disable_statusbar_invisible";

	private final String ACTION_SET_DEVICE_BACKLIGHTTIMEOUT = ACTION + "SET_DEVICE_BACKLIGHTTIMEOUT";
	private final String ACTION_GET_DEVICE_BACKLIGHTTIMEOUT = ACTION + "GET_DEVICE_BACKLIGHTTIMEOUT";
	private final String RESPONSE_SET_DEVICE_BACKLIGHTTIMEOUT = ACTION + "RESPONSE_SET_DEVICE_BACKLIGHTTIMEOUT";
	private final String RESPONSE_GET_DEVICE_BACKLIGHTTIMEOUT = ACTION + "RESPONSE_GET_DEVICE_BACKLIGHTTIMEOUT";

	private final String ACTION_SET_SCREEN_LOCK_PASSWORD = ACTION + "SET_SCREEN_LOCK_PASSWORD";
	private final String RESPONSE_SET_SCREEN_LOCK_PASSWORD = ACTION + "RES_SCREEN_LOCK_PASSWORD";

	private final String ACTION_SET_RESERVE_LOG_SPACE = ACTION + "SET_RESERVE_LOG_SPACE";
	private final String ACTION_GET_RESERVE_LOG_SPACE = ACTION + "GET_RESERVE_LOG_SPACE";
	private final String RESPONSE_SET_RESERVE_LOG_SPACE = ACTION + "RESPONSE_SET_RESERVE_LOG_SPACE";
	private final String RESPONSE_GET_RESERVE_LOG_SPACE = ACTION + "RESPONSE_GET_RESERVE_LOG_SPACE";

	private final String ACTION_ENABLE_HOME_BUTTON = ACTION + "ENABLE_HOME_BUTTON";
	private final String ACTION_DISABLE_HOME_BUTTON = ACTION + "DISABLE_HOME_BUTTON";

	private final String ACTION_ENABLE_POWER_BUTTON = ACTION + "ENABLE_POWER_BUTTON";
	private final String ACTION_DISABLE_POWER_BUTTON = ACTION + "DISABLE_POWER_BUTTON";

	private final String ACTION_CLEAR_APP_CACHE_USERDATA = ACTION + "CLEAR_APP_CACHE_USERDATA";
	private final String RESPONSE_CLEAR_APP_CACHE_USERDATA = ACTION + "RESPONSE_CLEAR_APP_CACHE_USERDATA";

	/**
	 * Get singleton instance
	 */
	public static System instance = new System();

	/**
	 * The constructor is private so that instance is the only object. systemHandler lives on it
	 * and is shared by all callers.
	 */
	private System() {
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return (instance = (System) super.clone());
	}

	private Handler systemHandler;

	/**
	 * This method take the elo device screenshot
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by SplashScreenLogin APK
	 * @param handler     This handler object will send the message containing response.
	 * @param fileName    : Name of the screenshot file, without extension.
	 */

	public void captureScreenShot(final Context context,
								  final String accessToken, final Handler handler, String fileName) {
		// The public entry always passes true, so screenshots on non-Q builds always go through
		// the 1280-pixel-wide path.
		takeScreenshot(context, accessToken, true, handler, fileName);
	}

	/**
	 * This method will set the amount of free space to save for log file
	 * @param context         : Application context.
	 * @param accessToken     :  SDK authorization token as allocated by signIn APK.
	 * @param reservedLogSpace:  amount of free space to keep in /sdcard for log file.
	 * @param handler         This handler object will send the message containing response.
	 */
	public void setReservedLogSpace(final Context context, final String accessToken, final String reservedLogSpace, final Handler handler) {
		verifyToken(context, accessToken, handler, new TokenListener() {
			@Override
			public void onSuccess(String msg) {
				Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_RESERVE_LOG_SPACE);
				intent.putExtra("reservedLogSpace", reservedLogSpace);
				intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
				Log.d(TAG, "Set Reserved Log Space Android Q");
				startService(context, intent, handler);
			}
		});
	}


	/**
	 * This method will set the DPI value
	 * @param context :  Application context.
	 * @param accessToken :  SDK authorization token as allocated by signIn APK.
	 * @param DPI     : DPI value to set
	 * @param handler This handler object will send the message containing response.
	 */
	public void setDPI(final Context context, final String accessToken, final int DPI, final Handler handler) {

		verifyToken(context, accessToken, handler, new TokenListener() {
			@Override
			public void onSuccess(String msg) {
				// On other builds only a log line is written, and the handler receives no message.
				if (isQPerf() || isQVal()) {
					Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_DPI);
					intent.putExtra("DPI", DPI);
					intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
					Log.d(TAG, "Set DPI Android Q: " + DPI);
					startService(context, intent, handler);
				} else {
					PrintLog.e("setDPI - Operation is not supported in this Android version");
				}
			}

		});
	}

	/**
	 * This method silently makes the given app the default launcher
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by SplashScreenLogin APK
	 * @param packageName :  package Name need to set as default launcher
	 * @param handler     This handler object will send the message containing response.
	 */

	public void silentSetDefaultLauncher(final Context context, final String accessToken, final String packageName, final Handler handler) {
		verifyToken(context, accessToken, handler, new TokenListener() {
			@Override
			public void onSuccess(String msg) {
				if (isQPerf() || isQVal()) {
					Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SILENT_SET_DEFAULT_LAUNCHER);
					intent.putExtra("PACKAGE_NAME", packageName);
					intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
					Log.d(TAG, "Set Default Launcher Android Q");
					startService(context, intent, handler);
				} else {
					PrintLog.e("setDPI - Operation is not supported in this Android version");
					// Unlike setDPI and getDPI, this path tells the handler that the call is
					// unsupported.
					sendMessage(handler, SILENT_SET_DEFAULT_LAUNCHER_CODE, "This API is available only on Android 10");
				}
			}

		});
	}

	/**
	 * This method allows to clear the Cache and User Data of list of apps
	 * @param context      : Application context.
	 * @param accessToken  : SDK authorization token as allocated by SplashScreenLogin APK
	 * @param packageNames :  comma seperated package names
	 * @param handler      This handler object will send the message containing response.
	 */

	public void clearAppCacheUserData(final Context context, final String accessToken, final String packageNames, final Handler handler) {
		Log.d(TAG, "Verifying token");
		verifyToken(context, accessToken, handler, new TokenListener() {
			@Override
			public void onSuccess(String msg) {
				Log.d(TAG, "Token Verified");
				ArrayList<String> packageNamesList;
				Boolean proceed = true;
				// Names are split on commas, and each piece has all whitespace removed, so "a, b"
				// works. An empty piece, as in "a,,b", fails the install check and aborts the
				// request. String.split drops trailing empty pieces, so "a,b," passes. The first
				// uninstalled name stops the loop and is the only one reported, while duplicates
				// are kept and sent as given.
				if (packageNames.contains(",")) {
					packageNamesList = new ArrayList<String>(Arrays.asList(packageNames.split(",")));
					for (int i = 0; i < packageNamesList.size(); i++) {
						String packageName = packageNamesList.get(i);
						Log.d(TAG, "clear app cache" + packageName);
						packageName = packageName.replaceAll("\\s", "");
						if (!appInstalled(packageName, context)) {
							proceed = false;
							sendMessage(handler, CLEAR_APP_CACHE_USERDATA_CODE, RESPONSE_CLEAR_APP_CACHE_USERDATA + ": Invalid package name " + packageName + " given");
							break;
						}
						packageNamesList.set(i, packageName);
					}
				} else {
					// A single name is checked exactly as given, without whitespace removal, so "
					// com.x" is reported as invalid.
					String packageName = packageNames;
					if (!appInstalled(packageName, context)) {
						proceed = false;
						sendMessage(handler, CLEAR_APP_CACHE_USERDATA_CODE, RESPONSE_CLEAR_APP_CACHE_USERDATA + ": Invalid package name " + packageName + " given");
					}
					packageNamesList = new ArrayList<>();
					packageNamesList.add(packageName);
				}
				// The request is sent only when every name passed the check; otherwise the handler
				// already has the invalid-name message.
				if (proceed) {
					Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_CLEAR_APP_CACHE_USERDATA);
					intent.putStringArrayListExtra("PACKAGE_NAMES", packageNamesList);
					intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
					Log.d(TAG, "Clear App Cache and User Data");
					startService(context, intent, handler);
				}
			}

		});
	}

	/**
	 * This method allows to clear the Cache and User Data of all apps
	 * @param context           : Application context.
	 * @param accessToken       : SDK authorization token as allocated by SplashScreenLogin APK
	 * @param packageExceptions :  all package names exceptions
	 * @param handler           This handler object will send the message containing response.
	 */

	public void clearAllAppCacheUserData(final Context context, final String accessToken, final String packageExceptions, final Handler handler) {
		Log.d(TAG, "Verifying token");
		verifyToken(context, accessToken, handler, new TokenListener() {
			@Override
			public void onSuccess(String msg) {
				Log.d(TAG, "Token Verified");
				ArrayList<String> packageNamesList;
				Boolean proceed = true;
				// A null or empty exceptions string sends an empty list, which asks for every app
				// to be cleared with none excepted.
				if (!TextUtils.isEmpty(packageExceptions)) {
					if (packageExceptions.contains(",")) {
						packageNamesList = new ArrayList<String>(Arrays.asList(packageExceptions.split(",")));
						for (int i = 0; i < packageNamesList.size(); i++) {
							String packageName = packageNamesList.get(i);
							Log.d(TAG, "clear app cache" + packageName);
							packageName = packageName.replaceAll("\\s", "");
							if (!appInstalled(packageName, context)) {
								proceed = false;
								sendMessage(handler, CLEAR_APP_CACHE_USERDATA_CODE, RESPONSE_CLEAR_APP_CACHE_USERDATA + ": Invalid package name " + packageName + " given");
								break;
							}
							packageNamesList.set(i, packageName);
						}
					} else {
						String packageName = packageExceptions;
						if (!appInstalled(packageName, context)) {
							proceed = false;
							sendMessage(handler, CLEAR_APP_CACHE_USERDATA_CODE, RESPONSE_CLEAR_APP_CACHE_USERDATA + ": Invalid package name " + packageName + " given");
						}
						packageNamesList = new ArrayList<>();
						packageNamesList.add(packageName);
					}
				} else {
					packageNamesList = new ArrayList<>();
				}
				if (proceed) {
					Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_CLEAR_APP_CACHE_USERDATA);
					// This uses the same action as clearAppCacheUserData, but the request carries
					// PACKAGE_EXCEPTIONS and ALL_APPS instead of PACKAGE_NAMES.
					intent.putStringArrayListExtra("PACKAGE_EXCEPTIONS", packageNamesList);
					intent.putExtra("ALL_APPS", "app_apps");
					intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
					Log.d(TAG, "Clear All App Cache and User Data");
					startService(context, intent, handler);
				}
			}

		});
	}

	/**
	 * This method will Enable or disable to use the auto generated random Wifi MAC address
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param MAC         : randomized Wifi MAC mode value
	 * @param handler     This handler object will send the message containing response.
	 */
	public void enableRandomWifiMacAddress(final Context context, final String accessToken, final int MAC, final Handler handler) {

		verifyToken(context, accessToken, handler, new TokenListener() {
			@Override
			public void onSuccess(String msg) {
				// On other builds only a log line is written, and the handler receives no message.
				if (isQPerf() || isQVal()) {
					Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_RANDOMIZED_WIFI_MAC);
					intent.putExtra("MAC", MAC);
					intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
					startService(context, intent, handler);
				} else {
					PrintLog.e("setMAC - Operation is not supported in this Android version");
				}
			}

		});
	}

	/**
	 * This returns true only when the package manager finds the package. Any lookup miss,
	 * including an empty name, returns false after printing the stack trace.
	 */
	private boolean appInstalled(String packageName, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}
		return false;
	}

	/**
	 * This method enables or disables the idle mode
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param IdleMode    : true enables idle mode, false disables it
	 * @param handler     This handler object will send the message containing response.
	 */
	public void setIdleMode(Context context, String accessToken, boolean IdleMode, Handler handler) {
		verifyToken(context, accessToken, handler, new TokenListener() {
			@Override
			public void onSuccess(String msg) {
				Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_IDLE_MODE);
				intent.putExtra("KEY_IDLE_MODE", IdleMode);
				intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
				Log.d(TAG, "Set IDLE Mode " + IdleMode);
				startService(context, intent, handler);
			}

		});
	}

	/**
	 * This method requests the Wifi MAC address
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by SplashScreenLogin APK
	 * @param handler     This handler object will send the message containing response.
	 */

	public void getWifiMac(final Context context, final String accessToken, final Handler handler) {
		Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_GET_WIFI_MAC);
		intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
		Log.d(TAG, "Get Wifi MAC address Android Q");
		startService(context, intent, handler);
	}


	/**
	 * This method will Enable or disable to use the touch sound
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param touchSound  :  true for enabling the touchSound or false for disabling the touch sound
	 * @param handler     This handler object will send the message containing response.
	 */
	public void setTouchSound(final Context context, final String accessToken, final boolean touchSound, final Handler handler) {

		verifyToken(context, accessToken, handler, new TokenListener() {
			@Override
			public void onSuccess(String msg) {

				Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_TOUCH_SOUND);
				intent.putExtra("TOUCH_SOUND", touchSound);
				intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
				Log.d(TAG, "Set touch sound: " + touchSound);
				startService(context, intent, handler);
			}

		});
	}

	/**
	 * This method requests the DPI of the screen
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by SplashScreenLogin APK
	 * @param handler     This handler object will send the message containing response.
	 */

	public void getDPI(final Context context, final String accessToken, final Handler handler) {
		verifyToken(context, accessToken, handler, new TokenListener() {
			@Override
			public void onSuccess(String msg) {
				if (isQPerf() || isQVal()) {
					Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_GET_DPI);
					intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
					Log.d(TAG, "Get DPI Android Q");
					startService(context, intent, handler);
				} else {
					PrintLog.e("getDPI - Operation is not supported in this Android version");
				}
			}
		});
	}

	/**
	 * This method makes device shut down silently after the given delay
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by SplashScreenLogin APK
	 * @param delay       : delay before shutdown
	 * @param handler     This handler object will send the message containing response.
	 */
	public void silentShutDown(final Context context, final String accessToken, final int delay, final Handler handler) {
		verifyToken(context, accessToken, handler, new TokenListener() {
			@Override
			public void onSuccess(String msg) {
				Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SILENT_SHUTDOWN);
				intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
				intent.putExtra("delay", delay);
				Log.d(TAG, "Shutdown Android Q");
				startService(context, intent, handler);
			}

		});
	}

	/**
	 * This method will get the amount of free space reserved for log file
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param handler     This handler object will send the message containing response.
	 */
	public void getReservedLogSpace(final Context context, final String accessToken, final Handler handler) {
		verifyToken(context, accessToken, handler, new TokenListener() {
			@Override
			public void onSuccess(String msg) {
				// This is answered from the system property directly, without a request to the
				// service.
				String responseMsg = getReservedLogSpace(context);
				sendMessage(handler, GET_RESERVED_LOG_SPACE_RESULT_CODE, responseMsg);
			}
		});
	}

	/**
	 * This method will set the screen orientation
	 * @param context        : Application context.
	 * @param accessToken    : SDK authorization token as allocated by signIn APK.
	 * @param orientationVal: <br>
	 * 0: landscape <br>
	 * 90: portrait <br>
	 * 180: landscape reverse <br>
	 * 270: portrait reverse <br>
	 * @param handler        This handler object will send the message containing response.
	 */
	public void setOrientation(final Context context, final String accessToken, final String orientationVal, final Handler handler) {
		String responseMsg;
		// The reported result comes from the local value check alone; the orientation change
		// itself is not confirmed.
		boolean status = setOrientation(context, accessToken, orientationVal);
		if (status) {
			responseMsg = "Success";
		} else {
			responseMsg = "Failure";
		}
		registerInvalidActionReceiver(context, handler);
		sendMessage(handler, SET_ORIENTATION_RESULT_CODE, responseMsg);
	}

	/**
	 * This method will get the current screen orientation
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param handler     This handler object will send the message containing response.
	 */
	public void getOrientation(final Context context, final String accessToken, final Handler handler) {
		verifyToken(context, accessToken, handler, new TokenListener() {
			@Override
			public void onSuccess(String msg) {
				// This is answered from the system property directly, without a request to the
				// service.
				String responseMsg = getOrientation(context);
				sendMessage(handler, GET_ORIENTATION_RESULT_CODE, responseMsg);
			}
		});
	}

	/**
	 * This method will remove all user data and settings, installed Apps and factory reset the elo device
	 * <b>Note:</b><br/>
	 * For advanced developer and for testing purpose only. Please make sure the
	 * developer is not loosing their data/device settings.
	 * @param context       : Application context.
	 * @param accessToken   : SDK authorization token as allocated by signIn APK.
	 * @param sdcardEssiable: if their is SD card, It will erase the SD card contents also.
	 * @param handler       This handler object will send the message containing response.
	 */
	public void factoryReset(final Context context, final String accessToken, final boolean sdcardEssiable, final Handler handler) {
		// The reset request is started directly rather than through startService, so
		// systemListener is not registered. The handler is passed only to
		// registerInvalidActionReceiver.
		registerInvalidActionReceiver(context, handler);
		factoryReset(context, accessToken, sdcardEssiable);
	}

	/**
	 * This method perform device reboot immideately without warning the end user.
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param handler     This handler object will send the message containing response.
	 */

	public void silentReboot(final Context context, final String accessToken, final Handler handler) {
		Intent intent = getEloIntent(context, accessToken, ACTION_SILENT_REBOOT);
		// The result of the ordered broadcast goes to orderedBroadCastReceiver, built with this
		// handler.
		context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", orderedBroadCastReceiver(handler), null, Activity.RESULT_OK, null, null);
	}

	private void takeScreenshot(final Context context, final String accessToken, final boolean isTypeHd, final Handler handler, String fileName) {

		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				String resultData = getResultData();
				PrintLog.d("Capture screenshot resultData : " + resultData);
				if (isValidActionReceiver(resultData, handler)) {
					try {
						if (isQPerf() || isQVal()) {
							// On these builds the result data is the string "true" on success;
							// anything else is reported as a failed capture.
							if (resultData.equals("true")) {
								String screenshotfolder = "";
								// This folder choice must match the filePath put on the request in
								// captureScreenShot, because the message only reports where the
								// file is expected and does not read it back. A null or empty mode
								// means /sdcard/Pictures, and the three listed modes mean
								// /sdcard/elo/screenshot. Any other mode leaves the folder empty,
								// so the message reads "/<fileName>.png".
								String deviceMode = readSystemProperty("persist.sys.devicemode");
								if(deviceMode == null || deviceMode.isEmpty()){
									screenshotfolder = "/sdcard/Pictures";
								} else if(deviceMode.equals("core") || deviceMode.equals("connect") || deviceMode.equals("control")){
									screenshotfolder = "/sdcard/elo/screenshot";
								}
								String msg = "Captured screenshot successfully at location " + screenshotfolder +"/"+fileName+"" + ".png";
								sendMessage(handler, CAPTURE_RESULT_CODE, msg);
							} else {
								String msg = "Captured screenshot failed";
								sendMessage(handler, CAPTURE_RESULT_CODE, msg);
							}
						} else {
							String msg = "";
							// On other builds the capture is read from the fixed
							// ELO_SCREEN_CAP_FILE and converted into a JPEG named after fileName.
							// On success the handler receives the JPEG path itself rather than a
							// sentence.
							String srcPath = ELO_SCREEN_CAP_FOLDER + "/" + ELO_SCREEN_CAP_FILE;
							// convert the captured png to jpg
							String destPath = ELO_SCREEN_CAP_FOLDER + "/" + fileName + ".jpg";
							boolean status = compressImage(context, srcPath, destPath, isTypeHd, fileName);
							if (status) {
								msg = destPath;
							} else {
								msg = "Could not capture Screenshot";
							}
							sendMessage(handler, CAPTURE_RESULT_CODE, msg);
						}
					} catch (Exception e) {
						PrintLog.e(e.toString());
						e.printStackTrace();
						sendMessage(handler, CAPTURE_RESULT_CODE, "Screenshot Exception:\n\n" + e.getMessage());
					}
				} else {
					PrintLog.d("Invalid Request");
				}
			}
		};

		// send request for capturing the screenshot
		captureScreenShot(context, accessToken, receiver, fileName);
	}


	private void captureScreenShot(Context context, String accessToken, BroadcastReceiver receiver, String fileName) {
		Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SCREEN_CAP);
		if (isQPerf() || isQVal()) {
			intent.putExtra("fromSDK", "true");
			intent.putExtra("fileName", fileName + ".png");
			// For a device mode outside the three listed, no filePath extra is added to the
			// request.
			String deviceMode = readSystemProperty("persist.sys.devicemode");
			if(deviceMode == null || deviceMode.isEmpty()){
				intent.putExtra("filePath", "/sdcard/Pictures");
			} else if(deviceMode.equals("core") || deviceMode.equals("connect") || deviceMode.equals("control")){
				intent.putExtra("filePath", "/sdcard/elo/screenshot");
			}
		}
		// Only receivers holding elo.permission.ELO_SECURE get the request. The final result of
		// the ordered broadcast is handed to the receiver built in takeScreenshot.
		context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", receiver, null, Activity.RESULT_OK, null, null);
	}

	/**
	 * @param context
	 * @param source,    Image file path
	 * @param target,    Image File full Path, where to compress at.
	 * @param keepAspect true for the 1280 px wide high quality output, false for the 800 px wide one
	 * @return true if the compressed image was written
	 */

	private boolean compressImage(Context context, String source, String target, Boolean keepAspect, String filename) {

		boolean status = false;
		try {

			int targetW = 0;
			int targetH = 0;
			int maxSize = 0; // Max file size of target Image, in bytes
			int quality = 0; //How much should to compressed, initial quality.

			Bitmap bitmap = BitmapFactory.decodeFile(source);
			// When the source cannot be decoded, nothing is written and false is returned.
			if (bitmap != null) {

				// Both branches keep the source aspect ratio; the flag only picks the width, the
				// byte cap and the starting quality. A 1920x1080 capture becomes 1280x720 with a
				// cap of 512000 bytes, or 800x450 with a cap of 30720 bytes.
				if (keepAspect) {
					targetW = 1280;
					// The float cast keeps the division from truncating early: 1280 * 1080f / 1920
					// gives 720.
					targetH = (int) ((targetW * (float) bitmap.getHeight()) / bitmap.getWidth());
					maxSize = 500 * 1024; // File Size in KB i.e. 500 KB
					quality = 100;
				} else {
					targetW = 800;
					targetH = (int) ((targetW * (float) bitmap.getHeight()) / bitmap.getWidth());
					maxSize = 30 * 1024;
					quality = 50;
				}


				// 180deg rotation
				if (isDeviceParis()) {
					bitmap = getRotatedBitmap(bitmap, 180);
				}

				bitmap = Bitmap.createScaledBitmap(bitmap, targetW, targetH, false);

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Quality is halved until the JPEG fits maxSize or quality reaches 0. From 100 the
				// steps are 100, 50, 25, 12, 6, 3 and 1; from 50 they are 50, 25, 12, 6, 3 and 1.
				// If even quality 1 is over the cap, the loop ends and that last, oversized output
				// is still written.
				do {
					out.reset();
					bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
					PrintLog.d("compressImage: Size : " + out.size() + " quality:" + quality);
					if (out.size() <= maxSize) {
						break;
					}
					quality = quality / 2;
				} while (quality > 0);


				// The file is written only after the loop has settled on a size. Any exception in
				// decoding, compressing or writing is logged and leaves status false.
				try (BufferedOutputStream buff = new BufferedOutputStream(new FileOutputStream(target))) {
					out.writeTo(buff);
				}
				status = true;
			}

		} catch (Exception e) {
			PrintLog.e("compressImage: " + e.toString());
			e.printStackTrace();
		}
		return status;
	}

	private Bitmap getRotatedBitmap(Bitmap bitmap, int degrees) {
		// Full turns are removed first, e.g. 540 becomes 180. Zero and multiples of 360 return the
		// same Bitmap object unchanged. Negative angles stay negative, e.g. -90 stays -90.
		degrees = degrees % 360;
		if (degrees % 360 == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		// The rotation is about the bitmap centre, and createBitmap with a matrix sizes the result
		// to hold the whole rotated image.
		matrix.postRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private String getReservedLogSpace(Context context) {
		String ret = "UNKNOWN";
		String val = readSystemProperty("persist.sys.reserved_log_space");
		if (!TextUtils.isEmpty(val)) {
			// For example, a property of "200" gives "200 MB". An unset property gives "UNKNOWN".
			ret = val + " MB";
		}
		return ret;
	}

	private boolean setOrientation(Context context, String accessToken, String orientationVal) {
		boolean status = true;
		Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_CHANGE_ORIENTATION);
		// Only the four exact strings "0", "90", "180" and "270" are accepted. Anything else sends
		// nothing and returns false. orientationVal must not be null.
		if (orientationVal.equalsIgnoreCase("0")) {
			intent.putExtra("ORIENTATION", "0");
		} else if (orientationVal.equalsIgnoreCase("90")) {
			intent.putExtra("ORIENTATION", "90");
		} else if (orientationVal.equalsIgnoreCase("180")) {
			intent.putExtra("ORIENTATION", "180");
		} else if (orientationVal.equalsIgnoreCase("270")) {
			intent.putExtra("ORIENTATION", "270");
		} else {
			status = false;
			PrintLog.e("Invalid orientation val : " + orientationVal);
			return status;
		}
		// This is a plain broadcast, not routed through startService, so no reply listener is
		// registered. The caller's Success or Failure only says whether the value was accepted.
		context.sendBroadcast(intent, "elo.permission.ELO_SECURE");
		return status;
	}

	private String getOrientation(Context context) {
		String ret = "UNKNOWN";
		String val = readSystemProperty("persist.sys.orientation");
		if (!TextUtils.isEmpty(val)) {
			// The property may hold either a rotation index from 0 to 3 or degrees, and both
			// spellings map to the same name. "-1" is also read as landscape. Any other value, or
			// no value, gives "UNKNOWN".
			if (val.equalsIgnoreCase("0") || val.equalsIgnoreCase("-1")) {
				ret = "landscape";
			} else if (val.equalsIgnoreCase("1") || val.equalsIgnoreCase("90")) {
				ret = "portrait";
			} else if (val.equalsIgnoreCase("2") || val.equalsIgnoreCase("180")) {
				ret = "landscape-reverse";
			} else if (val.equalsIgnoreCase("3") || val.equalsIgnoreCase("270")) {
				ret = "portrait-reverse";
			}
		}

		return ret;
	}

	private String getUsbPermissionStatus(Context context) {
		String ret = "false";
		String val = readSystemProperty("persist.sys.elo.disableusbdialog");
		if (!TextUtils.isEmpty(val)) {
			// The property text is returned as is; when it is unset, the answer is "false".
			ret = val;
		}
		return ret;
	}

	private void factoryReset(Context context, String accessToken, boolean sdcardEssiable) {
		PrintLog.d("factoryReset:");
		Intent intent = getEloIntent(context, accessToken, ACTION_FACTORY_RESET);
		intent.putExtra("ERASE_SD_CARD", sdcardEssiable);
		intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
		context.startService(intent);
	}

	/**
	 * This method will set visibility of the navigation bar in general mode and home button in VAL/Perf mode
	 * @param context           : Application context.
	 * @param accessToken       : SDK authorization token as allocated by signIn APK.
	 * @param enableNavigatBar: <b>True</b> - Navigation bar will be visible in all<br/>
	 * modes.<br/><b>False</b> - Navigation bar will be invisible in all modes.
	 * @param handler           This handler object will send the message containing response.
	 */
	public void setNavigationBar(final Context context, final String accessToken, final String enableNavigatBar, final Handler handler) {
		PrintLog.d("setNavigationBar : " + enableNavigatBar);
		// On these builds the value is inverted before sending: "true" sends IO_VISIBILITY
		// "false", and any other string, not only "false", sends "true". Other builds pass the
		// caller's string through unchanged with ACTION_SET_NAVIGATION_BAR.
		if (isQVal() || isQPerf()) {
			String msgBody = "false";
			if (enableNavigatBar.equals("true"))
				msgBody = "false";
			else
				msgBody = "true";

			Log.d(TAG, "Set nav bar Android Q");
			Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_HOME_BAR);
			intent.putExtra("IO_VISIBILITY", msgBody);
			intent.putExtra("fromSDK", "true");
			startService(context, intent, handler);
		} else {

			Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_NAVIGATION_BAR);
			intent.putExtra("IO_VISIBILITY", enableNavigatBar);
			startService(context, intent, handler);
		}
	}

	/**
	 * This method will enable or disable Play Protect for google apps
	 * @param context           : Application context.
	 * @param accessToken       : SDK authorization token as allocated by signIn APK.
	 * @param enablePlayProtect: <b>True</b> - Enable Play protect<br/>
	 * <b>False</b> - disable play protect.
	 * @param handler           This handler object will send the message containing response.
	 */
	public void setPlayProtect(final Context context, final String accessToken, final String enablePlayProtect, final Handler handler) {
		PrintLog.d("setPlayProtect : " + enablePlayProtect);
		Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_PLAYPROTECT);
		intent.putExtra("PLAYPROTECT", enablePlayProtect);
		startService(context, intent, handler);
	}

	/**
	 * This method will set visibility of the status bar
	 * @param context          : Application context.
	 * @param accessToken      : SDK authorization token as allocated by signIn APK.
	 * @param enableStatusBar: <b>True</b> - Status bar will be visible in all<br/>
	 * modes.<br/><b>False</b> - Status bar will be invisible in all modes.
	 * @param handler          This handler object will send the message containing response.
	 */
	public void setStatusBar(final Context context, final String accessToken, final String enableStatusBar, final Handler handler) {
		PrintLog.d("setStatusBar : " + enableStatusBar);
		if (isQPerf() || isQVal()) {
			Boolean disableStatusBar = false;
			if (enableStatusBar.equals("true"))
				disableStatusBar = false;
			else if (enableStatusBar.equals("false"))
				disableStatusBar = true;
			Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_DISABLE_STATUSBAR);
			intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
			intent.putExtra(KEY_DISABLE_STATUSBAR, disableStatusBar);
			Log.d(TAG, "Set status bar Android Q");
			startService(context, intent, handler);
		} else {
			// Other builds send the caller's string unchanged as STATUS_BAR.
			Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_STATUS_BAR);
			intent.putExtra("STATUS_BAR", enableStatusBar);
			startService(context, intent, handler);
		}
	}

	/**
	 * This method will set visibility of the status bar
	 * @param context          : Application context.
	 * @param accessToken      : SDK authorization token as allocated by signIn APK.
	 * @param enableStatusBar: <b>True</b> - Status bar will be visible in all<br/>
	 * modes.<br/><b>False</b> - Status bar will be invisible in all modes.
	 * @param handler          This handler object will send the message containing response.
	 */

	public void setStatusBarInvisible(final Context context, final String accessToken, final String enableStatusBar, final Handler handler) {
		PrintLog.d("setStatusBar : " + enableStatusBar);

		// On other builds this method sends nothing, and the handler receives no message.
		if (isQPerf() || isQVal()) {
			Boolean disableStatusBar = false;
			if (enableStatusBar.equals("true"))
				disableStatusBar = false;
			else if (enableStatusBar.equals("false"))
				disableStatusBar = true;

			Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_DISABLE_STATUSBAR_INVISIBLE);
			intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
			intent.putExtra(KEY_DISABLE_STATUSBAR_INVISIBLE, disableStatusBar);
			Log.d(TAG, "Set status bar Android Q");
			startService(context, intent, handler);
		}
	}

	/**
	 * This method will grant all permissions to apps
	 * @param context              : Application context.
	 * @param accessToken          : SDK authorization token as allocated by signIn APK.
	 * @param grantAllAppPermission: <b>true</b> grants the permissions for all apps<br/>
	 * <b>false</b> does not grant them.
	 * @param handler              This handler object will send the message containing response.
	 */
	public void grantAllAppPermission(final Context context, final String accessToken, final String grantAllAppPermission, final Handler handler) {
		PrintLog.d("grantPermission : " + grantAllAppPermission);
		if (isQVal() || isQPerf()) {
			Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_GRANT_ALL_PERMISSION);
			intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
			intent.putExtra("GRANT_ALL_PERMISSION", grantAllAppPermission);
			Log.d(TAG, "Grant All App Perm Android Q");
			startService(context, intent, handler);
		} else {
			Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_GRANT_ALL_PERMISSION);
			intent.putExtra("GRANT_ALL_PERMISSION", grantAllAppPermission);
			startService(context, intent, handler);
		}
	}

	/**
	 * This method will grant  allowusbpermission
	 * <b>true</b> grants usb permission silently<br/>
	 * <b>false</b>  disable usb permission.
	 * @param context                : Application context.
	 * @param accessToken            : SDK authorization token as allocated by signIn APK.
	 * @param grantUsbAppPermission: <b>true</b> grants for usb permission silently<br/>
	 * <b>false</b> disable usb permission silently.
	 * @param handler                This handler object will send the message containing response.
	 */
	public void autoAllowUSBPermission(final Context context, final String accessToken, final boolean grantUsbAppPermission, final Handler handler) {
		PrintLog.d("grantPermission : " + grantUsbAppPermission);
		Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_AUTO_USB_PERMISSION);
		intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
		intent.putExtra("AUTO_USB_PERMISSION", grantUsbAppPermission);
		Log.d(TAG, "autoAllowUSBPermission");
		startService(context, intent, handler);
	}

	/**
	 * This method will get the current status of set usbpermission silently .
	 * <b>true</b> grants usb permission silently<br/>
	 * <b>false</b> disable usb permission.
	 * @param context    : Application context.
	 * @param accessToken: SDK authorization token as allocated by signIn APK.
	 * @param handler    : This handler object will send the message containing respose code and respose msg.
	 */
	public void getautoAllowUSBPermission(final Context context, final String accessToken, final Handler handler) {
		verifyToken(context, accessToken, handler, new TokenListener() {
			@Override
			public void onSuccess(String msg) {
				// This is answered from the system property directly, without a request to the
				// service.
				String responseMsg = getUsbPermissionStatus(context);
				sendMessage(handler, AUTO_USB_PERMISSION_CODE, responseMsg);
			}
		});
	}

	/**
	 * This method will get the current visibility status of the navigator bar in General
	 * modes and home button status in VAL/Perf modes.
	 * @param context    : Application context.
	 * @param accessToken: SDK authorization token as allocated by signIn APK.
	 * @param handler    : This handler object will send the message containing respose code and respose msg.
	 */
	public void getNavigationBar(final Context context, final String accessToken, final Handler handler) {
		PrintLog.d("getNavigationBar");

		if (isQVal() || isQPerf()) {
			// On these builds the home bar action is used. Its reply,
			// ACTION_RESPONSE_GET_HOME_BAR, maps to GET_NAVIGATION_BAR_RESULT_CODE, the same code
			// the other builds answer with.
			Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_GET_HOME_BAR);
			intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
			Log.d(TAG, "Get navigation bar Android Q");
			startService(context, intent, handler);
		} else {
			Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_GET_NAVIGATION_BAR);
			startService(context, intent, handler);
		}
	}

	/**
	 * This method will get the current Play Protect status
	 * @param context    : Application context.
	 * @param accessToken: SDK authorization token as allocated by signIn APK.
	 * @param handler    : This handler object will send the message containing respose code and respose msg.
	 */
	public void getPlayProtect(final Context context, final String accessToken, final Handler handler) {
		PrintLog.d("getPlayProtect");
		Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_GET_PLAYPROTECT);
		startService(context, intent, handler);
	}

	/**
	 * This method will get the current visibility status of the Statusbar bar are enabled
	 * or disabled
	 * @param context    : Application context.
	 * @param accessToken: SDK authorization token as allocated by signIn APK.
	 * @param handler    : This handler object will send the message containing respose code and respose msg.
	 */
	public void getStatusBar(final Context context, final String accessToken, final Handler handler) {
		PrintLog.d("getStatusBar ");

		if (isQVal() || isQPerf()) {
			// Its reply, ACTION_RESPONSE_GET_STATUSBAR, maps to GET_STATUS_BAR_RESULT_CODE, the
			// same code as on other builds.
			Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_GET_STATUSBAR);
			intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
			Log.d(TAG, "Get Status bar Android Q");
			startService(context, intent, handler);
		} else {
			Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_GET_STATUS_BAR);
			startService(context, intent, handler);
		}
	}

	/**
	 * This method will get the current grant permission status of all pemissions
	 * @param context    : Application context.
	 * @param accessToken: SDK authorization token as allocated by signIn APK.
	 * @param handler    : This handler object will send the message containing respose code and respose msg.
	 */
	public void getGrantAllAppPermission(final Context context, final String accessToken, final Handler handler) {
		PrintLog.d("getGrantAllAppPermission");
		Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_GET_GRANT_ALL_PERMISSION);
		startService(context, intent, handler);
	}

	/**
	 * This method displays or hides the share menu in the text editor
	 * @param context    : Application context.
	 * @param accessToken: SDK authorization token as allocated by signIn APK.
	 * @param message    : ('true' shows and 'false' hides the menu option)
	 * @param handler    : This handler object will send the message containing respose code and respose msg.
	 */
	public void showTextEditorShareMenu(final Context context, final String accessToken, final String message, final Handler handler) {
		PrintLog.d("showTextEditorShareOption");
		Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_EDITOR_SHOW_OPTION);
		intent.putExtra("ENABLE", message);
		startService(context, intent, handler);
	}

	/**
	 * Every request sent through here is aimed at ELO_API_PKG_CLASS, whatever class the caller
	 * set, and its reply comes back as a broadcast picked up by systemListener. systemHandler is a
	 * single field on the singleton, so when two requests overlap, replies go to the handler of
	 * the later call.
	 */
	private void startService(Context context, Intent intent, Handler handler) {
		intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
		context.startService(intent);
		systemHandler = handler;
		// The filter lists every response action that systemListener maps to a result code. A new
		// response action must be added both here and to the if chain in systemListener, or its
		// reply is never delivered.
		IntentFilter intentFilter = getIntentFilter("");
		intentFilter.addAction(RESPONSE_SET_NAVIGATION_BAR);
		intentFilter.addAction(RESPONSE_SET_PLAYPROTECT);
		intentFilter.addAction(RESPONSE_SET_STATUS_BAR);
		intentFilter.addAction(RESPONSE_SET_GRANT_ALL_PERMISSION);
		intentFilter.addAction(RESPONSE_GET_NAVIGATION_BAR);
		intentFilter.addAction(RESPONSE_GET_PLAYPROTECT);
		intentFilter.addAction(RESPONSE_GET_STATUS_BAR);
		intentFilter.addAction(RESPONSE_GET_GRANT_ALL_PERMISSION);
		intentFilter.addAction(RESPONSE_SET_EDITOR_SHOW_OPTION);
		intentFilter.addAction(RESPONSE_SET_SCREEN_LOCK_PASSWORD);
		intentFilter.addAction(RESPONSE_DISABLE_STATUSBAR);
		intentFilter.addAction(RESPONSE_DISABLE_STATUSBAR_INVISIBLE);
		intentFilter.addAction(RESPONSE_SET_DEVICE_BACKLIGHTTIMEOUT);
		intentFilter.addAction(RESPONSE_GET_DEVICE_BACKLIGHTTIMEOUT);
		intentFilter.addAction(RESPONSE_GET_RESERVE_LOG_SPACE);
		intentFilter.addAction(RESPONSE_SET_RESERVE_LOG_SPACE);
		intentFilter.addAction(ACTION_RESPONSE_GET_HOME_BAR);
		intentFilter.addAction(ACTION_RESPONSE_GET_STATUSBAR);
		intentFilter.addAction(RESPONSE_SET_TIMEZONE);
		intentFilter.addAction(RESPONSE_GET_TIMEZONE);
		intentFilter.addAction(RESPONSE_SET_DPI);
		intentFilter.addAction(RESPONSE_GET_DPI);
		intentFilter.addAction(RESPONSE_SET_RANDOMIZED_WIFI_MAC);
		intentFilter.addAction(RESPONSE_AUTO_USB_PERMISSION);
		intentFilter.addAction(RESPONSE_SET_IDLE_MODE);
		intentFilter.addAction(RESPONSE_CLEAR_APP_CACHE_USERDATA);
		intentFilter.addAction(RESPONSE_SILENT_SET_DEFAULT_LAUNCHER);
		intentFilter.addAction(RESPONSE_GET_NTP_POLL_INTERVAL);
		intentFilter.addAction(RESPONSE_SET_NTP_POLL_INTERVAL);
		intentFilter.addAction(RESPONSE_SET_TOUCH_SOUND);
		intentFilter.addAction(RESPONSE_GET_WIFI_MAC);
		intentFilter.addAction(RESPONSE_SET_HOME_BAR);
		intentFilter.addAction(RESPONSE_ACTION_SILENT_SHUTDOWN);
		context.registerReceiver(systemListener, intentFilter);
	}

	private BroadcastReceiver systemListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// This stays 35 when the action matches none of the branches below, so an unmatched
			// response still reaches the handler under that code.
			int RESULT_CODE = 35;
			String action = intent.getAction();

			PrintLog.d("systemListener - onReceive " + action);

			// Nothing happens unless the action passes isValidTokenAction and the intent carries
			// extras. In those cases the listener also stays registered, since unregistering is
			// done only at the end of this block.
			if (isValidTokenAction(action, systemHandler)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {

					if (RESPONSE_SET_NAVIGATION_BAR.equalsIgnoreCase(action)) {
						RESULT_CODE = SET_NAVIGATION_BAR_RESULT_CODE;
					} else if (RESPONSE_SET_PLAYPROTECT.equalsIgnoreCase(action)) {
						RESULT_CODE = SET_PLAYPROTECT_RESULT_CODE;
					} else if (RESPONSE_SET_STATUS_BAR.equalsIgnoreCase(action) || (RESPONSE_DISABLE_STATUSBAR.equalsIgnoreCase(action )) || (RESPONSE_DISABLE_STATUSBAR_INVISIBLE.equalsIgnoreCase(action))) {
						RESULT_CODE = SET_STATUS_BAR_RESULT_CODE;
					} else if (RESPONSE_SET_GRANT_ALL_PERMISSION.equalsIgnoreCase(action)) {
						RESULT_CODE = SET_GRANT_PERMISSION_RESULT_CODE;
					} else if (RESPONSE_GET_NAVIGATION_BAR.equalsIgnoreCase(action)) {
						RESULT_CODE = GET_NAVIGATION_BAR_RESULT_CODE;
					} else if (RESPONSE_GET_PLAYPROTECT.equalsIgnoreCase(action)) {
						RESULT_CODE = GET_PLAYPROTECT_RESULT_CODE;
					} else if (RESPONSE_GET_STATUS_BAR.equalsIgnoreCase(action)) {
						RESULT_CODE = GET_STATUS_BAR_RESULT_CODE;
					} else if (RESPONSE_GET_GRANT_ALL_PERMISSION.equalsIgnoreCase(action)) {
						RESULT_CODE = GET_GRANT_PERMISSION_RESULT_CODE;
					} else if (RESPONSE_SET_SCREEN_LOCK_PASSWORD.equalsIgnoreCase(action)) {
						context.unregisterReceiver(this);
						sendPasswordResponse(extras, PASSWORD_LOCK_CODE);
						return;
					} else if (RESPONSE_SET_RESERVE_LOG_SPACE.equalsIgnoreCase(action)) {
						RESULT_CODE = SET_RESERVED_LOG_SPACE_RESULT_CODE;
					} else if (RESPONSE_GET_RESERVE_LOG_SPACE.equalsIgnoreCase(action)) {
						RESULT_CODE = GET_RESERVED_LOG_SPACE_RESULT_CODE;
					} else if (ACTION_RESPONSE_GET_HOME_BAR.equalsIgnoreCase(action)) {
						RESULT_CODE = GET_NAVIGATION_BAR_RESULT_CODE;
					} else if (ACTION_RESPONSE_GET_STATUSBAR.equalsIgnoreCase(action)) {
						RESULT_CODE = GET_STATUS_BAR_RESULT_CODE;
					} else if (RESPONSE_SET_HOME_BAR.equalsIgnoreCase(action)) {
						RESULT_CODE = SET_NAVIGATION_BAR_RESULT_CODE;
					} else if (RESPONSE_SET_DEVICE_BACKLIGHTTIMEOUT.equalsIgnoreCase(action)) {
						RESULT_CODE = BACKLIGHT_TIMEOUT;
					} else if (RESPONSE_GET_DEVICE_BACKLIGHTTIMEOUT.equalsIgnoreCase(action)) {
						RESULT_CODE = BACKLIGHT_TIMEOUT;
					} else if (RESPONSE_SET_EDITOR_SHOW_OPTION.equalsIgnoreCase(action)) {
						RESULT_CODE = EDITOR_SHOW_OPTION_CODE;
					}  else if (RESPONSE_SET_TIMEZONE.equalsIgnoreCase(action)) {
						RESULT_CODE = TIMEZONE_CODE;
					} else if (RESPONSE_GET_TIMEZONE.equalsIgnoreCase(action)) {
						RESULT_CODE = TIMEZONE_CODE;
					} else if (RESPONSE_GET_NTP_POLL_INTERVAL.equalsIgnoreCase(action)) {
						RESULT_CODE = NTP_POLL_INTERVAL_CODE;
					} else if (RESPONSE_SET_NTP_POLL_INTERVAL.equalsIgnoreCase(action)) {
						RESULT_CODE = NTP_POLL_INTERVAL_CODE;
					} else if (RESPONSE_SET_DPI.equalsIgnoreCase(action)) {
						RESULT_CODE = DPI_CODE;
					} else if (RESPONSE_GET_DPI.equalsIgnoreCase(action)) {
						RESULT_CODE = DPI_CODE;
					} else if (RESPONSE_SET_RANDOMIZED_WIFI_MAC.equalsIgnoreCase(action)) {
						RESULT_CODE = SET_RANDOMIZED_WIFI_MAC;
					} else if (RESPONSE_AUTO_USB_PERMISSION.equalsIgnoreCase(action)) {
						RESULT_CODE = AUTO_USB_PERMISSION_CODE;
					} else if (RESPONSE_SET_IDLE_MODE.equalsIgnoreCase(action)) {
						RESULT_CODE = AUTO_IDLE_CODE;
					} else if (RESPONSE_CLEAR_APP_CACHE_USERDATA.equalsIgnoreCase(action)) {
						RESULT_CODE = CLEAR_APP_CACHE_USERDATA_CODE;
					} else if (RESPONSE_SILENT_SET_DEFAULT_LAUNCHER.equalsIgnoreCase(action)) {
						RESULT_CODE = SILENT_SET_DEFAULT_LAUNCHER_CODE;
					} else if (RESPONSE_SET_TOUCH_SOUND.equalsIgnoreCase(action)) {
						RESULT_CODE = SET_TOUCH_SOUND_CODE;
					} else if (RESPONSE_GET_WIFI_MAC.equalsIgnoreCase(action)) {
						RESULT_CODE = GET_WIFI_MAC_ADDRESS;
					} else if (RESPONSE_ACTION_SILENT_SHUTDOWN.equalsIgnoreCase(action)) {
						RESULT_CODE = SILENT_SHUTDOWN_CODE;
					}

					PrintLog.d("RESULT_CODE : " + RESULT_CODE);
					String responseMsg = "";
					// A RESPONSE_CODE reply is turned into text first. If RESPONSE_VALUE is also
					// present, it is read afterwards and replaces that text, so RESPONSE_VALUE
					// wins when both keys arrive. Code 1 here reads "Success, Reboot device to
					// reflect changes.", while 1 under RESPONSE_VALUE reads plain "Success".
					if (extras.containsKey("RESPONSE_CODE")){
						int retCode = extras.getInt("RESPONSE_CODE", 0);
						PrintLog.d("RESPONSE_CODE: "+ retCode);

						switch (retCode) {
							case 0:
								responseMsg = "Property already set";
								break;
							case 1:
								responseMsg = "Success, Reboot device to reflect changes.";
								break;
							case -1:
								responseMsg = "Failure, Available in AndroidHomeMode only";
								break;
							case -2:
								responseMsg = "Failure invalid value";
								break;
							default:
								responseMsg = "Unknown Error";
						}
					}

					if (extras.containsKey("RESPONSE_VALUE")) {
							try {
								// Bundle.getString returns the given default when the key holds a
								// non-string value. An int RESPONSE_VALUE therefore yields "" here
								// and falls through to the int lookup below.
								responseMsg =  extras.getString("RESPONSE_VALUE", "");
							} catch (Exception e) {
								e.printStackTrace();
							}

						// the value may have been sent as an int instead of a string
						if(responseMsg.isEmpty() || responseMsg.equals(null)){
							try {
							int response_value = extras.getInt("RESPONSE_VALUE", 0);
							PrintLog.d("RESPONSE_VALUE: " + response_value);

								// For backlight replies, any value above 1 is a timeout in
								// milliseconds and is passed through as digits, e.g. 30000 becomes
								// "30000". Integer.MAX_VALUE, which setBacklightTimeOut sends in
								// place of 0, reads "Never". Values of 1 and below fall to the
								// generic table, so 1 reads "Success".
								if( RESULT_CODE == BACKLIGHT_TIMEOUT && (response_value > 1)) {
									if (response_value == Integer.MAX_VALUE) {
										responseMsg = "Never";
									} else {
										responseMsg = String.valueOf(response_value);
									}
								} else {

									// Play Protect replies have their own table: 0 is disabled, 1
									// is enabled and -1 is an error. Any other int leaves
									// responseMsg empty, and the handler receives "".
									if(RESULT_CODE == GET_PLAYPROTECT_RESULT_CODE || RESULT_CODE == SET_PLAYPROTECT_RESULT_CODE){
										if(response_value ==0) {
											responseMsg = "PlayProtect Disabled";
										} else if (response_value ==1 ) {
											responseMsg = "PlayProtect Enabled";
										} else if(response_value == -1) {
											responseMsg = "Error";
										}
									} else {
									// This is the same table as the RESPONSE_CODE one above,
									// except that 1 reads "Success" without the reboot note.
									switch (response_value) {
										case 0:
											responseMsg = "Property already set";
											break;
										case 1:
											responseMsg = "Success";
											break;
										case -1:
											responseMsg = "Failure, Available in AndroidHomeMode only";
											break;
										case -2:
											responseMsg = "Failure invalid value";
											break;
										default:
											responseMsg = "Unknown Error";
									}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					try {
						// The listener removes itself after the first reply it handles, so each
						// registration made by startService serves one response. Unregistering and
						// sending share one try, so an exception from unregisterReceiver still
						// gives the handler a message under the same code.
						context.unregisterReceiver(this);
						if (systemHandler != null) {
							sendMessage(systemHandler, RESULT_CODE, responseMsg);
						}
					} catch (Exception e) {
						PrintLog.e("systemListener - Exception:" + e);
						if (systemHandler != null) {
							sendMessage(systemHandler, RESULT_CODE, "systemListener - Exception:\n" + e.getMessage());
						}
					}
				}
			}
		}
	};

	/**
	 * Set device as Device owner
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param packageName :Android application package name
	 * @param receiver    :  class name as full path
	 * @param handler     This handler object will send the message containing response.
	 * @throws NullPointerException
	 */
	public void setDeviceOwner(final Context context, final String accessToken, final String packageName, final String receiver, final Handler handler) throws NullPointerException {
		// A null context or handler, or an empty package or receiver name, throws before anything
		// is sent.
		if (context == null || handler == null || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(receiver)) {
			Log.e(TAG, "setDeviceOwner: Components name should not be empty");
			throw new NullPointerException("NULL parameters found");
		}
		try {
		// A non-empty owner class name ends the request with DEVICE_OWNER_STATUS. If the owner
		// lookup throws, the exception is only printed and the request goes ahead.
		if (!TextUtils.isEmpty(getDeviceOwnerStatus(context))) {
			sendMessage(handler, DEVICE_OWNER_STATUS, "Device owner already set.");
			Log.d(TAG, "Device owner already set");
			return;
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		BroadcastReceiver ownerStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "onReceive: " + getResultData());
				// On Oreo and later the outcome arrives in the result extras. A non-empty errorMsg
				// is reported as an error, otherwise success. With no extras at all, the request
				// is reported as not whitelisted. Earlier versions read the result data string
				// instead.
				if (onOREOPlatformAndHigher()) {
					if (getResultCode() == Activity.RESULT_OK) {
						// getResultExtras(false) returns null, not an empty bundle, when no extras
						// were set.
						Bundle resultExtras = getResultExtras(false);
						if (resultExtras != null) {
							String errorMsg = resultExtras.getString("errorMsg");
							if (!TextUtils.isEmpty(errorMsg)) {
								sendMessage(handler, ERROR_DEVICE_OWNER_STATUS, errorMsg);
							} else {
								sendMessage(handler, DEVICE_OWNER_STATUS, "Successfully set Device Owner");
							}
						} else {
							sendMessage(handler, ERROR_DEVICE_OWNER_STATUS, "API needs to whitelist first");
						}
					} else {
						Log.e(TAG, "onReceive:set device owner error");
						sendMessage(handler, ERROR_DEVICE_OWNER_STATUS, "Unable to set device owner");
					}
				} else {
					if (getResultCode() == Activity.RESULT_OK) {
						String result = getResultData();
						if (result != null) {
							sendMessage(handler, DEVICE_OWNER_STATUS, result);
						} else {
							sendMessage(handler, ERROR_DEVICE_OWNER_STATUS, "API needs to whitelist first");
						}
					} else {
						Log.e(TAG, "onReceive:set device owner error");
						sendMessage(handler, ERROR_DEVICE_OWNER_STATUS, "Unable to set device owner");
					}
				}

			}
		};

		if (onOREOPlatformAndHigher()) {
			IntentFilter deviceOwnerFilter = new IntentFilter();
			deviceOwnerFilter.addAction(ACTION_SET_DEVICE_OWNER_STATUS);
			context.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (ACTION_SET_DEVICE_OWNER_STATUS.equals(intent.getAction())) {
						if (onOREOPlatformAndHigher()) {
							if (intent.hasExtra(KEY_REQUEST_CODE) && intent.hasExtra(RETURN_CODE)) {
								// Only replies carrying DEVICE_OWNER_REQUEST_CODE, the value put
								// on the request below, are acted on. Others are logged and
								// ignored.
								if (intent.getIntExtra(KEY_REQUEST_CODE, -1) == DEVICE_OWNER_REQUEST_CODE) {
									context.unregisterReceiver(this);
									if (intent.getBooleanExtra(RETURN_CODE, false)) {
										sendMessage(handler, DEVICE_OWNER_STATUS, "true");
									} else {
										sendMessage(handler, ERROR_DEVICE_OWNER_STATUS, "Unable to set device owner");
									}
								} else {
									Log.d(TAG, "Ignore received action.");
								}
							} else {
								Log.d(TAG, "Missing the expected data from intent.");
							}
						}
					}
				}
			}, deviceOwnerFilter);
		}

		Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_DEVICE_OWNER);
		intent.putExtra(PKG_NAME, packageName);
		intent.putExtra(RECEIVER_NAME, receiver);
		if (onOREOPlatformAndHigher()) {
			// This request code is what the status receiver above matches replies against.
			intent.putExtra(KEY_REQUEST_CODE, DEVICE_OWNER_REQUEST_CODE);
		}
		// ownerStatusReceiver runs after all other receivers of the ordered broadcast and sees the
		// final result code, data and extras.
		context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", ownerStatusReceiver, null, Activity.RESULT_OK, null, null);
	}


	/**
	 * Get the class name of the current device owner component
	 * @param context : Application context.
	 * @return deviceOwnerStatus, empty if no device owner is set
	 */
	public static String getDeviceOwnerStatus(Context context) throws Exception {
		if (context == null) {
			throw new NullPointerException("NULL Context found");
		}
		DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (mDevicePolicyManager == null) {
			throw new AccessControlException("Device policy manager access not permitted");
		}
		// The owner component is fetched by name through reflection. getDeclaredMethod searches
		// only the runtime class of the manager, not its superclasses, and a missing method or a
		// failed call surfaces as an exception from this method.
		Method deviceOwnerInfo = mDevicePolicyManager.getClass().getDeclaredMethod("getDeviceOwnerComponentOnCallingUser");
		if (deviceOwnerInfo == null) {
			throw new AccessControlException("Device policy manager access not permitted");
		}
		Object returnObject = deviceOwnerInfo.invoke(mDevicePolicyManager);
		// No owner gives "", which callers check with TextUtils.isEmpty to mean that no owner is
		// set.
		if (returnObject == null) {
			return "";
		} else {
			final ComponentName doComponentName = (ComponentName) returnObject;
			return doComponentName.getClassName();
		}
	}

	/**
	 * Remove the device owner
	 * @param context     : Application context.
	 * @param packageName :Android application package name
	 * @return boolean : true if the device owner was cleared
	 * @throws SecurityException
	 */
	public static boolean removeDeviceOwner(Context context, String packageName) throws SecurityException {
		if (context == null || TextUtils.isEmpty(packageName)) {
			Log.e(TAG, "clearDeviceOwnerApp: Components name should not be empty");
			return false;
		}
		try {
			// If the owner lookup throws, the exception is printed and clearing is still
			// attempted.
			if (TextUtils.isEmpty(getDeviceOwnerStatus(context))) {
				Log.e(TAG, "removeDeviceOwner: No device owner application found.");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (mDevicePolicyManager == null)
			return false;
		// DevicePolicyManager.clearDeviceOwnerApp throws SecurityException when the caller is not
		// packageName or packageName is not the current owner. That exception passes through to
		// the caller.
		mDevicePolicyManager.clearDeviceOwnerApp(packageName);
		return true;
	}

	/**
	 * This method set screen wake up after backlight timer value
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param timeout     :0 to max value of long in milli second
	 * @param handler     This handler object will send the message containing response.
	 */

	public void setScreenWakeUp(final Context context, final String accessToken, long timeout, final Handler handler) {
		// value must be set between 0 and MAXIMUM_ALLOWED_VALUE
		if (timeout < 0 || timeout > Long.MAX_VALUE) {
			// Negative timeouts are rejected before any timer is created.
			PrintLog.e("Invalid backlight timer value '" + timeout + "' must be in [0- max value of long]");
			sendMessage(handler, SCREEN_WAKE_UP, "Invalid timeout: " + timeout);
			return;
		}
		// set the timer
		Intent intent = getEloIntent(context, accessToken, ACTION_SCREEN_TURN_ON);
		// Timer runs the task once, on its own background thread, after timeout milliseconds. The
		// handler is answered right away, before the screen is woken.
		Timer screenTurnOnTimer = new Timer();

		screenTurnOnTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// will send the broadcast to turn on the screen
				context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
				screenTurnOnTimer.cancel();
			}
		}, timeout);
		PrintLog.d("screen will wake up after " + timeout + " milliseconds");
		sendMessage(handler, SCREEN_WAKE_UP, "Screen will wake-up in " + timeout + " milliseconds");
		registerInvalidActionReceiver(context, handler);
	}

	/**
	 * This method set the suspend time out
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param timeout     :0 to 1800000
	 * @param handler     This handler object will send the message containing response.
	 */
	public void setBacklightTimeOut(final Context context, final String accessToken, int timeout, final Handler handler) {
		// value must be set between 0 and MAXIMUM_ALLOWED_VALUE
		if (timeout < 0 || timeout > 1800000) {
			// The upper bound of 1800000 ms is 30 minutes.
			PrintLog.e("Invalid backlight timer value '" + timeout + "' must be in [0-1800000]");
			sendMessage(handler, BACKLIGHT_TIMEOUT, "Invalid timeout: " + timeout);
			return;
		}

		//  treat 0 as INT_MAX
		if (timeout == 0) {
			// Zero means never. It is sent as Integer.MAX_VALUE, and both readers turn that value
			// back: BacklightTimeoutReceiver reports 0 and systemListener reports "Never".
			timeout = Integer.MAX_VALUE;
		}
		if (isQVal() || isQPerf()) {
			Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_DEVICE_BACKLIGHTTIMEOUT);
			intent.putExtra("backlighttimeout", timeout);
			intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
			Log.d(TAG, "backlight timeout set to " + timeout);
			startService(context, intent, handler);
		} else {
			// On other builds the ordered broadcast has no result receiver, so the "timeout set"
			// message goes to the handler straight away and does not reflect the outcome.
			Intent intent = getEloIntent(context, accessToken, ACTION_SET_DEVICE_BACKLIGHTTIMEOUT);
			intent.putExtra("backlighttimeout", timeout);
			context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
			PrintLog.i("backlight timeout set to " + timeout);
			sendMessage(handler, BACKLIGHT_TIMEOUT, "timeout set: " + timeout);
			registerInvalidActionReceiver(context, handler);
		}
	}

	/**
	 * This method will get the current backlight timer value
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param handler     This handler object will send the message containing response.
	 */
	public void getBacklightTimeOut(final Context context, final String accessToken, final Handler handler) {
		if (isQVal() || isQPerf()) {
			Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_GET_DEVICE_BACKLIGHTTIMEOUT);
			intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
			Log.d(TAG, "Get backlight timeout");
			startService(context, intent, handler);
		} else {
			Intent intent = getEloIntent(context, accessToken, ACTION_GET_DEVICE_BACKLIGHTTIMEOUT);
			// On other builds the value is read back from the ordered broadcast's result extras by
			// BacklightTimeoutReceiver.
			context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", new BacklightTimeoutReceiver(handler), null, Activity.RESULT_OK, null, null);
			registerInvalidActionReceiver(context, handler);
		}
	}

	/**
	 * Receives the backlight timeout result of the ordered broadcast
	 */
	private class BacklightTimeoutReceiver extends BroadcastReceiver {

		private final Handler handler;

		public BacklightTimeoutReceiver(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			PrintLog.i("backlight TimeoutListener - onReceive()");
			//take the result from intent extras
			Bundle extras = getResultExtras(true);
			int timeout;
			if (extras != null) {
				// A reply without the backlighttimeout key is reported as an invalid token under
				// code 53.
				if (extras.containsKey("backlighttimeout")) {
					timeout = extras.getInt("backlighttimeout");

					// If timeout set to INT_MAX then set it to Never (0)
					if (timeout == Integer.MAX_VALUE) {
						PrintLog.d("timeout changed to: " + timeout);
						// Integer.MAX_VALUE is the never value written by setBacklightTimeOut, so
						// it is reported as 0, the same input that set it.
						timeout = 0; // set it to '0', for NEVER
					}
					if (handler != null) {
						sendMessage(handler, BACKLIGHT_TIMEOUT, Integer.toString(timeout));
					}
				} else {
					PrintLog.e("backlightTimeoutListener - INVALID TOKEN");
					if (handler != null) {
						sendMessage(handler, INVALID_TOKEN_CODE, INVALID_TOKEN_MESSAGE);
					}
				}
			} else {
				PrintLog.e("backlightTimeoutListener - timer null");
				if (handler != null) {
					sendMessage(handler, 35, "BackLight timer null");
				}
			}
		}
	}

	/**
	 * This method change the timezone value
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param timezone    : Timezone value.
	 * @param handler     This handler object will send the message containing response.
	 */
	public void setTimeZone(final Context context, final String accessToken, String timezone, final Handler handler) {

		Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_TIMEZONE);
		intent.putExtra("TIMEZONE", timezone);
		intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
		Log.d(TAG, "Timezone set to " + timezone);
		startService(context, intent, handler);

	}

	/**
	 * This method will get the current timezone
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param handler     This handler object will send the message containing response.
	 */
	public void getTimeZone(final Context context, final String accessToken, final Handler handler) {

		Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_GET_TIMEZONE);
		intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
		Log.d(TAG, "Getting TimeZone");
		startService(context, intent, handler);
	}

	/**
	 * This method will set the sdevice date time from epoch
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param epoch       : Epoch value, to set Date and Time
	 * @param handler     This handler object will send the message containing response.
	 */
	public void setDateTime(final Context context, final String accessToken, final Long epoch, final Handler handler) {
		Intent intent = getEloIntent(context, accessToken, ACTION_SET_DATE_TIME);
		intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
		intent.putExtra("DATETIME", epoch);
		startService(context, intent, handler);
	}

	/**
	 * This method will set the NTP Poll Interval
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param PollInterval: New Poll Interval to set
	 * @param handler     This handler object will send the message containing response.
	 */
	public void setNTPPollInterval(final Context context, final String accessToken, final String PollInterval, final Handler handler) {
		Intent intent = getEloIntent(context, accessToken, ACTION_SET_NTP_POLL_INTERVAL);
		intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
		intent.putExtra("POLLINTERVAL", PollInterval);
		startService(context, intent, handler);
	}

	/**
	 * This method will get NTP Poll Interval
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param handler     This handler object will send the message containing response.
	 */
	public void getNTPPollInterval(final Context context, final String accessToken, final Handler handler) {
		Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_GET_NTP_POLL_INTERVAL);
		intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
		Log.d(TAG, "Getting NTP Poll Intervall");
		startService(context, intent, handler);
	}

	/**
	 * This method enable or disable automatic date lan time using NTP
	 * @param context       : Application context.
	 * @param accessToken   : SDK authorization token as allocated by signIn APK.
	 * @param AutoDateTime: true: enable disable: false
	 * @param handler       This handler object will send the message containing response.
	 */
	public void setAutoDateTime(final Context context, final String accessToken, final boolean AutoDateTime, final Handler handler) {
		Long epoch = 1L;
		// Automatic date and time reuses the DATETIME extra of ACTION_SET_DATE_TIME with sentinel
		// epochs: -1 turns it on and 1 turns it off. setDateTime sends real epochs on the same key
		// and action.
		if (AutoDateTime) {
			epoch = -1L;
		}
		Intent intent = getEloIntent(context, accessToken, ACTION_SET_DATE_TIME);
		intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
		intent.putExtra("DATETIME", epoch);
		startService(context, intent, handler);
	}

	/**
	 * This method Set 24hr format value
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param TimeFormat: true: 24hr false: 12hr
	 * @param handler     This handler object will send the message containing response.
	 */
	public void setTimeFormat(final Context context, final String accessToken, final boolean TimeFormat, final Handler handler) {
		Intent intent = getEloIntent(context, accessToken, ACTION_SET_TIME_FORMAT);
		intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
		intent.putExtra("SET_TIME_FORMAT", TimeFormat);
		startService(context, intent, handler);
	}

	/**
	 * The steps must run in this order, because parsing the CSV fills the static CsvToJson.json
	 * that steps 3 and 4 read.
	 */
	public void setEloNetworkConf(final Context ctx, final String accessToken, Uri CsvURL, final Handler handler){
		Log.d(TAG, "setEloNetworkConf");
		// step 1: convert CSV to JSON object
		CsvToJson.parseCSVFile(ctx, CsvURL);
		// step 2: read the currently running configuration
		EloNetworkConfiguration newEloNetworkConfigObj = new EloNetworkConfiguration();
		EloNetworkConfiguration.getCurrentEloNetworkConfigObj(ctx);
		// step 3: set current object
		newEloNetworkConfigObj.setCurrentEloNetworkConfigObj(ctx, CsvToJson.json);
		// step 4: Save new Config to SharedPref
		newEloNetworkConfigObj.saveNetworkConfSharedPref(ctx, CsvToJson.json);
		// step 5: Call the process method  to process individual fields in network configuration
		newEloNetworkConfigObj.processEloNetworkConfigSetup(ctx, accessToken);
	}

	/**
	 * This method allows to enable the Power Button
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param handler     This handler object will send the message containing response.
	 */
	public void enablePowerButton(final Context context, final String accessToken, final Handler handler) {
		Intent intent = getEloIntent(context, accessToken, ACTION_ENABLE_POWER_BUTTON);
		context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
		PrintLog.d("Enabling Power Button");
		sendMessage(handler, POWER_BUTTON_RESPONSE_CODE, "Power button enabled");
		registerInvalidActionReceiver(context, handler);
	}

	/**
	 * This method allows to disable the Power Button
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param handler     This handler object will send the message containing response.
	 */
	public void disablePowerButton(final Context context, final String accessToken, final Handler handler) {
		Intent intent = getEloIntent(context, accessToken, ACTION_DISABLE_POWER_BUTTON);
		context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
		PrintLog.d("Disabling Power Button");
		sendMessage(handler, POWER_BUTTON_RESPONSE_CODE, "Power button disabled");
		registerInvalidActionReceiver(context, handler);
	}

	/**
	 * This method allows to enable the Home Button
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param handler     This handler object will send the message containing response.
	 */
	public void enableHomeButton(final Context context, final String accessToken, final Handler handler) {
		Intent intent = getEloIntent(context, accessToken, ACTION_ENABLE_HOME_BUTTON);
		context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
		PrintLog.d("Enabling Home Button");
		sendMessage(handler, HOME_BUTTON_RESPONSE_CODE, "Home button enabled");
		registerInvalidActionReceiver(context, handler);
	}

	/**
	 * This method allows to disable the Home Button
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param handler     This handler object will send the message containing response.
	 */
	public void disableHomeButton(final Context context, final String accessToken, final Handler handler) {
		Intent intent = getEloIntent(context, accessToken, ACTION_DISABLE_HOME_BUTTON);
		context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
		PrintLog.d("Disabling Home Button");
		sendMessage(handler, HOME_BUTTON_RESPONSE_CODE, "Home button disabled");
		registerInvalidActionReceiver(context, handler);
	}

	/**
	 * This method allows to enable the Show More inside native volume panel
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param handler     This handler object will send the message containing response.
	 */
	public void enableVPShowMore(final Context context, final String accessToken, final Handler handler) {
		Intent intent = getEloIntent(context, accessToken, ACTION_VOLUME_PANEL_SHOW_MORE_ENABLE);
		context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
		PrintLog.d("Enabling show more inside volume panel");
		sendMessage(handler, VP_SHOW_MORE_RESPONSE_CODE, "VPShowMore enabled");
		registerInvalidActionReceiver(context, handler);
	}

	/**
	 * This method allows to disable the Show More inside native volume panel
	 * @param context     : Application context.
	 * @param accessToken : SDK authorization token as allocated by signIn APK.
	 * @param handler     This handler object will send the message containing response.
	 */
	public void disableVPShowMore(final Context context, final String accessToken, final Handler handler) {
		Intent intent = getEloIntent(context, accessToken, ACTION_VOLUME_PANEL_SHOW_MORE_DISABLE);
		context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
		PrintLog.d("Disabling show more inside volume panel");
		sendMessage(handler, VP_SHOW_MORE_RESPONSE_CODE, "VPShowMore disabled");
		registerInvalidActionReceiver(context, handler);
	}

	/**
	 * This method sets the lockscreen password for device
	 * @param context      : Application context.
	 * @param accessToken  : SDK authorization token as allocated by signIn APK.
	 * @param lockPassword :  set lockscreen password
	 * @param autologin    : set autologin on device startup if true , else will ask for lock screen password on device startup
	 * @param handler      This handler object will send the message containing response.
	 */
	public void setLockScreenPassword(final Context context, final String accessToken, String lockPassword, boolean autologin, final Handler handler) {
		PrintLog.d("setLockScreenPassword");
		// Setting a password is sent as a change with an empty old password.
		changeLockScreenPassword(context, accessToken, "", lockPassword, autologin, handler);
	}

	/**
	 * This method changes the lockscreen password for device
	 * @param context         : Application context.
	 * @param accessToken     : SDK authorization token as allocated by signIn APK.
	 * @param lastLockPassword:  old lock screen password
	 * @param newLockPassword :  Set new Lock Screen Password
	 * @param autologin       : set autologin on device startup if true , else will ask for lock screen password on device startup
	 * @param handler         This handler object will send the message containing response.
	 */
	public void changeLockScreenPassword(final Context context, final String accessToken, String lastLockPassword, String newLockPassword, boolean autologin, final Handler handler) {
		PrintLog.d("changeLockScreenPassword");
		Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_SCREEN_LOCK_PASSWORD);
		intent.putExtra("old_password", lastLockPassword);
		intent.putExtra("new_password", newLockPassword);
		// ask_on_boot and auto_unlock are always opposite values of autologin.
		intent.putExtra("ask_on_boot", !autologin);
		intent.putExtra("auto_unlock", autologin);
		startService(context, intent, handler);
	}

	/**
	 * This method starts the activity from foreground services
	 * @param context           : Application context.
	 * @param accessToken       : SDK authorization token as allocated by signIn APK.
	 * @param activityIntent    : intent to start activity
	 * @param foregroundService : foreground service object
	 */
	public void startActivityFromForegroundService(final Context context, final String accessToken, final Intent activityIntent, Service foregroundService) {
		// Everything runs only from onSuccess of verifyToken. No handler is involved, so this
		// method reports nothing back to the caller.
		verifyToken(context, accessToken, null, new TokenListener() {
			@Override
			public void onSuccess(String msg) {
				// Since Android O a notification needs a channel. The id created here must match
				// the one given to the builder.
				createNotificationChannel(context, "ForegroundServiceChannel");
				Notification notification = new NotificationCompat.Builder(context, "ForegroundServiceChannel")
						.setContentTitle("ELO SDK")
						.setContentText("Elo SDK Foreground Service Notification")
						.setSmallIcon(R.drawable.ic_launcher_foreground)
						.build();
				try {
					// startForeground rejects an id of 0, so a fixed id of 1 is used. A failure
					// here is only printed, and the activity is still started.
					foregroundService.startForeground(1, notification);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					context.startActivity(activityIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	//Required to show notification while starting Foreground Service
	private void createNotificationChannel(Context context, String CHANNEL_ID) {
		// Channels exist only from API 26. Creating an existing channel again with the same values
		// does nothing, so this can run on every call.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel serviceChannel = new NotificationChannel(
					CHANNEL_ID,
					"ForegroundServiceChannel",
					NotificationManager.IMPORTANCE_HIGH
			);
			NotificationManager manager = context.getSystemService(NotificationManager.class);
			manager.createNotificationChannel(serviceChannel);
		}
	}

	/**
	 * Here RESPONSE_CODE takes precedence over RESPONSE_VALUE, the reverse of systemListener,
	 * where RESPONSE_VALUE overrides. Both keys map 0 to failure and 1 to success. A bundle with
	 * neither key sends no message at all.
	 */
	private void sendPasswordResponse(Bundle extras, int RESULT_CODE) {
		int retCode;
		String responseMsg;
		if (extras.containsKey("RESPONSE_CODE")) {
			retCode = extras.getInt("RESPONSE_CODE", 0);

			switch (retCode) {
				case 0:
					responseMsg = "Failed to set password";
					break;
				case 1:
					responseMsg = "Password set successfully";
					break;
				default:
					responseMsg = "Unknown Error";
			}

			if (systemHandler != null) {
				sendMessage(systemHandler, RESULT_CODE, responseMsg);
			}

		} else if (extras.containsKey("RESPONSE_VALUE")) {
			retCode = extras.getInt("RESPONSE_VALUE", 0);

			switch (retCode) {
				case 0:
					responseMsg = "Failed to set password";
					break;
				case 1:
					responseMsg = "Password set successfully";
					break;
				default:
					responseMsg = "Unknown Error";
			}

			if (systemHandler != null) {
				sendMessage(systemHandler, RESULT_CODE, responseMsg);
			}
		}
	}
}
