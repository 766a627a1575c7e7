package com.synoza.appdialog;

import android.content.Context;

import org.mozilla.geckoview.GeckoRuntime;

/**
 * The one GeckoRuntime of the app: a process may hold only one.
 */
public class GeckoRuntimeProvider {
	private static GeckoRuntime runtime;

	public static synchronized GeckoRuntime get(Context context) {
		if (runtime == null) {
			runtime = GeckoRuntime.create(context.getApplicationContext());
		}
		return runtime;
	}
}
