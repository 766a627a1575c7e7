/*
 * Reads a one-time last known location when constructed, trying GPS first and the network provider
 * only if GPS gave nothing. It also offers a dialog that sends the user to the system location
 * settings. Nothing is updated afterwards, so a fresh reading needs a new instance.
 */
package com.synoza.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.synoza.appdialog.R;

/**
 * The last known location of the GPS provider, or else of the network provider.
 */
public class GPSTracker {
	private final Context context;
	private Location location;

	public GPSTracker(Context context) {
		this.context = context;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				// A disabled provider, or one with no cached fix, leaves location null, which is
				// what canGetLocation reports.
				if (location == null && locationManager.isProviderEnabled(provider)) {
					location = locationManager.getLastKnownLocation(provider);
				}
			} catch (SecurityException e) {
				Log.w("GPSTracker", "No permission for " + provider);
			}
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	/**
	 * Call only after canGetLocation returned true; with no fix this throws a
	 * NullPointerException.
	 */
	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	/**
	 * Asks the user to switch the location on in the system's settings.
	 */
	public void showSettingsAlert() {
		new AlertDialog.Builder(context, R.style.myAlertDialogStyle)
				.setTitle(R.string.title_info)
				.setMessage(R.string.location_settings)
				.setPositiveButton(R.string.proceed_btn, (dialog, which) -> context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
				.setNegativeButton(R.string.cancel_btn, (dialog, which) -> dialog.dismiss())
				.show();
	}
}
