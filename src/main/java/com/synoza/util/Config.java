package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * The app's settings: the one SharedPreferences file and the values sent to the server.
 */
public class Config {
	public static final String VALUE_OS_VERSION = "android-" + Build.VERSION.RELEASE;
	private static final String PREFERENCES_NAME = "appdialog";

	public static SharedPreferences getActivityPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
