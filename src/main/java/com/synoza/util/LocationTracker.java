/*
 * Lets callers start and stop a source of location fixes.
 */
package com.synoza.util;

import android.location.Location;

public interface LocationTracker {
	interface LocationUpdateListener {
		void onUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime);
	}

	void start(LocationUpdateListener listener);

	void stop();
}
