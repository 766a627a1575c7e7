/*
 * Schedules and shows local notifications through WorkManager. The static schedule methods enqueue
 * this worker once or daily, with a tag and input data holding title, text, landingpage and id.
 * cancelReminder drops all work carrying a tag, one-time and daily alike. When the work runs,
 * doWork reads that data and posts a notification whose tap opens WebViewActivity at the landing
 * page.
 */
package com.synoza.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class NotificationHandler extends Worker {
    public NotificationHandler(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void scheduleReminder(long duration, Data data, String tag) {
        // duration is the delay in milliseconds between enqueueing and the run of doWork.
        OneTimeWorkRequest notificationWork = new OneTimeWorkRequest.Builder(NotificationHandler.class)
                .setInitialDelay(duration, TimeUnit.MILLISECONDS)
                .addTag(tag)
                .setInputData(data)
                .build();


        WorkManager instance = WorkManager.getInstance();
        instance.enqueue(notificationWork);
    }

    public static void scheduleDailyReminder(long duration, Data data, String tag) {

        // Create a PeriodicWorkRequest. The repeat interval must be
        // at least PeriodicWorkRequest.MIN_PERIOD_MILLIS (15 minutes).
        PeriodicWorkRequest dailyNotificationWork =
                new PeriodicWorkRequest.Builder(NotificationHandler.class, 1, TimeUnit.DAYS)
                          .setInitialDelay(duration, TimeUnit.MILLISECONDS)
                          .addTag(tag)
                          .setInputData(data)
                          .build();

// Enqueue the work.
        WorkManager.getInstance().enqueue(dailyNotificationWork);
    }

    public static void cancelReminder(String tag) {
        WorkManager instance = WorkManager.getInstance();
        instance.cancelAllWorkByTag(tag);
    }

    @Override
    public Result doWork() {
        String title = getInputData().getString("title");
        String text = getInputData().getString("text");
        String landingpage = getInputData().getString("landingpage");
        // id is stored as a long and narrowed to int, which keeps the low 32 bits, so 4294967297
        // becomes 1; a missing id gives 0.
        int id = (int) getInputData().getLong("id", 0);
        sendNotification(title, text, landingpage, id);
        // Reached only if sendNotification returns without throwing; an exception there ends
        // doWork before this line.
        return Result.success();
    }

    private void sendNotification(String title, String text, String landingpage, int id) {

        //Create Notification using NotificationCompat.Builder
        Intent intent = new Intent(this.getApplicationContext(), WebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", id);
        intent.putExtra("landingPage", landingpage);
        // The same landing page is stored under both extra keys.
        intent.putExtra("landingPageFG", landingpage);
        // The mask keeps the low 28 bits of the clock, giving a non-negative int below 268435456.
        // A different request code each millisecond keeps PendingIntents apart, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification.
        int requestcode = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), requestcode, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager)
                this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        NotificationChannel channel = new NotificationChannel("default",
                "Default",
                NotificationManager.IMPORTANCE_DEFAULT);
        // Creating a channel with an id that already exists keeps the existing channel, so
        // repeating this on every run leaves it in place.
        Objects.requireNonNull(notificationManager).createNotificationChannel(channel);


        // Use the dedicated noti_icon if the package has one, otherwise the app icon.
        int dedicatedIcon =  this.getApplicationContext().getResources().getIdentifier("noti_icon", "mipmap", this.getApplicationContext().getPackageName());
        // getIdentifier returns 0 when the package has no noti_icon mipmap, which selects this
        // fallback.
        int standardIcon = R.mipmap.icon;
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this.getApplicationContext(), "default")
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(dedicatedIcon > 0 ? dedicatedIcon : standardIcon).setAutoCancel(true);
        notification.setColor(this.getApplicationContext().getResources().getColor(R.color.gray_dark));

        if (notificationManager != null) {
            // A notification posted with the same id replaces the one already shown.
            notificationManager.notify(id, notification.build());
        }
    }
}
