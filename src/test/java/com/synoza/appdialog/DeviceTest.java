/*
 * Robolectric tests that drive the app's device features by sending JSON commands with
 * TestHost.send and checking the JavaScript callback script the app answers with, read back
 * through lastScript. Each test begins in setUp, which launches the app's activity, takes that
 * activity's location manager and registers the DeviceFiles content provider so test files can be
 * handed over as content URIs. Permission prompts are answered in a fixed order: the latest
 * dialog's positive button is clicked, permissions are granted on the application shadow,
 * onRequestPermissionsResult is called, and then the main looper is idled so callbacks posted to
 * it run before anything is checked.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.TestHost.lastScript;
import static com.synoza.appdialog.TestHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;

import com.synoza.host.DeviceFiles;
import com.synoza.util.Config;
import com.synoza.util.WebViewJavaScriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private AppdialogApplication app;
    private WebViewActivity activity;
    /**
     * Shadowing this manager lets tests switch providers on or off, set a last known fix and
     * simulate new fixes.
     */
    private LocationManager locationManager;

    @Before
    public void setUp() {
        app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        activity = TestHost.startApp();
        // The activity has its own location manager in Robolectric
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With DeviceFiles registered under its authority, URIs from DeviceFiles.uri(file) can be
        // opened through the content resolver, which the camera and chooser tests rely on.
        Robolectric.setupContentProvider(DeviceFiles.class, DeviceFiles.AUTHORITY);
    }

    /**
     * Builds a GPS-provider fix at the given coordinates, stamped with the current time, for
     * simulated or last-known locations.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Writes a blank ARGB_8888 bitmap of the given size into the cache folder as a JPEG at quality
     * 90. Tests only use its pixel dimensions, which they read back later with inJustDecodeBounds.
     */
    private File image(String name, int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void locationIsAnsweredAfterThePermissionIsAsked() throws Exception {
        // GPS is switched on so that locating is possible, and the request goes on to the consent
        // dialog instead of answering N at once.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        send("{\"command\":\"getIsAbleToLocate\",\"callback\":\"able\"}");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The grant goes to the application shadow and the result is also passed to the activity,
        // the way a real device reports an accepted prompt.
        shadowOf(app).grantPermissions(AppdialogApplication.LOCATION_PERMISSIONS);
        activity.onRequestPermissionsResult(WebViewActivity.MY_LOCATION_PERMISSIONS, AppdialogApplication.LOCATION_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The answer is posted to the main looper, so it only reaches lastScript after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("able('{\"isAbleToLocate\":\"Y\"}')", lastScript());

        send("{\"command\":\"getLocationData\",\"callback\":\"located\"}");
        // The simulated fix is delivered to whatever listener getLocationData registered, and that
        // produces the located callback.
        shadowOf(locationManager).simulateLocation(fix(52.5, 13.4));
        shadowOf(Looper.getMainLooper()).idle();

        // The callback has the form located(JSON.stringify(...)). The regex strips this wrapper,
        // and the outer object's "location" member is itself a JSON string, so it is parsed a
        // second time.
        JSONObject location = new JSONObject(new JSONObject(lastScript().replaceAll("^located\\(JSON.stringify\\((.*)\\)\\)$", "$1")).getString("location"));
        assertEquals(52.5, location.getDouble("latitude"), 1e-9);
        assertEquals(13.4, location.getDouble("longitude"), 1e-9);
    }

    @Test
    public void locationIsRefusedWhenOffOrDeniedBefore() throws Exception {
        // With GPS and network both off, the answer is N straight away and no dialog is shown.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        send("{\"command\":\"getIsAbleToLocate\",\"callback\":\"able\"}");
        assertEquals("able('{\"isAbleToLocate\":\"N\"}')", lastScript());

        // Network is switched back on so that only the stored "denied" preference can explain the
        // second N.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Config.getActivityPreferences(app).edit().putString("locationPermission", "denied").apply();
        // The recorded port messages are cleared so the answer checked next must come from this
        // second request.
        WebExtension.Port.POSTED.clear();
        send("{\"command\":\"getIsAbleToLocate\",\"callback\":\"able\"}");
        assertEquals("able('{\"isAbleToLocate\":\"N\"}')", lastScript());
    }

    @Test
    public void locationWithoutCallbackComesFromTheLastFixOrSaysItIsUnavailable() throws Exception {
        // Calling the bridge directly with no callback returns its answer as a string instead of
        // posting a script.
        WebViewJavaScriptInterface bridge = new WebViewJavaScriptInterface(activity, activity.getResources());
        shadowOf(app).grantPermissions(AppdialogApplication.LOCATION_PERMISSIONS);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Even with permission granted, two disabled providers give the error object.
        assertEquals("{\"error\":\"Location not available\"}", bridge.getLocationData());

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Once the network provider is enabled and holds a last known fix, that fix's latitude,
        // 48.1, comes back unchanged.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(48.1, 11.6));
        assertEquals(48.1, new JSONObject(bridge.getLocationData()).getDouble("latitude"), 1e-9);
    }

    // What the page reads from the picker's callback script: the JSON in its one string argument
    private static String chosen(String script) throws Exception {
        // Takes the text between the first '(' and the last ')', which is a quoted string literal,
        // and reads it as a string. That string is then parsed as JSON and printed again, giving
        // org.json's canonical form, which is why the expected values show escaped slashes such as
        // image\/jpeg.
        String argument = (String) new JSONTokener(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))).nextValue();
        return new JSONTokener(argument).nextValue().toString();
    }

    /**
     * Delivers RESULT_OK with the given data to the activity as the answer to request, then idles
     * the main looper so the follow-up work posted by the result handling finishes.
     */
    private static void answerTop(Activity activity, Intent request, Intent result) {
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraPictureIsResizedIntoTheUploadFolderKeepingItsAspect() throws Exception {
        send("{\"command\":\"openCamera\",\"params\":{},\"callback\":\"shot\"}");
        // When no resizeTo parameter is given, the started camera intent carries no resizeTo
        // extra.
        assertFalse(shadowOf(app).getNextStartedActivity().hasExtra("resizeTo"));
        send("{\"command\":\"openCamera\",\"params\":{\"resizeTo\":\"100\"},\"callback\":\"shot\"}");
        // The first started intent opens CameraActivity. Setting that activity up starts the
        // capture intent, and its EXTRA_OUTPUT URI is where the test writes a 400x200 JPEG,
        // standing in for the camera's picture.
        Intent start = shadowOf(app).getNextStartedActivity();
        Activity camera = Robolectric.buildActivity(CameraActivity.class, start).setup().get();
        Intent capture = shadowOf(app).getNextStartedActivity();
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(image("big.jpg", 400, 200).toPath()));
        }
        // The result data is null, so the picture can only be found through the output URI.
        answerTop(camera, capture, null);

        // Pulls the filePath value out of the callback script. That name is looked up in the
        // upload folder.
        String name = lastScript().replaceAll(".*filePath\":\"([^\"]*)\".*", "$1");
        assertTrue(lastScript().endsWith("\"fileType\":\"image/jpeg\"}');"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(app.getOperationFileHelper().getUploadFolder(), name).getPath(), size);
        // 400x200 with resizeTo 100 becomes 100x50: the longer side is brought to 100 and the 2:1
        // aspect ratio is kept.
        assertEquals(100, size.outWidth);
        assertEquals(50, size.outHeight);
    }

    @Test
    public void chosenPhotoIsResizedAndChosenDocumentsAreCopied() throws Exception {
        send("{\"command\":\"showFileChooser\",\"params\":{\"mode\":\"image\",\"resizeTo\":\"100\"},\"callback\":\"chosen\"}");
        answerTop(activity, shadowOf(app).getNextStartedActivity(), new Intent().setData(DeviceFiles.uri(image("tall.jpg", 100, 400))));
        assertEquals("{\"filePath\":\"tall.jpg\",\"fileType\":\"image\\/jpeg\"}", chosen(lastScript()));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(app.getOperationFileHelper().getUploadFolder(), "tall.jpg").getPath(), size);
        // The 100x400 image has its longer side, the height, brought to 100, so the width becomes
        // 100*100/400 = 25.
        assertEquals(25, size.outWidth);
        assertEquals(100, size.outHeight);
        send("{\"command\":\"showFileChooser\",\"params\":{\"mode\":\"image\"},\"callback\":\"chosen\"}");
        answerTop(activity, shadowOf(app).getNextStartedActivity(), new Intent().setData(DeviceFiles.uri(image("it\"s.jpg", 100, 400))));
        // The double quote in the name survives into filePath, escaped as it\"s.jpg.
        assertEquals("{\"filePath\":\"it\\\"s.jpg\",\"fileType\":\"image\\/jpeg\"}", chosen(lastScript()));
        // The same Options object is reused, and decoding overwrites outHeight. A height of 400
        // shows the image was copied without resizing when no resizeTo is given.
        BitmapFactory.decodeFile(new File(app.getOperationFileHelper().getUploadFolder(), "it\"s.jpg").getPath(), size);
        assertEquals(400, size.outHeight);

        File doc = new File(app.getCacheDir(), "a'b.txt");
        Files.write(doc.toPath(), "doc".getBytes());
        send("{\"command\":\"showFileChooser\",\"params\":{\"mode\":\"file\",\"resizeTo\":\"0\",\"maxFiles\":2},\"callback\":\"chosen\"}");
        Intent request = shadowOf(app).getNextStartedActivity();
        // maxFiles 2 makes the chooser request allow several selections.
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        // Several picks arrive as ClipData items rather than through setData, and the callback
        // lists them in the same order as a JSON array.
        result.setClipData(android.content.ClipData.newRawUri("", DeviceFiles.uri(doc)));
        result.getClipData().addItem(new android.content.ClipData.Item(DeviceFiles.uri(image("b.jpg", 10, 10))));
        answerTop(activity, request, result);
        assertEquals("[{\"filePath\":\"a'b.txt\",\"fileType\":\"text\\/plain\"},{\"filePath\":\"b.jpg\",\"fileType\":\"image\\/jpeg\"}]", chosen(lastScript()));
        // The document is copied into the upload folder byte for byte.
        assertEquals("doc", new String(Files.readAllBytes(new File(app.getOperationFileHelper().getUploadFolder(), "a'b.txt").toPath())));
    }

    @Test
    public void chosenFilesThatAreTooBigOrEmptyAreRefused() throws Exception {
        File folder = app.getOperationFileHelper().getFileFolder();
        // The upload limit is set to 4 in info.xml, then the server info is reloaded so the limit
        // takes effect. The 5-byte big.txt is over it, and empty.txt has no bytes at all.
        com.synoza.util.OperationFileHelper.updateXMLFile(new File(folder, "info.xml"), "maxuploadsize", "4");
        app.readServerXMLInfo();
        File big = new File(app.getCacheDir(), "big.txt");
        Files.write(big.toPath(), "12345".getBytes());
        File empty = new File(app.getCacheDir(), "empty.txt");
        Files.write(empty.toPath(), new byte[0]);

        for (File file : new File[]{big, empty}) {
            send("{\"command\":\"showFileChooser\",\"params\":{\"mode\":\"file\",\"resizeTo\":\"0\"},\"callback\":\"chosen\"}");
            answerTop(activity, shadowOf(app).getNextStartedActivity(), new Intent().setData(DeviceFiles.uri(file)));
        }

        // Each refused file shows its own dialog: "File too large" first, then the empty-file
        // message.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("File too large", shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getTitle());
        assertEquals("The selected file is empty.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(new File(app.getOperationFileHelper().getUploadFolder(), "big.txt").exists());
        // Neither file is copied and nothing is posted to the page.
        assertTrue(WebExtension.Port.POSTED.isEmpty());
    }

    @Test
    public void uploadRefusesAFileOutsideTheUploadFolder() throws Exception {
        // The server answers 200 "ok" to anything it receives. The file path ../app/info.xml
        // leaves the upload folder, so the err callback must arrive while the server has logged no
        // request at all.
        try (TestHost server = new TestHost(params -> TestHost.reply(200, "ok"))) {
            server.serve(app);
            send("{\"command\":\"callServerMultipart\",\"params\":{\"params\":\"\",\"files\":[\"../app/info.xml\"]},\"callback\":\"ok\",\"callbackError\":\"err\",\"silent\":true}");
            TestHost.waitFor(() -> lastScript().startsWith("err("));
            assertTrue(server.requests.isEmpty());
        }
    }

    @Test
    public void recordingSmsAndVibrationUseTheirPermissions() throws Exception {
        WebViewJavaScriptInterface bridge = new WebViewJavaScriptInterface(activity, activity.getResources());
        bridge.getPhoneNo("phone");
        bridge.isSMSAllowed("sms");
        // isSMSAllowed, made without the permission, asks for SEND_SMS.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // sendSMS returns N before permission is given and shows a toast naming the number.
        assertEquals("N", bridge.sendSMS("+4912345", "hi"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The text message to +4912345 could not be sent.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(AppdialogApplication.SMS_PERMISSIONS);
        activity.onRequestPermissionsResult(WebViewActivity.MY_SMS_PERMISSIONS, AppdialogApplication.SMS_PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Once SMS is granted, the pending isSMSAllowed callback is answered with true.
        assertEquals("sms(true)", lastScript());
        bridge.getRecordingPermission("rec");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The recording dialog was accepted but both recording permissions were denied, so the
        // answer is N.
        activity.onRequestPermissionsResult(WebViewActivity.MY_RECORDING_PERMISSIONS, AppdialogApplication.RECORDING_PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rec('{\"recordingPermission\":\"N\"}')", lastScript());
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A second request after the denial also answers N and opens no new dialog, so the dialog
        // count stays the same.
        bridge.getRecordingPermission("rec2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rec2('{\"recordingPermission\":\"N\"}')", lastScript());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        shadowOf(app).grantPermissions(AppdialogApplication.RECORDING_PERMISSIONS);
        // After the grant, the same request answers Y without a prompt.
        bridge.getRecordingPermission("rec");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rec('{\"recordingPermission\":\"Y\"}')", lastScript());

        // A vibrate command with duration 200 leaves the shadowed vibrator vibrating.
        send("{\"command\":\"vibrate\",\"params\":{\"duration\":200}}");
        assertTrue(shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }
}
