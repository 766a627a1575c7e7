/*
 * Stores each scheduled notification as a JSON string in private preferences under its id and arms
 * an exact wake-up alarm whose PendingIntent is keyed by that id. Callers add, replace or remove
 * entries, and reschedule() re-arms every stored entry from its saved datetime. When an alarm
 * fires, Receiver deletes the entry, stores it again one day later if its frequency is "daily",
 * and passes its fields to NotificationHandler.
 */
package com.synoza.appdialog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Data;

import com.synoza.util.NotificationHandler;
import com.synoza.util.Utility;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the scheduled notifications and sets an exact alarm for each; when it fires, the receiver hands
 * the notification to NotificationHandler.
 */
public class AlarmHelper {
	private static final String LOG_TAG = "AlarmHelper";
	private static final String PREFERENCES_NAME = "scheduledNotifications";

	private final Context context;

	public AlarmHelper(Context context) {
		// The application context is kept, so the helper holds no activity.
		this.context = context.getApplicationContext();
	}

	private static SharedPreferences store(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	// datetime as yyyyMMddHHmmss
	public void addOrUpdateScheduledNotification(String id, String title, String text, String landingpage, String datetime, String frequency) {
		JSONObject notification = new JSONObject();
		try {
			notification.put("title", title).put("text", text).put("landingpage", landingpage)
					.put("datetime", datetime).put("frequency", frequency);
		} catch (JSONException e) {
			Log.w(LOG_TAG, "Could not store notification " + id);
			return;
		}
		// The entry is stored before the alarm is set so that Receiver finds it; an existing id is
		// overwritten, and the alarm's matching PendingIntent replaces the earlier alarm.
		store(context).edit().putString(id, notification.toString()).apply();
		setAlarm(id, datetime);
	}

	public void removeNotification(String id) {
		// Cancelling works because pendingIntent(id) rebuilds the same component and request code
		// that setAlarm used.
		getAlarmManager().cancel(pendingIntent(id));
		store(context).edit().remove(id).apply();
	}

	// Sets the alarms of all stored notifications again
	public void reschedule() {
		for (String id : store(context).getAll().keySet()) {
			try {
				setAlarm(id, new JSONObject(store(context).getString(id, "{}")).getString("datetime"));
			} catch (JSONException e) {
				Log.w(LOG_TAG, "Stored notification " + id + " is broken");
			}
		}
	}

	private void setAlarm(String id, String datetime) {
		Date date = Utility.StringToDate(datetime);
		// An unparsable datetime leaves the entry stored but without an alarm.
		if (date == null) {
			Log.w(LOG_TAG, "Cannot schedule notification " + id + " at " + datetime);
			return;
		}
		// A time in the past fires at once
		getAlarmManager().setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent(id));
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private PendingIntent pendingIntent(String id) {
		Intent intent = new Intent(context, Receiver.class).putExtra("id", id);
		// FLAG_UPDATE_CURRENT refreshes the "id" extra of an existing match, and newer Android
		// versions require a mutability flag such as FLAG_IMMUTABLE.
		return PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Posts the stored notification whose alarm fired.
	 */
	public static class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra("id");
			// A missing id, or an entry already removed, posts nothing.
			String stored = id != null ? store(context).getString(id, null) : null;
			if (stored == null) {
				return;
			}
			// Removed first, so a one-off notification is posted once; a daily one is written back
			// under the same id below.
			store(context).edit().remove(id).apply();
			try {
				JSONObject notification = new JSONObject(stored);
				if ("daily".equals(notification.optString("frequency"))) {
					// Comes again the same time the next day
					Date next = new Date(Utility.StringToDate(notification.getString("datetime")).getTime() + 24 * 60 * 60 * 1000L);
					new AlarmHelper(context).addOrUpdateScheduledNotification(id, notification.optString("title"), notification.optString("text"),
							notification.optString("landingpage", null), Utility.DateToString(next), "daily");
				}
				Data data = new Data.Builder()
						.putString("title", notification.optString("title"))
						.putString("text", notification.optString("text"))
						.putString("landingpage", notification.optString("landingpage", null))
						.putLong("id", id.hashCode())
						.build();
				NotificationHandler.scheduleReminder(0, data, id);
			} catch (JSONException e) {
				// The entry was already removed, so a broken one is dropped for good.
				Log.w(LOG_TAG, "Stored notification " + id + " is broken");
			}
		}
	}
}
