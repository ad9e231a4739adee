package com.cybetra.homesdk.systemManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cybetra.homesdk.common.PrintLog;
import com.cybetra.homesdk.consts.Consts;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A network configuration of the device: the fields read from the configuration CSV, kept in the
 * SDK's shared preferences and handed, field by field, to the network setup of com.elo.secure
 * (System's ACTION_CONFIG_ELO_NETWORK_CFG to ELO_NTWK_API_PKG_CLASS).
 */
public class EloNetworkConfiguration {

	private static final String PREFS_NAME = "elo_network_config";
	private static final String KEY_NETWORK_CONFIG = "network_config";

	private JSONObject config = new JSONObject();

	/** The configuration saved last, the one the device was set up with; empty if none. */
	public static EloNetworkConfiguration getCurrentEloNetworkConfigObj(Context ctx) {
		EloNetworkConfiguration current = new EloNetworkConfiguration();
		String saved = prefs(ctx).getString(KEY_NETWORK_CONFIG, "{}");
		try {
			current.config = new JSONObject(saved);
		} catch (JSONException e) {
			PrintLog.e("getCurrentEloNetworkConfigObj: " + e);
		}
		return current;
	}

	public void setCurrentEloNetworkConfigObj(Context ctx, JSONObject json) {
		config = json == null ? new JSONObject() : json;
	}

	public void saveNetworkConfSharedPref(Context ctx, JSONObject json) {
		prefs(ctx).edit().putString(KEY_NETWORK_CONFIG, String.valueOf(json)).apply();
	}

	/** Sends the configuration to the device's network setup, each field as an extra of its name. */
	public void processEloNetworkConfigSetup(Context ctx, String accessToken) {
		Intent intent = Consts.getEloIntentWithFlag(ctx, accessToken, System.ACTION_CONFIG_ELO_NETWORK_CFG);
		Iterator<String> names = config.keys();
		while (names.hasNext()) {
			String name = names.next();
			intent.putExtra(name, config.optString(name));
		}
		intent.setClassName(System.ELO_API_PKG, System.ELO_NTWK_API_PKG_CLASS);
		PrintLog.d("processEloNetworkConfigSetup fields: " + config.names());
		ctx.startService(intent);
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
