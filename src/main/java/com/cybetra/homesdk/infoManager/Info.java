package com.cybetra.homesdk.infoManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides APIs to read device information within the SDK.
 * Information is returned in the JSONString format. This class interacts with
 * the Elo framework to accomplish its tasks, and allows registering a
 * broadcast receiver for device info changes.
 *
 */
public class Info extends AccountManager {

	private static String isrResealed;
	private static final String ELO_API_PKG = "com.elo.secure";
	private static final String ELO_API_PKG_CLASS = ELO_API_PKG + ".EloSecure";

	private static String TAG = "InfoAPI";

	public static final int DEVICE_INFO_CODE = 401;

	public static final String ACTION_GET_SERIAL_NO = ACTION + "GET_SERIAL_NO";
	public static final String ACTION_GET_DEVICE_PROPERTIES = ACTION + "GET_DEVICE_PROPERTIES";

	/**
	 * Single shared instance; the constructor is private, so callers use this field.
	 */
	public static Info instance = new Info();
	private static Handler handlerGlobal;
	private String serialNo = "";

	/**
	 * Filled afresh for each device info reply, so no key of an earlier call is sent again.
	 */
	JSONObject jsonObject = new JSONObject();

	@Override
	protected Object clone() throws CloneNotSupportedException {
		instance = (Info) super.clone();
		return instance;
	}

	/**
	 * Private constructor; use {@link #instance}.
	 */
	private Info() {

	}

	/**
	 * Returns the version of this SDK.
	 *
	 * @return the SDK version string
	 */
	public String getSDKVersion(Context context) {
		// Fixed literal; the context argument is not used.
		return "5.13.11";
	}

	public boolean isSDKSupported(Context context) {
		// The SDK counts as supported only when the com.elo.secure package is installed.
		return isPackageInstalled(context, ELO_API_PKG);
	}

	/**
	 * This method verifies the access token and then collects the device
	 * details. The information is formatted into a JSONObject and returned to
	 * the calling application via the provided Handler.
	 *
	 * @param context             The calling application context
	 * @param initPassword        The access token to be verified
	 * @param handlerReturnResult The Handler class for returning JSONObjects and
	 *                            messages to Hosting application
	 */
	public void getDeviceInfo(Context context, String initPassword, Handler handlerReturnResult) {

		// Device details are gathered only after the token check succeeds; the callback's message
		// argument is ignored.
		verifyToken(context, initPassword, handlerReturnResult,
				message -> sendDeviceInfo(context, handlerReturnResult, initPassword));

	}

	/**
	 * This will be called from the SDK user to get a JSONObject and get data
	 * from this object with this simple static method.
	 *
	 * @param jsonInput data from getting Deviceinfo
	 * @param key       key that get info from jsonobject
	 * @return is the info about the jsonObject
	 */
	public static String getJSONStringValue(String jsonInput, String key) {
		// Returns "" when the key is absent or the input cannot be parsed; a found value is
		// trimmed.
		String value = "";

		try {
			JSONObject jObject = new JSONObject(jsonInput);

			if (!jObject.has(key)) {
				Log.v(TAG, "getJSONStringValue " + key + " not found");
				return value;
			}

			value = jObject.getString(key).trim();
			Log.v(TAG, "getJSONStringValue " + value);

		} catch (Exception e) {
			Log.e(TAG, "getJSONStringValue JSON ERROR : " + e.toString());
			e.printStackTrace();
		}

		return value;
	}

