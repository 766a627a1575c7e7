/*
 * Queries and sets the device's push switch at the server and mirrors it in the shared
 * preferences. Both server calls go through request, which posts the action, app id, uuid and
 * token, plus the active flag for a set, to the server request URL. setActiveState stores the
 * local flag only after the server answers "success", and getFcmState reads it back.
 */
package com.synoza.appdialog.fcm;

import android.content.Context;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.util.Config;
import com.synoza.util.JSONParser;

import java.util.HashMap;

/**
 * The device's push state: asked of and set at the server, and kept locally.
 */
public class FcmRegisterManager {
	private static final String LOG_TAG = "FcmRegisterManager";

	private static String request(Context context, String action, String uuid, String token, String active) {
		AppdialogApplication appdialogApplication = (AppdialogApplication) context.getApplicationContext();
		HashMap<String, String> params = new HashMap<>();
		params.put("action", action);
		params.put("app", appdialogApplication.getServerXMLInfo().getAppId());
		params.put("uuid", uuid);
		params.put("token", token);
		if (active != null) {
			params.put("active", active);
		}
		try {
			// Any failure ends in the catch and yields null, including a null answer, which trim
			// can't take.
			return new JSONParser().makeHttpRequest(appdialogApplication.getServerRequestUrl(), "POST", params).trim();
		} catch (Exception e) {
			Log.w(LOG_TAG, "Push state request failed: " + e.getLocalizedMessage());
			return null;
		}
	}

	// "Y" or "N" as the server keeps it, null when it can't be asked
	public static String getActiveState(Context context, String uuid, String token) {
		return request(context, "getpushstate", uuid, token, null);
	}

	// The server's answer ("success")
	public static String setActiveState(boolean active, Context context, String uuid, String token) {
		String response = request(context, "setpushstate", uuid, token, active ? "Y" : "N");
		if ("success".equals(response)) {
			setFcmState(context, active);
		}
		return response;
	}

	public static void setFcmState(Context context, boolean active) {
		Config.getActivityPreferences(context).edit().putBoolean("fcmState", active).apply();
	}

	public static boolean getFcmState(Context context) {
		// A device that never stored a state counts as switched on.
		return Config.getActivityPreferences(context).getBoolean("fcmState", true);
	}
}
