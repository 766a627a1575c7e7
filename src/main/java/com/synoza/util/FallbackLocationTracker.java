/*
 * Feeds location fixes from the GPS and network providers to one listener. start registers this
 * object with each enabled provider, asking for a fix every second with no minimum distance and
 * delivering on the main looper, and stop removes it from both. onLocationChanged filters each fix
 * and passes the previously accepted fix and its time along with the new one.
 */
package com.synoza.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Tracks the location with the GPS provider and falls back on the network provider: the listener gets
 * every fix from either, the GPS one preferred while it is recent.
 */
public class FallbackLocationTracker implements LocationTracker, LocationListener {
	private static final String LOG_TAG = "FallbackLocationTracker";
	private static final long GPS_PREFERRED_MS = 60 * 1000;

	private final LocationManager locationManager;
	private LocationUpdateListener listener;
	private Location lastLocation;
	private long lastTime;

	public FallbackLocationTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void start(LocationUpdateListener listener) {
		this.listener = listener;
		// A provider that is off at start is never registered later, because the empty
		// onProviderEnabled does not add it.
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
				}
			} catch (SecurityException e) {
				Log.w(LOG_TAG, "No permission for " + provider);
			}
		}
	}

	@Override
	public void stop() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Times are wall-clock millis of arrival, not the fix's own time, and lastTime moves only
		// on accepted fixes. Example: a GPS fix is accepted at 0 s, a network fix at 30 s is
		// dropped, and a network fix at 70 s is accepted since 70 000 is not below 60 000.
		long now = System.currentTimeMillis();
		// A network fix does not replace a recent GPS fix
		if (lastLocation != null && LocationManager.GPS_PROVIDER.equals(lastLocation.getProvider())
				&& !LocationManager.GPS_PROVIDER.equals(location.getProvider()) && now - lastTime < GPS_PREFERRED_MS) {
			return;
		}
		Location oldLocation = lastLocation;
		long oldTime = lastTime;
		lastLocation = location;
		lastTime = now;
		if (listener != null) {
			listener.onUpdate(oldLocation, oldTime, location, now);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