	private void sendDeviceInfo(Context context, Handler handlerReturnResult, String initPassword) {
		Log.d(TAG, "SDK Version: " + Build.VERSION.SDK_INT);
		// Kept in a static field because serialNoReceiver has no handler parameter; the latest
		// caller's handler receives the Android 10+ result.
		handlerGlobal = handlerReturnResult;
		// On Android 10 and later the serial comes from the Elo framework through an ordered
		// broadcast. The token is verified again before that request, and the reply arrives later
		// in serialNoReceiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			verifyToken(context, initPassword, handlerReturnResult,
					message -> callEloSecureForDetails(context, initPassword));
		} else {
			serialNo = Build.SERIAL;
			String model = Build.MODEL;
			final String product = Build.PRODUCT;
			String device = Build.DEVICE;
			String board = Build.BOARD;
			String manufacturer = Build.MANUFACTURER;
			String brand = Build.BRAND;
			String id = Build.ID;
			String display = Build.DISPLAY;
			String persist_sys_stdandroid = readSystemProperty("persist.sys.stdandroid");
			String deviceMode = "CybeTra mode";
			// Only "true", in any case, selects standard mode; any other value reports CybeTra
			// mode.
			if (persist_sys_stdandroid.equalsIgnoreCase("true")) {
				deviceMode = "Standard Android Mode";
			}

			try {
				jsonObject = new JSONObject();
				jsonObject.put("model", model);
				jsonObject.put("serialNo", serialNo);
				jsonObject.put("product", product);
				jsonObject.put("device", device);
				jsonObject.put("manufacturer", manufacturer);
				jsonObject.put("board", board);
				jsonObject.put("brand", brand);
				jsonObject.put("id", id);
				jsonObject.put("display", display);
				jsonObject.put("deviceMode", deviceMode);
				// A failure reading the properties file only drops the site fields; the device
				// fields are still sent.
				try {
					File file = new File("/sdcard/elo/device_info/deviceinfo.properties");

					if (file.exists()) {
						FileInputStream is = new FileInputStream(file);

						Properties properties = new Properties();
						properties.load(is);
						is.close();
						// Each property missing from the file is sent as "".
						jsonObject.put("parent_account", properties.getProperty("parent_account", ""));
						jsonObject.put("state_province", properties.getProperty("state_province", ""));
						jsonObject.put("site_name", properties.getProperty("site_name", ""));
						jsonObject.put("device_name", properties.getProperty("device_name", ""));
						jsonObject.put("address_line_1", properties.getProperty("address_line_1", ""));
						jsonObject.put("postal_code", properties.getProperty("postal_code", ""));
						jsonObject.put("country", properties.getProperty("country", ""));
						jsonObject.put("city", properties.getProperty("city", ""));
						jsonObject.put("group_name", properties.getProperty("group_name", ""));
						jsonObject.put("open_values", properties.getProperty("open_values", ""));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				String deviceInfo = jsonObject.toString();
				PrintLog.d("deviceInfo >>" + deviceInfo);
				sendMessage(handlerReturnResult, DEVICE_INFO_CODE, deviceInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * This method asks the Elo framework for the serial number through an
	 * ordered broadcast; the result is handled by serialNoReceiver.
	 *
	 * @param ctx          The calling application context
	 * @param accessCode The access token for the current Elo framework version
	 */
	private void callEloSecureForDetails(Context ctx, String accessCode) {
		Intent intent = getEloIntentWithFlag(ctx, accessCode, ACTION_GET_SERIAL_NO);
		if (ctx == null) {
			// A null context throws here instead of sending the broadcast.
			throw new AssertionError();
		}
		// serialNoReceiver is called as the result receiver after all other receivers have run
		ctx.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", serialNoReceiver, null, Activity.RESULT_OK, null, null);
	}

	/**
	 * Builds the same keys as the pre-Android 10 branch of sendDeviceInfo; keep both lists in
	 * step.
	 */
	private BroadcastReceiver serialNoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Result data is whatever the last receiver of the ordered broadcast set, and is null
			// if none set it. With org.json, putting a null value removes the serialNo key.
			serialNo = this.getResultData();
			PrintLog.d("serialNoReceiver - onReceive():" + " Result:" + serialNo);
			String model = Build.MODEL;
			final String product = Build.PRODUCT;
			String device = Build.DEVICE;
			String board = Build.BOARD;
			String manufacturer = Build.MANUFACTURER;
			String brand = Build.BRAND;
			String id = Build.ID;
			String display = Build.DISPLAY;
			String persist_sys_stdandroid = readSystemProperty("persist.sys.stdandroid");
			String deviceMode = "CybeTra mode";
			if (persist_sys_stdandroid.equalsIgnoreCase("true")) {
				deviceMode = "Standard Android Mode";
			}

			try {
				jsonObject = new JSONObject();
				jsonObject.put("model", model);
				jsonObject.put("serialNo", serialNo);
				jsonObject.put("product", product);
				jsonObject.put("device", device);
				jsonObject.put("manufacturer", manufacturer);
				jsonObject.put("board", board);
				jsonObject.put("brand", brand);
				jsonObject.put("id", id);
				jsonObject.put("display", display);
				jsonObject.put("deviceMode", deviceMode);
				try {
					File file = new File("/sdcard/elo/device_info/deviceinfo.properties");

					if (file.exists()) {
						FileInputStream is = new FileInputStream(file);

						Properties properties = new Properties();
						properties.load(is);
						is.close();
						jsonObject.put("parent_account", properties.getProperty("parent_account", ""));
						jsonObject.put("state_province", properties.getProperty("state_province", ""));
						jsonObject.put("site_name", properties.getProperty("site_name", ""));
						jsonObject.put("device_name", properties.getProperty("device_name", ""));
						jsonObject.put("address_line_1", properties.getProperty("address_line_1", ""));
						jsonObject.put("postal_code", properties.getProperty("postal_code", ""));
						jsonObject.put("country", properties.getProperty("country", ""));
						jsonObject.put("city", properties.getProperty("city", ""));
						jsonObject.put("group_name", properties.getProperty("group_name", ""));
						jsonObject.put("open_values", properties.getProperty("open_values", ""));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				String deviceInfo = jsonObject.toString();
				PrintLog.d("deviceInfo >>" + deviceInfo);
				// handlerGlobal is static and is set only in sendDeviceInfo, so it is checked
				// before use.
				if (handlerGlobal != null)
					sendMessage(handlerGlobal, DEVICE_INFO_CODE, deviceInfo);
				else
					Log.d(TAG, "Handler is null");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * getApplicationInfo throws NameNotFoundException when the package is absent, which yields
	 * false.
	 */
	private boolean isPackageInstalled(Context context, String pkgName) {
		boolean status = false;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getApplicationInfo(pkgName, 0);
			status = true;
		} catch (PackageManager.NameNotFoundException e) {
			PrintLog.e("error finding CybeTra SDK" + e);
		}
		return status;
	}

	/**
	 * This registers a receiver to handle device info.
	 * deviceInfoReceiver is not registered when both persist.sys.devicemode
	 * and persist.sys.stdandroid are null, or when persist.sys.stdandroid is "true".
	 *
	 * @param ctx                The calling application context
	 * @param deviceInfoReceiver is Broadcast receiver for device info
	 * @return boolean, if registration is successful or not
	 */
	public boolean registerDeviceInfoReceiver(Context ctx, BroadcastReceiver deviceInfoReceiver) {

		// checking whether the device is running in CybeTra or Standard android
		// mode
		String deviceMode = readSystemProperty("persist.sys.devicemode");
		String persist_sys_stdandroid = readSystemProperty("persist.sys.stdandroid");
		// Registration is refused when neither mode property is available, or when the device runs
		// in standard Android mode.
		if ((deviceMode == null) && (persist_sys_stdandroid == null)) {
			return false;
		} else if ((persist_sys_stdandroid.equals("true"))) {
			return false;
		}
		IntentFilter intentFilter = new IntentFilter();

		// registration for device info change listener
		String SET_DEVICE_INFO_ACTION = "com.elotouch.ic.athens.SET_DEVICE_INFO";
		// Null arguments are reported as a false return rather than an exception.
		if (ctx == null) {
			Log.e(TAG, "registerDeviceInfoReceiver - ctx is null");
			return false;
		}
		if (deviceInfoReceiver == null) {
			Log.e(TAG, "registerDeviceInfoReceiver - deviceInfoReceiver is null");
			return false;
		}
		intentFilter.addAction(SET_DEVICE_INFO_ACTION);
		// Negative priority places this receiver after default-priority receivers of the same
		// ordered broadcast.
		intentFilter.setPriority(-100);
		try {
			// Any registration failure is reported as false instead of being thrown.
			ctx.registerReceiver(deviceInfoReceiver, intentFilter);
		} catch (Exception ex) {
			Log.e(TAG, "registerDeviceInfoReceiver - Exception");
			return false;
		}
		return true;
	}

	/**
	 * This unregister the deviceInfoReceiver based on below condition
	 * 1. if persist.sys.devicemode - returns one of the value of modes (i.e connect, core and control)
	 *
	 * @param ctx                The calling application context
	 * @param deviceInfoReceiver The receiver to unregister
	 * @return boolean, if unregistration is successful or not
	 */
	public boolean unregisterDeviceInfoReceiver(Context ctx, BroadcastReceiver deviceInfoReceiver) {

		// checking whether the device is running in CybeTra or Standard android
		// mode
		String deviceMode = readSystemProperty("persist.sys.devicemode");

		// unregistering the device info change listener
		if (!deviceMode.isEmpty() && !deviceMode.equals(null) && (deviceMode.equals("core") || deviceMode.equals("connect") || deviceMode.equals("control"))) {

			// Reached only when persist.sys.devicemode is core, connect or control; any other mode
			// returns false without touching the receiver.
			if (ctx == null) {
				Log.e(TAG, "unregisterDeviceInfoReceiver - ctx is null");
				return false;
			}
			if (deviceInfoReceiver == null) {
				Log.e(TAG, "unregisterDeviceInfoReceiver - deviceInfoReceiver is null");
				return false;
			}
			try {
				// Unregistering a receiver that was never registered throws, which is reported as
				// false.
				ctx.unregisterReceiver(deviceInfoReceiver);
			} catch (Exception ex) {
				Log.e(TAG, "unregisterDeviceInfoReceiver - Exception");
				return false;
			}

			return true;
		} else {
			return false;
		}
	}
}
