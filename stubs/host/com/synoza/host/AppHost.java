// The app's host for the start command: Robolectric plays the device. It launches the launcher activity
// as the launcher would, follows the activities the app starts, plays the page and the user from a
// script, and prints what the app does. It supplies no class, layout or resource of the app.
package com.synoza.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ActivityTaskManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IActivityTaskManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.util.OperationFileHelper;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ActivityStarts.class)
public class AppHost {
    // The device's activity manager: an activity started around the instrumentation (startActivityIfNeeded) is
    // started as others are
    @Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
    public static class ActivityStarts {
        @Implementation
        protected static IActivityTaskManager getService() {
            IActivityTaskManager system = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
            // Unlike the device's ActivityTaskManager, whose service is the system's, this one
            // answers every call from a Robolectric deep proxy; for a startActivity not reached
            // through execStartActivity, it also starts a copy of the given intent, with
            // FLAG_ACTIVITY_NEW_TASK, through the application, so that start shows up among the
            // application's started activities and is followed like the rest.
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(), new Class<?>[]{IActivityTaskManager.class}, (proxy, method, args) -> {
                if (method.getName().equals("startActivity")
                        && StackWalker.getInstance().walk(frames -> frames.noneMatch(frame -> frame.getMethodName().equals("execStartActivity")))) {
                    app().startActivity(new Intent((Intent) args[3]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return method.invoke(system, args);
            });
        }
    }

    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private final java.util.Set<ActivityController<? extends Activity>> finished = new java.util.HashSet<>();
    private int loaded, posted, toasts, dialogs;
    private Intent lastRequest;
    // The notifications shown, by key, the one posted last at the end
    private final Map<String, StatusBarNotification> shownNotifications = new LinkedHashMap<>();
    private final Map<String, Long> shownAt = new java.util.HashMap<>();
    private Object vibration;

    @Test
    public void run() throws Exception {
        String server = System.getProperty("server", "");
        String script = System.getProperty("script", "");
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        // The device has an app that views any file
        ComponentName viewer = new ComponentName("device.viewer", "device.viewer.View");
        IntentFilter viewAnything = new IntentFilter(Intent.ACTION_VIEW);
        viewAnything.addCategory(Intent.CATEGORY_DEFAULT);
        viewAnything.addDataType("*/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, viewAnything);
        Robolectric.setupContentProvider(DeviceFiles.class, DeviceFiles.AUTHORITY);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("launch " + launcher.getComponent().getShortClassName());
        start(launcher);
        settle(200);
        if (!server.isEmpty()) {
            URL url = new URL(server);
            File info = new File(app.getOperationFileHelper().getFileFolder(), "info.xml");
            OperationFileHelper.updateXMLFile(info, "serverprotocol", url.getProtocol());
            OperationFileHelper.updateXMLFile(info, "servername", url.getAuthority());
            app.readServerXMLInfo();
            say("server " + app.getServerRequestUrl());
        }
        if (!script.isEmpty()) {
            for (String line : Files.readAllLines(Paths.get(script))) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    say("> " + line.trim());
                    step(line.trim());
                    settle(200);
                }
            }
        }
        settle(200);
    }

