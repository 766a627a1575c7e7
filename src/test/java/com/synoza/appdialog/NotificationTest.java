/*
 * Robolectric tests that drive the notification commands through the page bridge and check what
 * lands in the shadow NotificationManager and AlarmManager. setUp installs a WorkManager before
 * starting the app through the splash screen, and tearDown removes it again. A scheduled
 * notification goes to an exact alarm when ShadowAlarmManager allows exact alarms, and to a worker
 * otherwise. That flag is static, so each scheduling test sets it itself before scheduling.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.TestHost.lastScript;
import static com.synoza.appdialog.TestHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.synoza.util.Utility;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private AppdialogApplication app;
    private WebViewActivity activity;

    @Before
    public void setUp() {
        app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        // Both executors run each task directly on the thread that hands it over, so enqueued work
        // does not wait for a thread pool.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // Installed before startApp, so any work the app enqueues while starting goes to this
        // instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        activity = TestHost.startApp();
    }

    @After
    public void tearDown() {
        // Clears the delegate so the next test's setUp builds a fresh one for its own application.
        WorkManagerImpl.setDelegate(null);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Formats a time the given number of seconds from now with Utility's date format, so
     * inSeconds(-3600) is an hour ago; multiplying by 1000L keeps the product in long.
     */
    private static String inSeconds(int seconds) {
        return Utility.DateToString(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    /**
     * datetime and frequency are left out of the JSON when null, so schedule("n5", null, "none")
     * sends params with no datetime key at all.
     */
    private void schedule(String id, String datetime, String frequency) throws Exception {
        send("{\"command\":\"scheduleNotification\",\"params\":{\"id\":\"" + id + "\",\"title\":\"T\",\"body\":\"B\",\"landingPage\":\"news.html\""
                + (datetime == null ? "" : ",\"datetime\":\"" + datetime + "\"") + (frequency == null ? "" : ",\"frequency\":\"" + frequency + "\"") + "}}");
    }

    @Test
    public void shownNotificationOpensItsLandingPageAndIsRemoved() throws Exception {
        // The numeric id 7 is what removeNotification names below to take this notification away.
        send("{\"command\":\"showNotification\",\"params\":{\"id\":7,\"sticky\":true,\"title\":\"Hello\",\"text\":\"World\",\"landingPage\":\"news.html\","
                + "\"timeoutMs\":60000,\"channelId\":\"c\",\"channelName\":\"C\"}}");

        Notification notification = notifications().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        // The tap target is a PendingIntent; its shadow gives back the Intent it wraps, which
        // reopens the app at the splash screen with the landing page as an extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("news.html", tap.getStringExtra("landingPage"));

        send("{\"command\":\"removeNotification\",\"params\":{\"id\":7}}");
        assertEquals(0, notifications().size());
    }

    @Test
    public void scheduledNotificationWithoutExactAlarmsRunsTheWorker() throws Exception {
        // Without exact alarms the notification is left to the worker, so nothing is shown yet and
        // no alarm is set.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        schedule("n1", inSeconds(2), null);
        assertEquals(0, notifications().size());

        // Each round runs the main looper for 50 ms and then sleeps 50 ms of real time, so the
        // two-second delay really passes.
        TestHost.waitFor(() -> notifications().size() == 1);

        assertEquals("T", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void scheduledNotificationWithExactAlarmsFiresThroughTheAlarmManager() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        schedule("n2", inSeconds(60), "daily");

        // inSeconds is called again here, a little later than at scheduling, hence the one-second
        // tolerance.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(Utility.StringToDate(inSeconds(60)).getTime(), alarm.triggerAtTime, 1000);
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // A "daily" notification sets its next alarm 24 * 3600 * 1000 = 86,400,000 ms after the
        // trigger time that just fired.
        assertEquals(alarm.triggerAtTime + 24 * 3600 * 1000L, alarms().peekNextScheduledAlarm().triggerAtTime);

        Notification notification = notifications().get(0);
        assertEquals("B", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's landing page reaches WebViewActivity
        GeckoSession.LOADED.clear();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The landing page has to exist in the app's file folder for the tap to load it.
        java.nio.file.Files.write(new java.io.File(app.getOperationFileHelper().getFileFolder(), "news.html").toPath(), "n".getBytes());
        TestHost.follow(WebViewActivity.class, tap);
        assertTrue(GeckoSession.LOADED.get(0).endsWith("/files/app/news.html"));
    }

    @Test
    public void cancelledNotificationDoesNotFire() throws Exception {
        // n3 is set while exact alarms are allowed, so it gets an alarm; n4 is set after the flag
        // is turned off, so it goes to the worker.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        schedule("n3", inSeconds(60), "none");
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        schedule("n4", inSeconds(2), "none");

        send("{\"command\":\"deleteNotification\",\"params\":{\"id\":\"n3\"}}");
        send("{\"command\":\"deleteNotification\",\"params\":{\"id\":\"n4\"}}");
        // The real sleep lets n4's two-second delay pass, and the idle runs three seconds of
        // looper time, so either notification would have shown by now.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(0, notifications().size());
    }

    @Test
    public void notificationWithoutDatetimeIsNotScheduledAndOneInThePastShowsAtOnce() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        schedule("n5", null, "none");
        // Ten seconds of looper time pass and still nothing is shown for a notification with no
        // datetime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, notifications().size());

        // An hour in the past shows at once, after a single idle.
        schedule("n6", inSeconds(-3600), "none");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
    }

    @Test
    public void permissionCommandsAnswerTheirCallbacks() throws Exception {
        send("{\"command\":\"checkNotificationPermission\",\"callback\":\"cb\"}");
        // No POST_NOTIFICATIONS grant has been given yet, so the check answers "N".
        assertEquals("cb(JSON.stringify({\"permission\":\"N\"}))", lastScript());

        send("{\"command\":\"requestNotificationPermission\",\"callback\":\"asked\"}");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Plays the system's answer by granting the permission and calling back with the request
        // code the activity used.
        activity.onRequestPermissionsResult(WebViewActivity.MY_POST_NOTIFICATIONS_PERMISSIONS,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // This callback gets its JSON as a quoted string, not through JSON.stringify as the check
        // above does.
        assertEquals("asked('{\"permission\":\"Y\"}')", lastScript());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        send("{\"command\":\"getIsAbleExactAlarms\",\"callback\":\"cb\"}");
        assertEquals("cb(JSON.stringify({\"isAbleExactAlarms\":\"N\"}))", lastScript());
        send("{\"command\":\"requestExactAlarmPermission\",\"callback\":\"cb\"}");
        // With exact alarms refused, the request opens the system screen for allowing them.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());
    }
}