    private void step(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        if (line.startsWith("{")) {
            WebExtension.Port.active.receive(new JSONObject(line));
        } else if (line.startsWith("tap notification")) {
            tapNotification(line.substring(16).trim());
        } else if (words[0].equals("tap")) {
            tap(arg);
        } else if (words[0].equals("open") || words[0].equals("nfc")) {
            // The device opens a link, or reads an NFC tag (its id in hex) that carries one
            String[] parts = arg.split("\\s+");
            Intent intent = new Intent(words[0].equals("open") ? Intent.ACTION_VIEW : NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(parts[0]));
            if (words[0].equals("open")) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
            } else {
                intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(HexFormat.of().parseHex(parts[1]), new int[0], new Bundle[0], 0L));
            }
            ResolveInfo taker = app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (taker == null || !taker.activityInfo.packageName.equals(app().getPackageName())) {
                say("went to another app: " + intent);
            } else {
                intent.setComponent(new ComponentName(taker.activityInfo.packageName, taker.activityInfo.name));
                say(words[0] + " " + intent.getComponent().getShortClassName() + " " + intent.getData());
                start(intent);
            }
        } else if (words[0].equals("click")) {
            String[] parts = arg.split("\\s+");
            GeckoSession.active.click(parts[0], parts.length > 1 && parts[1].equals("new")
                    ? GeckoSession.NavigationDelegate.TARGET_WINDOW_NEW : GeckoSession.NavigationDelegate.TARGET_WINDOW_CURRENT);
        } else if (words[0].equals("back")) {
            top().get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else if (words[0].equals("pause")) {
            top().pause();
        } else if (words[0].equals("resume")) {
            top().resume();
        } else if (words[0].equals("grant") || words[0].equals("deny")) {
            answerPermissions(words[0].equals("grant"));
        } else if (words[0].equals("location")) {
            String[] latLon = arg.split("\\s+");
            locate(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
        } else if (words[0].equals("camera")) {
            // The camera app saves its picture where the app asked, and returns
            Uri target = lastRequest.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = app().getContentResolver().openOutputStream(target)) {
                out.write(Files.readAllBytes(Paths.get(arg)));
            }
            answer(Activity.RESULT_OK, null);
        } else if (words[0].equals("pick")) {
            // The picker hands the chosen files as content of the device
            Intent picked = new Intent();
            String[] paths = arg.split("\\s+");
            ClipData clip = ClipData.newRawUri("picked", DeviceFiles.uri(new File(paths[0])));
            for (int i = 1; i < paths.length; i++) {
                clip.addItem(new ClipData.Item(DeviceFiles.uri(new File(paths[i]))));
            }
            if (paths.length == 1) {
                picked.setData(DeviceFiles.uri(new File(paths[0])));
            } else {
                picked.setClipData(clip);
            }
            answer(Activity.RESULT_OK, picked);
        } else if (words[0].equals("location-off")) {
            LocationManager locationManager = (LocationManager) top().get().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        } else if (words[0].equals("exact-alarms")) {
            ShadowAlarmManager.setCanScheduleExactAlarms(arg.equals("on"));
        } else if (words[0].equals("wait")) {
            settle(arg.isEmpty() ? 2000 : Integer.parseInt(arg));
        } else {
            say("unknown step: " + line);
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    // The device gets a GPS fix (each activity has its own location manager in Robolectric)
    private void locate(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) top().get().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(locationManager).simulateLocation(location);
    }

    // The app that was started for a result (camera, picker) returns it to the activity on top, which asked
    private void answer(int resultCode, Intent data) {
        shadowOf(top().get()).receiveResult(lastRequest, resultCode, data);
    }

    // The user answers the permission request of the activity on top
    private void answerPermissions(boolean grant) {
        Activity activity = top().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    // Taps a button of the dialog shown last: positive, negative, neutral, or a view id of its own layout
    private void tap(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && button.matches("positive|negative|neutral")) {
            int which = button.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                    : button.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            Context context = dialog.getContext();
            View view = dialog.findViewById(context.getResources().getIdentifier(button, "id", context.getPackageName()));
            view.performClick();
        }
    }

    // The user taps the notification shown last, or the one with this title: the device sends its content intent
    private void tapNotification(String title) throws Exception {
        StatusBarNotification tapped = null;
        for (StatusBarNotification notification : shownNotifications.values()) {
            if (title.isEmpty() || title.equals(String.valueOf(notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                tapped = notification;
            }
        }
        if (tapped == null) {
            say("no notification " + title);
            return;
        }
        if ((tapped.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            app().getSystemService(NotificationManager.class).cancel(tapped.getTag(), tapped.getId());
        }
        tapped.getNotification().contentIntent.send();
    }

    // The activity on top: the one started last that isn't finishing (a link's splash screen finishes at once)
    private ActivityController<? extends Activity> top() {
        for (int i = running.size() - 1; i > 0; i--) {
            if (!running.get(i).get().isFinishing()) {
                return running.get(i);
            }
        }
        return running.get(0);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : running) {
                controller.get().finish();
            }
        }
        for (ActivityController<? extends Activity> controller : running) {
            if (!controller.get().isFinishing() && controller.get().getClass() == type
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
                controller.newIntent(intent);
                return;
            }
        }
        running.add(Robolectric.buildActivity(type, intent).setup());
    }

    // Runs the main thread and the app's background work for a while, printing what happens
    private void settle(int millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            // The device's clock keeps up with the time passed, so delayed work and alarms come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            report();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void report() throws ClassNotFoundException {
        AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                say("activity " + intent.getComponent().getShortClassName() + extras(intent));
                start(intent);
            } else {
                say("intent " + intent.getAction() + " " + (intent.getData() != null ? intent.getData() : "") + extras(intent));
                lastRequest = intent;
            }
        }
        // Alarms go off when their time has come
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.triggerAtTime <= System.currentTimeMillis()) {
                say("alarm goes off " + shadowOf(alarm.operation).getSavedIntent().getExtras());
                alarms.fireAlarm(alarm);
            }
        }
        for (ActivityController<? extends Activity> controller : running) {
            if (controller.get().isFinishing() && finished.add(controller)) {
                say("finished " + controller.get().getLocalClassName());
            }
        }
        for (; loaded < GeckoSession.LOADED.size(); loaded++) say("page loaded " + GeckoSession.LOADED.get(loaded));
        for (; posted < WebExtension.Port.POSTED.size(); posted++) say("posted to page " + WebExtension.Port.POSTED.get(posted));
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) say("toast " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
        for (; dialogs < shownDialogs.size(); dialogs++) say("dialog " + describe(shownDialogs.get(dialogs)));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        StatusBarNotification[] active = shadowOf(manager).getActiveNotifications();
        Arrays.sort(active, Comparator.comparingLong(StatusBarNotification::getPostTime));
        Map<String, StatusBarNotification> now = new LinkedHashMap<>();
        for (StatusBarNotification notification : active) {
            // The device takes a notification away when its timeout has passed since it was posted
            StatusBarNotification seen = shownNotifications.get(notification.getKey());
            long timeout = notification.getNotification().getTimeoutAfter();
            if (timeout > 0 && seen != null && seen.getNotification() == notification.getNotification()
                    && shownAt.get(notification.getKey()) + timeout <= System.currentTimeMillis()) {
                manager.cancel(notification.getTag(), notification.getId());
            } else {
                now.put(notification.getKey(), notification);
            }
        }
        for (StatusBarNotification old : new ArrayList<>(shownNotifications.values())) {
            if (!now.containsKey(old.getKey())) {
                shownNotifications.remove(old.getKey());
                say("notification removed " + describe(old.getNotification()));
            }
        }
        for (StatusBarNotification notification : now.values()) {
            StatusBarNotification old = shownNotifications.remove(notification.getKey());
            shownNotifications.put(notification.getKey(), notification);
            if (old == null || old.getNotification() != notification.getNotification()) {
                shownAt.put(notification.getKey(), System.currentTimeMillis());
                say("notification " + describe(notification.getNotification()));
            }
        }
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        if (vibrator.getVibrationAttributesFromLastVibration() != vibration) {
            vibration = vibrator.getVibrationAttributesFromLastVibration();
            say("vibrate " + vibrator.getMilliseconds() + " ms");
        }
    }

    private static String describe(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static String describe(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            TextView message = dialog.findViewById(android.R.id.message);
            return shadowOf((AlertDialog) dialog).getTitle() + ": " + (message != null ? message.getText() : "");
        }
        return dialog.getClass().getSimpleName();
    }

    private static String extras(Intent intent) {
        return intent.getExtras() != null ? " " + intent.getExtras() : "";
    }

    private static void say(String text) {
        System.out.println("[app] " + text);
    }
}
