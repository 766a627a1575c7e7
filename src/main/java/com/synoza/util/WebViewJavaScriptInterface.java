/*
 * Serves as the JavaScript bridge for the app's WebView: every @JavascriptInterface method can be
 * invoked from page script, and dispatch routes one parsed JSON message of the form {command,
 * params, callback, callbackError} to the matching method. Results go back to the page by having
 * the hosting WebViewActivity evaluate a script that calls the named JS function, built by
 * callback. Every method works through two shared objects: the WebViewActivity it was built with,
 * for UI, intents and permissions, and that activity's AppdialogApplication, for server calls,
 * sync state and file folders. Paths supplied by script are checked with isWithinFolder against
 * the folder they must stay in before any file is read, written, moved, deleted or handed to
 * another app.
 */
package com.synoza.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.BuildConfig;
import com.synoza.appdialog.R;
import com.synoza.appdialog.ResetActivity;
import com.synoza.appdialog.SplashScreenActivity;
import com.synoza.appdialog.SyncFileTask;
import com.synoza.appdialog.WebViewActivity;
import com.synoza.appdialog.fcm.FcmRegisterManager;
import com.synoza.appdialog.iab.IaBActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although it extends Activity, the bridge's UI and intent work goes through the WebViewActivity
 * passed to the constructor; runOnUiThread in getLocationData is the one call it makes on itself
 * as an Activity.
 */
public class WebViewJavaScriptInterface extends Activity {
    /**
     * The activity hosting the WebView; used for dialogs, toasts, intents, script evaluation and
     * as the Context for permission and network checks.
     */
    private final WebViewActivity webViewActivity;
    /**
     * The application object shared with the activity; it owns the sync state, server calls, file
     * helper and stored server info that most commands read or change.
     */
    private final AppdialogApplication appdialogApplication;
    /**
     * Resources used only to look up the toast and chooser strings.
     */
    private final Resources res;
    /**
     * Holds the full class name, because getClass().getName() returns the qualified name.
     */
    private final String LOG_TAG = this.getClass().getName();

    /**
     * The cast requires webViewActivity.getApplication() to be an AppdialogApplication; anything
     * else throws ClassCastException here and no bridge is created.
     */
    public WebViewJavaScriptInterface(WebViewActivity webViewActivity, Resources res) {
        this.webViewActivity = webViewActivity;
        this.res = res;
        this.appdialogApplication = (AppdialogApplication) this.webViewActivity.getApplication();
    }

    @JavascriptInterface
    public void dispatch(JSONObject json) {
        // Only JSONException is caught, so a required key missing from the message ends the
        // command quietly with a log entry; keys read through getNullableJSONString or
        // getNullableJSONBoolean are optional and never throw.
        try {
            // A message carrying "command" is a request from the page; a message carrying only
            // "callback" is the page answering an earlier native request; a message with neither
            // is just logged.
            if (json.has("command")) {
                Log.d("MessageDelegate", "Found command: " + json.get("command"));
                switch (json.getString("command")) {
                    case "alert": {
                        // The optional params.type becomes the dialog title, so "WARN", "ERROR" or
                        // "SUCCESS" select a localized title in alert.
                        this.alert(json.getJSONObject("params").getString("text"),
                                getNullableJSONString(json.getJSONObject("params"), "type"));
                        break;
                    }
                    case "callServer": {
                        // params.params is passed on as a raw string, while callback and
                        // callbackError sit at the top level of the message; silent defaults to
                        // false when absent or not a boolean.
                        this.callServer(json.getJSONObject("params").getString("params"),
                                getNullableJSONString(json, "callback"),
                                getNullableJSONString(json, "callbackError"),
                                getNullableJSONBoolean(json, "silent", false));
                        break;
                    }
                    case "callServerExternal": {
                        // A missing params.url reaches callServerExternal as null, unlike
                        // params.params, which is required.
                        this.callServerExternal(
                                getNullableJSONString(json.getJSONObject("params"), "url"),
                                json.getJSONObject("params").getString("params"),
                                getNullableJSONString(json, "callback"),
                                getNullableJSONString(json, "callbackError"),
                                getNullableJSONBoolean(json, "silent", false));
                        break;
                    }
                    case "callServerMultipart": {
                        // params.files must be a JSON array; callServerMultipart turns each entry
                        // into a string path.
                        this.callServerMultipart(json.getJSONObject("params").getString("params"),
                                json.getJSONObject("params").getJSONArray("files"),
                                getNullableJSONString(json, "callback"),
                                getNullableJSONString(json, "callbackError"),
                                getNullableJSONBoolean(json, "silent", false));
                        break;
                    }
                    case "callServerQueued": {
                        this.callServerQueued(json.getJSONObject("params").getString("params"),
                                getNullableJSONString(json, "callback"),
                                getNullableJSONString(json, "callbackError"),
                                getNullableJSONBoolean(json, "silent", false));
                        break;
                    }
                    case "cancelLazyLoad": {
                        this.cancelLazyLoad();
                        break;
                    }
                    case "clearAllValues": {
                        this.clearAllValues();
                        // The callback runs with no argument, so the JS function is called as
                        // name() once the prefixed preference keys have been removed.
                        callback(getNullableJSONString(json, "callback"), null, null, "clearAllValues");
                        break;
                    }
                    case "checkNotificationPermission" : {
                        // The answer is sent as {"permission":"Y"} or {"permission":"N"};
                        // "checkPermission" is only the label used in the log when no callback is
                        // given.
                        callback(getNullableJSONString(json, "callback"), "permission",
                                checkNotificationPermission() ? "Y" : "N", "checkPermission");   
                        break;
                    }
                    case "close": {
                        this.close();
                        break;
                    }
                    case "closeWindow": {
                        this.closeWindow();
                        break;
                    }
                    case "confirm": {
                        // Unlike most commands, confirm needs a callback; a message without one
                        // fails with JSONException before any dialog is shown.
                        this.confirm(json.getJSONObject("params").getString("message"),
                                getNullableJSONString(json.getJSONObject("params"), "title"),
                                json.getString("callback"));
                        break;
                    }
                    case "connectWebSocket": {
                        this.connectWebSocket(json.getJSONObject("params").getString("domain"));
                        break;
                    }
                    case "crashlog": {
                        // The report text is built as type + " failure:\n" + message, so type "js"
                        // and message "x is undefined" send "js failure:\nx is undefined".
                        this.appdialogApplication.crashHandler.sendError(
                            json.getJSONObject("params").getString("type") +
                            " failure:\n" +
                            json.getJSONObject("params").getString("message")
                        );
                        break;
                    }
                    case "delegateFile": {
                        // params.mode is the MIME type handed to delegateFile; when it is absent
                        // the type is guessed from the file name.
                        this.delegateFile(json.getJSONObject("params").getString("url"),
                                getNullableJSONString(json.getJSONObject("params"), "mode"));
                        break;
                    }
                    case "deleteNotification": {
                        this.deleteNotification(json.getJSONObject("params").getString("id"));
                        break;
                    }
                    case "deleteSyncFile": {
                        this.deleteSyncFile(json.getJSONObject("params").getString("filename"));
                        // The deletion runs before the callback key is read, so a message without
                        // callback still deletes the file and only then fails; the page receives
                        // {"fileExists":""}.
                        callback(json.getString("callback"), "fileExists", "","deleteSyncFile");
                        break;
                    }
                    case "deleteSyncFolder": {
                        this.deleteSyncFolder();
                        callback(json.getString("callback"), null, null, "deleteSyncFolder");
                        break;
                    }
                    case "fileExists": {
                        // The url is looked up inside the sync folder; the answer is "Y" only for
                        // an existing file that stays within that folder.
                        callback(json.getString("callback"), "fileExists",
                                this.fileExists(json.getJSONObject("params").getString("url")) ? "Y" : "N",
                                "fileExists");
                        break;
                    }
                    case "getAppState": {
                        callback(json.getString("callback"), "appState", this.getAppState(), "getAppState");
                        break;
                    }
                    case "getContainerVersion": {
                        callback(json.getString("callback"), "containerVersion", this.getContainerVersion(), "getContainerVersion");
                        break;
                    }
                    case "getFilesList": {
                        callback(json.getString("callback"), "filesList", this.getFilesList(), "getFilesList");
                        break;
                    }
                    case "getHTML": {
                        // A file outside the files folder or one that cannot be read makes getHTML
                        // return null, which callback sends as {"value":null}.
                        callback(json.getString("callback"), "value", this.getHTML(json.getJSONObject("params").getString("page")), "getHTML");
                        break;
                    }
                    case "getLastNonce": {
                        callback(json.getString("callback"), "lastNonce", this.getLastNonce(), "getLastNonce");
                        break;
                    }
                    case "getOTP": {
                        callback(json.getString("callback"), "OTP", this.getOTP(), "getOTP");
                        break;
                    }
                    case "getIsAbleExactAlarms": {
                        callback(json.getString("callback"), "isAbleExactAlarms", this.getIsAbleExactAlarms() ? "Y" : "N", "getIsAbleExactAlarms");
                        break;
                    }
                    case "getIsAbleToLocate": {
                        // The answer is delivered later by the activity through the given
                        // callback, not through callback here.
                        this.getIsAbleToLocate(json.getString("callback"));
                        break;
                    }
                    case "getLastSyncDate": {
                        callback(json.getString("callback"), "lastSyncDate", this.getLastSyncDate(), "getLastSyncDate");
                        break;
                    }
                    case "getLocationData": {
                        this.getLocationData(json.getString("callback"));
                        break;
                    }
                    case "getSyncFolderSize": {
                        // getSyncFolderSize returns a long, so it is turned into its decimal
                        // string before being wrapped as {"syncFolderSize":"..."}.
                        callback(json.getString("callback"), "syncFolderSize", Long.toString(this.getSyncFolderSize()), "getSyncFolderSize");
                        break;
                    }
                    case "getPushState": {
                        callback(json.getString("callback"), "pushState", this.getPushState(), "getPushState");
                        break;
                    }
                    case "getUser": {
                        callback(json.getString("callback"), "user", this.getAppUser(), "getUser");
                        break;
                    }
                    case "getUuid": {
                        callback(json.getString("callback"), "uuid", this.getUuid(), "getUuid");
                        break;
                    }
                    case "getValue": {
                        callback(json.getString("callback"), "value", this.getValue(json.getJSONObject("params").getString("key")), "getValue");
                        break;
                    }
                    case "isOnline": {
                        callback(json.getString("callback"), "isOnline", this.isOnline() ? "Y" : "N", "isOnline");
                        break;
                    }
                    case "isAppInstalled": {
                        callback(json.getString("callback"), "isAppInstalled", this.isAppInstalled(json.getJSONObject("params").getString("packageName")) ? "Y" : "N", "isAppInstalled");
                        break;
                    }
                    case "openVideoMeeting": {
                        this.launchVideoMeet(json.getJSONObject("params").getString("serverURL"),
                            json.getJSONObject("params").getString("room"),
                            json.getJSONObject("params").getString("userName"),
                            json.getJSONObject("params").getBoolean("startAudioOnly"),
                            json.getJSONObject("params").getString("token"));
                        break;
                    }
                    // Page loading is left entirely to the activity; no path check is made here.
                    case "loadPage": { this.webViewActivity.loadPage(json.getJSONObject("params").getString("url")); break; }
                    case "moveFile": {
                        this.moveFile(json.getJSONObject("params").getString("fromPath"),
                                json.getJSONObject("params").getString("fromFileName"),
                                json.getJSONObject("params").getString("toPath"),
                                json.getJSONObject("params").getString("toFileName"));
                        // The callback fires even when moveFile refused the move, so the page
                        // cannot tell a skipped move from a completed one.
                        callback(json.getString("callback"), null, null, "moveFile");
                        break;
                    }
                    case "removeNotification": {
                        // removeNotification takes an int id and cancels a notification made by
                        // showNotification, whereas deleteNotification takes a string id handled
                        // by the activity.
                        this.removeNotification(json.getJSONObject("params").getInt("id"));
                        break;
                    }
                    case "onload": { this.webViewActivity.onload(); break; }
                    case "openCamera": {
                        this.openCamera(json.getString("callback"),
                                getNullableJSONString(json.getJSONObject("params"), "resizeTo"));
                        break;
                    }
                    case "requestReview": {
                        this.requestReview();
                        break;
                    }
                    case "requestExactAlarmPermission" : {
                        this.requestExactAlarmPermission(getNullableJSONString(json ,"callback"));
                        break;
                    }
                    case "requestNotificationPermission" : {
                        this.requestNotificationPermission(getNullableJSONString(json ,"callback"));
                        break;
                    }
                    case "requestToken": {
                        this.requestToken();
                        break;
                    }
                    case "reset": {
                        this.reset();
                        break;
                    }
                    case "resumeLazyLoad": {
                        this.resumeLazyLoad();
                        break;
                    }
                    case "scheduleNotification": {
                        this.scheduleNotification(json.getJSONObject("params").getString("id"),
                                json.getJSONObject("params").getString("title"),
                                json.getJSONObject("params").getString("body"),
                                getNullableJSONString(json.getJSONObject("params"), "landingPage"),
                                getNullableJSONString(json.getJSONObject("params"), "datetime"),
                                getNullableJSONString(json.getJSONObject("params"), "frequency"));
                        break;
                    }
                    case "setCurrentPage": {
                        this.setCurrentPage(json.getJSONObject("params").getString("page"));
                        break;
                    }
                    case "setLang": {
                        this.setLang(json.getJSONObject("params").getString("lang"));
                        break;
                    }
                    case "setValue": {
                        this.setValue(json.getJSONObject("params").getString("key"),
                                getNullableJSONString(json.getJSONObject("params"), "value"));
                        break;
                    }
                    case "shareFile": {
                        this.shareFile(json.getJSONObject("params").getString("name"),
                                json.getJSONObject("params").getString("content"),
                                json.getJSONObject("params").getString("type"),
                                json.getJSONObject("params").getString("prompt"));
                        break;
                    }
                    case "shareText": {
                        this.shareText(json.getJSONObject("params").getString("text"),
                                json.getJSONObject("params").getString("subject"));
                        break;
                    }
                    case "showAppSettings": {
                        this.showAppSettings();
                        break;
                    }
                    case "showFileChooser": {
                        // maxFiles is first read as a nullable string, only to test for presence;
                        // when present it is read again with getInt, so the string "5" or the
                        // number 5 both give 5.
                        this.showFileChooser(json.getString("callback"),
                                getNullableJSONString(json.getJSONObject("params"), "mode"),
                                getNullableJSONString(json.getJSONObject("params"), "resizeTo"),
                                getNullableJSONString(json.getJSONObject("params"), "maxFiles") == null ? null : json.getJSONObject("params").getInt("maxFiles"));
                        break;
                    }
                    case "showImage": {
                        this.showImage(json.getJSONObject("params").getString("image"));
                        break;
                    }
                    case "showNotification": {
                        // id, sticky, title, text, timeoutMs, channelId and channelName are
                        // required; only landingPage and channelDescription may be missing.
                        this.showNotification(json.getJSONObject("params").getInt("id"),
                                json.getJSONObject("params").getBoolean("sticky"),
                                json.getJSONObject("params").getString("title"),
                                json.getJSONObject("params").getString("text"),
                                getNullableJSONString(json.getJSONObject("params"), "landingPage"),
                                json.getJSONObject("params").getInt("timeoutMs"),
                                json.getJSONObject("params").getString("channelId"),
                                json.getJSONObject("params").getString("channelName"),
                                getNullableJSONString(json.getJSONObject("params"), "channelDescription"));
                        break;
                    }
                    case "showToast": {
                        this.showToast(json.getJSONObject("params").getString("text"));
                        break;
                    }
                    case "syncFile": {
                        // The callback is made into a call expression before reaching the sync
                        // task, so "refresh" becomes "refresh()", while "refresh()" is left as is.
                        String callbackSyncFile = json.getString("callback");
                        if (callbackSyncFile != null &&
                                !callbackSyncFile.endsWith("()")) {
                            callbackSyncFile += "()";
                        }
                        this.syncFile(json.getJSONObject("params").getString("url"),
                                callbackSyncFile,
                                json.getJSONObject("params").getString("filename"));
                        break;
                    }
                    case "syncFileAuth": {
                        String callbackSyncFileAuth = json.getString("callback");
                        if (callbackSyncFileAuth != null &&
                                !callbackSyncFileAuth.endsWith("()")) {
                            callbackSyncFileAuth += "()";
                        }
                        this.syncFileAuth(json.getJSONObject("params").getString("url"),
                                callbackSyncFileAuth,
                                json.getJSONObject("params").getString("filename"));
                        break;
                    }
                    case "update": {
                        // params.value carries the update mode string ("silent", "background",
                        // "apply" or anything else) read by update(String, String).
                        this.update(getNullableJSONString(json.getJSONObject("params"), "landingPage"),
                            getNullableJSONString(json.getJSONObject("params"), "value"));
                        break;
                    }
                    case "vibrate": {
                        // The duration is read with getInt, so a fractional value is truncated and
                        // a non-numeric one fails with JSONException.
                        this.webViewActivity.vibrate(json.getJSONObject("params").getInt("duration"));
                        break;
                    }
                    default:{
                        Log.w("MessageDelegate", "Command not found: " + json.get("command"));
                    }
                }
            } else if (json.has("callback")) {
                // The page's answers are matched by the callback name it returns.
                Log.d("MessageDelegate", "Found command: " + json.get("callback"));
                switch (json.getString("callback")) {
                    // The page type is stored before backPressed runs, so the back handling sees
                    // the type the page just reported.
                    case "gotCurrentPageType": {
                        this.webViewActivity.setCurrentPageType(json.getString("value"));
                        this.webViewActivity.backPressed();
                        break;
                    }
                    default: {
                        Log.w("MessageDelegate", "Callback not found: " + json.get("callback"));
                    }
                }
            } else {
                // Messages with neither key are dropped after this warning.
                Log.w(LOG_TAG, "Got bridge message without command or callback");
            }
        } catch (JSONException ex) {
            // Other exceptions from the called methods are not caught here and reach the caller of
            // dispatch.
            Log.e(LOG_TAG, "Invalid JSON", ex);
        }
    }

    /**
     * Builds and runs a JS call to the function named by callback; caller is used only in the log
     * message when callback is missing.
     */
    public void callback(String callback, String name, String value, String caller) {
        // Both null and the empty string count as "no callback", and nothing is evaluated.
        if (callback == null || callback.equals("")) { Log.w(LOG_TAG, "No callback provided to " + caller); return; }

        try {
            if (name == null) {
                // this is just a callback without a value
                // wrapping in brackets to ensure they run in JS
                webViewActivity.evaluateJavascript(callback + "()", null);
            } else {
                // The value is wrapped in a one-key object; name "fileExists" and value "Y"
                // evaluate onDone(JSON.stringify({"fileExists":"Y"})), so the JS function receives
                // a JSON string, not an object, while a null value becomes JSON null.
                JSONObject retJson = new JSONObject();
                if (value == null) {
                    retJson.put(name, JSONObject.NULL);
                } else {
                    retJson.put(name, value);
                }
                // The callback name is inserted into the script as written, so it must be a valid
                // JS expression naming a function.
                webViewActivity.evaluateJavascript(callback + "(JSON.stringify(" + retJson.toString() + "))", null);
            }
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "Invalid JSON when applying callback", ex);
        }

    }

    /**
     * Returns the text of a file in the files folder, or null when the name escapes that folder or
     * the read fails.
     */
    @JavascriptInterface
    public String getHTML(String fileName) {
        String returnStr;
        // given a filename, return the contents of that file from the files folder
        try {
            File fileFolder = this.appdialogApplication.getOperationFileHelper().getFileFolder();
            // The name is resolved against the files folder and canonicalised first, so "../x" or
            // an absolute path is rejected before any read.
            if (!isWithinFolder(fileFolder, new File(fileFolder, fileName))) {
                throw new IOException("File is outside of the files folder");
            }
            // The path is rebuilt by string concatenation with "/", which names the same file that
            // was checked above.
            returnStr = OperationFileHelper.getStringFromFile(fileFolder + "/" + fileName);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not get file " + fileName + ": " + e.getLocalizedMessage());
            returnStr = null;
        }
        return returnStr;
    }

    /**
     * Resets the stored silent mode to 0 and then asks the user, since update(null, false) passes
     * an empty mode string.
     */
    @JavascriptInterface
    public void update() {
        this.appdialogApplication.setUpdateSilentMode(0);
        this.update(null, false);
    }

    @JavascriptInterface
    public void update(String landingPage) {
        this.appdialogApplication.setUpdateSilentMode(0);
        this.update(landingPage, false);
    }

    /**
     * true maps to the "silent" mode string and false to an empty one, which takes the dialog
     * branch.
     */
    @JavascriptInterface
    public void update(String landingPage, boolean silentMode) {
        if (silentMode) {
            this.update(landingPage, "silent");
        } else {
            this.update(landingPage, "");
        }
    }

    /**
     * Selects how an update runs from the mode string: "silent" stores mode 1 and "background"
     * mode 4, and both start the sync without asking; "apply" stores 1 and any other value,
     * including null, stores 0, and both of those go through the confirmation dialog.
     */
    @JavascriptInterface
    public void update(String landingPage, String silentMode) {
        if (silentMode != null && (silentMode.equals("silent") || silentMode.equals("background"))) {  // update without asking the user
            if (silentMode.equals("background")) {
                this.appdialogApplication.setUpdateSilentMode(4);
            } else {
                this.appdialogApplication.setUpdateSilentMode(1);
            }
            // A non-zero application state means another sync or process is running; the request
            // is recorded with setNeedsSync(true) and the landing page is not stored.
            if (this.appdialogApplication.getApplicationState() != 0) {   // another process is running, retry later
                this.appdialogApplication.setNeedsSync(true);
                Log.i(LOG_TAG, "Cannot check for update because other process is running - will try later...");
                return;
            }
            // The literal string "null" is treated like a missing landing page, so the previous
            // landing page stays in place.
            if (landingPage != null && !landingPage.equals("null")) {
                this.appdialogApplication.setLandingPage(landingPage);
            }
            // readSyncState starts the sync flow that the stored silent mode and landing page
            // steer.
            this.appdialogApplication.readSyncState();
        } else {
            if (silentMode != null && silentMode.equals("apply")) {
                this.appdialogApplication.setUpdateSilentMode(1);
            } else {
                this.appdialogApplication.setUpdateSilentMode(0);
            }
            // Without a network only a toast is shown, but the silent mode set just above stays
            // stored.
            if (NetWorkManager.isNetworkAvailable(this.webViewActivity)) {
                this.showVersioncheckDialog(landingPage);
            } else {
                Toast.makeText(this.webViewActivity, this.res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
         }
    }

    /**
     * Always goes through the confirmation dialog; nothing is reset until the user confirms.
     */
    @JavascriptInterface
    public void reset() {
        this.showResetDialog();
    }

    /*
        JavaScript bridge interface for current page name
     */
    @JavascriptInterface
    public void setCurrentPage(String page) {
        this.webViewActivity.setCurrentPage(page);
    }

    /**
     * Opens the push settings dialog only when online; offline only a toast is shown.
     */
    @JavascriptInterface
    public void gcmsetting() {
        if(NetWorkManager.isNetworkAvailable(this.webViewActivity)){
            this.showGCMSettingDialog();
        } else {
            Toast.makeText(this.webViewActivity, this.res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the user before starting an update; when confirmed, the landing page is stored and the
     * sync starts.
     */
    public void showVersioncheckDialog(final String landingPage) {
        // A running sync blocks a second one: the user gets a toast and no dialog.
        if (this.appdialogApplication.getApplicationState() != 0) {
            Toast.makeText(this.webViewActivity,
                    this.res.getString(R.string.sync_in_progress), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(webViewActivity, R.style.myAlertDialogStyle);
        builder.setTitle(R.string.versioncheck_dialog_title);
        builder.setMessage(R.string.versioncheck_dialog_info);
        LayoutInflater inflater = LayoutInflater.from(this.webViewActivity);
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        builder.setView(v);

        builder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i(LOG_TAG, "download zip file and update");
                try{
                    // As in update, the string "null" is ignored so the current landing page is
                    // kept.
                    if (landingPage != null && !landingPage.equals("null")) {
                        WebViewJavaScriptInterface.this.appdialogApplication.setLandingPage(landingPage);
                    }
                    WebViewJavaScriptInterface.this.appdialogApplication.readSyncState();
                } catch (Exception e){
                    e.printStackTrace();
                    Log.e(LOG_TAG, e.getLocalizedMessage());
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.later_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * Confirms a full reset with the user, lets the page prepare, then starts ResetActivity.
     */
    public void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(webViewActivity, R.style.myAlertDialogStyle);
        builder.setTitle(R.string.reset_menuitem);
        builder.setMessage(R.string.reset);
        builder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i(LOG_TAG,  "Resetting app...");
                try{
                    // showLoading and postReset run only if the page defines them, so pages
                    // without these hooks still reset.
                    WebViewJavaScriptInterface.this.appdialogApplication.evaluateJavascript("" +
                            "if (window.showLoading) {showLoading();} " +
                            "if (typeof window.postReset == 'function') {window.postReset();}",
                            null);
                    // give a postReset fn in the page half a second to run before resetting
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The 500 ms delay is the only wait; if postReset takes longer, ResetActivity
                    // starts without waiting for it.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(webViewActivity, ResetActivity.class);
                            webViewActivity.startActivity(intent);
                        }
                    }, 500);
                } catch (Exception e){
                    e.printStackTrace();
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.later_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * The switch starts from isActiveRegID, which always returns true; toggling it only shows a
     * short toast and does not change the push registration.
     */
    public void showGCMSettingDialog(){
        final CustomDialog dialog = new CustomDialog(this.webViewActivity);
        View mView = LayoutInflater.from(this.webViewActivity).inflate(R.layout.demo_gcm_setting, null);
        // 기본 다이얼로그 설정
        dialog.setContentView(mView);
        dialog.setCanceledOnTouchOutside(true);

        Switch gcmswitch = mView.findViewById(R.id.gcm_msg_on);
        if(this.isActiveRegID())
            gcmswitch.setChecked(true);
        else
            gcmswitch.setChecked(false);

        gcmswitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.v("Switch State=", ""+isChecked);
                if(isChecked)
                    Toast.makeText(WebViewJavaScriptInterface.this.webViewActivity, "on", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(WebViewJavaScriptInterface.this.webViewActivity, "ff", Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }

    @JavascriptInterface
    public String getProdID(){
        return "YOUR_FIREBASE_SENDER_ID";
    }

    @JavascriptInterface
    public String getAppID(){
        return this.appdialogApplication.getServerXMLInfo().getAppId();
    }

    @JavascriptInterface
    public boolean isActiveRegID(){
        return true;
    }

    /**
     * Size of the sync folder as computed by the file helper; dispatch turns it into a string.
     */
    @JavascriptInterface
    public long getSyncFolderSize(){
        return OperationFileHelper.folderSize(this.appdialogApplication.getOperationFileHelper().getSyncFolder());
    }

    /**
     * Online with a token, the server's answer is returned and cached: only "N" caches false, so
     * "Y", any other text and a null answer all cache true. Offline, the cached flag is returned
     * as "Y" or "N". Online without a token, a toast is shown and null is returned.
     */
    @JavascriptInterface
    public String getPushState(){
        String uuid = appdialogApplication.getServerXMLInfo().getUuid();
        String token = appdialogApplication.getTokenFCM();
        String actState = null;


        // The network is checked first so the cached flag serves as the offline answer.
        if(NetWorkManager.isNetworkAvailable(this.webViewActivity)) {
            if(token != null) {
                actState = FcmRegisterManager.getActiveState(this.webViewActivity, uuid, token);
                if(actState != null && actState.equals("N"))
                    FcmRegisterManager.setFcmState(this.webViewActivity, false);
                else
                    FcmRegisterManager.setFcmState(this.webViewActivity, true);
            } else
                Toast.makeText(this.webViewActivity, this.res.getString(R.string.fcm_not_available), Toast.LENGTH_SHORT).show();
        } else {
            // This branch returns the cached flag set by an earlier online call.
            actState = FcmRegisterManager.getFcmState(this.webViewActivity) ? "Y" : "N";
        }
        return actState;
    }

    /**
     * Returns 1 when the server answers "success", 2 when there is no network or no push token,
     * and 0 when the server gave any other answer, including null.
     */
    @JavascriptInterface
    public int active(){
        if(NetWorkManager.isNetworkAvailable(this.webViewActivity)){
            String uuid = appdialogApplication.getServerXMLInfo().getUuid();
            String token = appdialogApplication.getTokenFCM();
            if(token != null) {
                String response = FcmRegisterManager.setActiveState(true, this.webViewActivity, uuid, token);
                if(response != null && response.equals("success")){
                    Log.d(LOG_TAG, "active response is success");
                    Toast.makeText(this.webViewActivity, this.res.getString(R.string.gcm_message_active), Toast.LENGTH_SHORT).show();
                    return 1;
                } else {
                    Log.d(LOG_TAG, "active response is not success");
                }
            } else {
                Toast.makeText(this.webViewActivity, this.res.getString(R.string.fcm_not_available), Toast.LENGTH_SHORT).show();
                return 2;
            }
        } else {
            Toast.makeText(this.webViewActivity, this.res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            return 2;
        }
        return 0;
    }

    /**
     * Same return codes as active, with setActiveState(false, ...) asking the server to stop push
     * messages.
     */
    @JavascriptInterface
    public int deactive(){
        if(NetWorkManager.isNetworkAvailable(this.webViewActivity)){
            String uuid = appdialogApplication.getServerXMLInfo().getUuid();
            String token = appdialogApplication.getTokenFCM();
            if(token != null) {
                String response = FcmRegisterManager.setActiveState(false, this.webViewActivity, uuid, token);
                if(response != null && response.equals("success")){
                    Log.d(LOG_TAG, "deactive response is success");
                    Toast.makeText(this.webViewActivity, this.res.getString(R.string.gcm_message_deactive), Toast.LENGTH_SHORT).show();
                    return 1;
                } else {
                    Log.d(LOG_TAG, "deactive response is not success");
                }
            } else {
                Toast.makeText(this.webViewActivity, this.res.getString(R.string.fcm_not_available), Toast.LENGTH_SHORT).show();
                return 2;
            }
        } else {
            Toast.makeText(this.webViewActivity, this.res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            return 2;
        }
        return 0;
    }

    @JavascriptInterface
    public boolean getBuildMode() {
        // returns whether or not this app is a debug build
        return BuildConfig.DEBUG;
    }

    /**
     * Opens the dialog for changing the app id.
     */
    @JavascriptInterface
    public void config(){
        this.showDemoSettingDialog();
    }

    /**
     * Shows the current app id from the local info.xml and, on save, writes the new id and resets
     * the sync markers so the next sync fetches everything again.
     */
    public void showDemoSettingDialog(){
        final File fileFolder = this.appdialogApplication.getOperationFileHelper().getFileFolder();
        final CustomDialog dialog = new CustomDialog(this.webViewActivity);
        View mView = LayoutInflater.from(this.webViewActivity).inflate(R.layout.demo_setting_dialog, null);
        dialog.setCustomDialog(mView, R.id.demosaveButton, R.id.democancelButton, R.id.setting_title);

        final ServerXMLInfo info = new ServerXMLInfo();
        // The app id shown comes from the local info file in the files folder, not from the server
        // info kept by the application.
        final ServerXMLInfo localVersionInfo = info.getLocalVersionInfo(this.webViewActivity, fileFolder, null);

        final EditText appid = mView.findViewById(R.id.demo_setting_appid);
        appid.setText(localVersionInfo.getAppId());
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String app_id = appid.getText().toString();
                // An empty entry closes the dialog without writing anything.
                if (!app_id.equals("")) {
                    Log.d(LOG_TAG, "edit text : " + app_id);

                    File localversionfile = new File(fileFolder, "info.xml");
                    File localinfofile = new File(fileFolder, "info.xml");
                    // updateXMLFile returns 1 when the value was written; any other result shows
                    // the "not changed" toast and skips the sync.
                    int ret = OperationFileHelper.updateXMLFile(localversionfile, "app", app_id);
                    if (ret == 1) {
                        // "full" and "date" are set to "0" so the following readSyncState does a
                        // full sync; the second result is assigned but only the "full" result
                        // decides the toast.
                        int resetlfsync = OperationFileHelper.updateXMLFile(localinfofile, "full", "0");
                        ret = OperationFileHelper.updateXMLFile(localinfofile, "date", "0");
                        if (resetlfsync != 0) {
                            Toast.makeText(webViewActivity, R.string.demo_setting_appid_changed, Toast.LENGTH_LONG).show();
                            try {
                                appdialogApplication.readSyncState();
                            } catch (Exception e){
                                e.printStackTrace();
                                Log.e(LOG_TAG, e.getLocalizedMessage());
                                dialog.dismiss();
                            }
                        } else {
                            Toast.makeText(webViewActivity, R.string.demo_setting_appid_nochanged, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(webViewActivity, R.string.demo_setting_appid_nochanged, Toast.LENGTH_LONG).show();
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    } //EO showDemoSettingDialog

    @JavascriptInterface
    public void setting() {
        this.showGCMSettingDialog();
    }

    @JavascriptInterface
    public void showNoInternetText() {
        Toast.makeText(this.webViewActivity, R.string.no_internet, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public boolean isOnline() {
        // tests if the device has an active internet connection
        return NetWorkManager.isNetworkAvailable(this.webViewActivity);
    }

    /**
     * The language is saved first so that setLocale reads the new value.
     */
    @JavascriptInterface
    public void setLang(String lang) {
        LocaleManager.saveLang(this.webViewActivity, lang);
        if (this.appdialogApplication != null) {
            this.appdialogApplication.setLocale();
        }
    }

    /**
     * Stores a page-defined value under the prefixed key "cli_" + key; the string "null" is turned
     * into a real null, and putString with null removes the key.
     */
    @JavascriptInterface
    public void setValue(String key, String value) {
        if(value!=null && value.equals("null")){
            value=null;
        }
        SharedPreferences sharedPreferences = Config.getActivityPreferences(this.webViewActivity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The prefix keeps page values apart from the app's own preferences, which lets
        // clearAllValues remove exactly these entries.
        editor.putString("cli_" + key, value);
        editor.apply();
    }

    /**
     * A missing key yields the empty string, never null, so a key set to "null" and then read back
     * gives "".
     */
    @JavascriptInterface
    public String getValue(String key) {
        SharedPreferences sharedPreferences = Config.getActivityPreferences(this.webViewActivity);
        return sharedPreferences.getString("cli_" + key, "");
    }

    /**
     * Iterates over a snapshot from getAll and removes only "cli_" keys through a single editor,
     * applied once at the end.
     */
    @JavascriptInterface
    public void clearAllValues() {
        SharedPreferences sharedPreferences = Config.getActivityPreferences(this.webViewActivity);
        Map<String,?> keys = sharedPreferences.getAll();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Map.Entry<String,?> entry : keys.entrySet()) {
            if (entry.getKey() != null && entry.getKey().startsWith("cli_")) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    /**
     * The sync task runs asynchronously and reports through callbackFn, which dispatch has already
     * turned into a call such as "refresh()".
     */
    @JavascriptInterface
    public void syncFile(String url, String callbackFn, String fileName) {
        SyncFileTask syncFileTask = new SyncFileTask(this.webViewActivity, url, callbackFn, fileName);
        syncFileTask.execute();
    }

    /**
     * Same as syncFile except that the task is built with the extra true argument.
     */
    @JavascriptInterface
    public void syncFileAuth(String url, String callbackFn, String fileName) {
        SyncFileTask syncFileTask = new SyncFileTask(this.webViewActivity, url, callbackFn, fileName, true);
        syncFileTask.execute();
    }

    /**
     * Deletes a file from the sync folder only when its resolved path stays inside that folder;
     * otherwise it only logs.
     */
    @JavascriptInterface
    public void deleteSyncFile(String fileName){
        File syncFolder = this.appdialogApplication.getOperationFileHelper().getSyncFolder();
        if (!isWithinFolder(syncFolder, new File(syncFolder, fileName))) {
            Log.w(LOG_TAG, "Not deleting file outside of the sync folder: " + fileName);
            return;
        }
        this.appdialogApplication.getOperationFileHelper().deleteSyncFile(fileName);
    }

    @JavascriptInterface
    public void deleteSyncFolder() {
        this.appdialogApplication.getOperationFileHelper().clearSyncFolder();
    }

    /**
     * Resolves url inside the sync folder; a path that escapes it reports false even if the file
     * exists.
     */
    @JavascriptInterface
    public boolean fileExists(String url){
        boolean fileExists = false;
        String path = this.appdialogApplication.getOperationFileHelper().getSyncFolder().getAbsolutePath();
        File file = new File(path, url);
        if(isWithinFolder(new File(path), file) && file.exists())
            fileExists = true;
        return fileExists;
    }

    @JavascriptInterface
    public void showToast(String text) {
        // displays a toast using the utility function AppdialogApplication.showToast
        this.appdialogApplication.showToast(text);
    }

    /**
     * The string "null" from script is normalised to a real null for both callbacks; offline, the
     * request is dropped and no callback fires.
     */
    @JavascriptInterface
    public void callServer(String params, String callbackFn, String callbackErrorFn, boolean silent) {
        if (callbackFn != null && callbackFn.equals("null")) {
            callbackFn = null;
        }
        if (callbackErrorFn != null && callbackErrorFn.equals("null")) {
            callbackErrorFn = null;
        }
        
        // The online check happens here, so the application's callServer is reached only with a
        // network.
        if (NetWorkManager.isNetworkAvailable(this.webViewActivity)) {
            this.appdialogApplication.callServer(params, callbackFn, callbackErrorFn, silent);
        }
    }

    @JavascriptInterface
    public void callServerQueued(String params, String callbackFn, String callbackErrorFn, boolean silent) {
        if (callbackFn != null && callbackFn.equals("null")) {
            callbackFn = null;
        }
        if (callbackErrorFn != null && callbackErrorFn.equals("null")) {
            callbackErrorFn = null;
        }
        
        if (NetWorkManager.isNetworkAvailable(this.webViewActivity)) {
            this.appdialogApplication.callServerQueued(params, callbackFn, callbackErrorFn, silent);
        }
    }

    /**
     * Same null handling and offline behaviour as callServer; the file list is converted to a
     * String array first.
     */
    @JavascriptInterface
    public void callServerMultipart(String params, JSONArray files, String callbackFn, String callbackErrorFn, boolean silent) {
        if (callbackFn != null && callbackFn.equals("null")) {
            callbackFn = null;
        }
        if (callbackErrorFn != null && callbackErrorFn.equals("null")) {
            callbackErrorFn = null;
        }
        
        if (NetWorkManager.isNetworkAvailable(this.webViewActivity)) {
            String[] filesArray = new String[files.length()];
            for (int i = 0; i < filesArray.length; ++i) {
                // optString gives "" for an entry that is missing or null, so the array keeps the
                // same length as files.
                filesArray[i] = files.optString(i);
            }
            this.appdialogApplication.callServerMultipart(params, filesArray, callbackFn, callbackErrorFn, silent);
        }
    }

    @JavascriptInterface
    public void callServerExternal(String url, String params, String callbackFn, String callbackErrorFn, boolean silent) {
        if (callbackFn != null && callbackFn.equals("null")) {
            callbackFn = null;
        }
        if (callbackErrorFn != null && callbackErrorFn.equals("null")) {
            callbackErrorFn = null;
        }
        
        if (NetWorkManager.isNetworkAvailable(this.webViewActivity)) {
            this.appdialogApplication.callServerExternal(url, params, callbackFn, callbackErrorFn, silent);
        }
    }

    /**
     * Pauses the application's lazy loading; resumeLazyLoad continues it.
     */
    @JavascriptInterface
    public void cancelLazyLoad() {
        this.appdialogApplication.lazyLoadSuspend();
    }

    @JavascriptInterface
    public void resumeLazyLoad() {
        this.appdialogApplication.lazyLoadResume();
    }

    /**
     * Opens the system chooser with plain text and a subject; FLAG_ACTIVITY_NEW_DOCUMENT is added
     * to the share intent before it is wrapped in the chooser.
     */
    @JavascriptInterface
    public void shareText(String text, String subject){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        this.webViewActivity.startActivity(Intent.createChooser(sharingIntent, this.res.getString(R.string.share_using)));
    }

    // private method for creating a temporary cache file to hold the content to be shared (or opened)
    // this adds a temp file if it doesn't yet exist, and overwrites it if it does
    private File createFileForContent(Context context, String fileName, String fileContent) throws IOException {
        // The file name is resolved inside the app's cache directory.
        File file = new File(context.getCacheDir(), fileName);
        // A name such as "../prefs.xml" resolves outside the cache folder and is refused with
        // IOException before anything is written.
        if (!isWithinFolder(context.getCacheDir(), file)) {
            throw new IOException("File name points outside of the cache folder: " + fileName);
        }
        FileOutputStream fos = new FileOutputStream(file);
        // Null content leaves an empty file, because the stream still creates or truncates it.
        if (fileContent != null) {
            fos.write(fileContent.getBytes(StandardCharsets.UTF_8));
        }
        fos.close();
        return file;
    }

    /**
     * Writes the content to a cache file and shares it through a content URI; any failure,
     * including a rejected name, is only logged.
     */
    @JavascriptInterface
    public void shareFile(String fileName, String fileContent, String mimeType, String prompt) {
        // shares a file from memory given filename, content, and mimeType.

        // (a) make a temp file record with the contents of the text in it
        File newFile;
        Uri fileUri;
        try {
            newFile = this.createFileForContent(this.webViewActivity, fileName, fileContent);
            // The authority is the package name plus ".fileprovider", which must match the
            // provider declared for the app or getUriForFile throws.
            fileUri = FileProvider.getUriForFile(
                    this.webViewActivity,
                    this.webViewActivity.getPackageName() + ".fileprovider",
                    newFile);
            // (b) set up the share intent to share the file via system UI
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType(mimeType);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // The read grant lets the receiving app open the content URI without storage
            // permissions.
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.webViewActivity.startActivity(Intent.createChooser(sharingIntent, prompt));
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not share file: " + e.getLocalizedMessage());
        }
    }

    // opens a local file from the files folder, or from the sync folder if the url starts with sync/,
    // in an app that can view it
    @JavascriptInterface
    public void delegateFile(String url, String mimeType) {
        // url is relative to the files folder, or to the sync folder when it starts with "sync/".
        String filePath;

        filePath = this.appdialogApplication.getOperationFileHelper().getFileFolder().getAbsolutePath();
        // Five characters strip the "sync/" prefix, so "sync/docs/a.pdf" becomes "docs/a.pdf"
        // inside the sync folder.
        if (url.startsWith("sync/")) {
            filePath = this.appdialogApplication.getOperationFileHelper().getSyncFolder().getAbsolutePath();
            url = url.substring(5);
        }
        // filename is the content of url from the last / to the end of the string
        String fileName;
        // Splits at the last "/": "docs/a.pdf" gives fileName "a.pdf" and filePathPart "docs"; a
        // url without "/" leaves filePathPart empty.
        if (url.lastIndexOf("/") >= 0) {
            fileName = url.substring(url.lastIndexOf("/") + 1);
        } else {
            fileName = url;
        }

        String filePathPart;
        if (url.lastIndexOf("/") >= 0) {
            filePathPart = url.substring(0, url.lastIndexOf("/"));
        } else {
            filePathPart = "";
        }
        // An empty filePathPart gives a trailing "/", which still names the base folder.
        File file = new File(filePath + "/" + filePathPart, fileName);
        //check whether file exists
        if(!isWithinFolder(new File(filePath), file) || !file.exists()) {
            Toast.makeText(this.webViewActivity, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        // guess the mime type from the file name if none was given
        if (mimeType == null || mimeType.equals("undefined")) {
            // Matching uses contains and the first match wins, so "report.docx" maps to
            // application/msword and "a.pdf.jpg" to application/pdf; names matching none of these
            // keep the given mimeType.
            if (fileName.contains(".pdf")) {
                mimeType = "application/pdf";
            } else if (fileName.contains(".doc")) {
                mimeType = "application/msword";
            } else if (fileName.contains(".xls")) {
                mimeType = "application/vnd.ms-excel";
            } else if (fileName.contains(".ppt")) {
                mimeType = "application/vnd.ms-powerpoint";
            } else if (fileName.contains(".mp3")) {
                mimeType = "audio/mpeg";
            } else if (fileName.contains(".jpg") || fileName.contains(".jpeg")) {
                mimeType = "image/jpeg";
            } else if (fileName.contains(".png")){
                mimeType = "image/png";
            } else if (fileName.contains(".bmp")) {
                mimeType = "image/bmp";
            } else if (fileName.contains(".gif")) {
                mimeType = "image/gif";
            }
        }

        try {
            Uri uri = FileProvider.getUriForFile(
                this.webViewActivity,
                this.webViewActivity.getPackageName() + ".fileprovider",
                file
            );

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The type passed here decides which apps resolveActivity can find.
            intent.setDataAndType(uri,mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PackageManager packageManager = this.webViewActivity.getPackageManager();
            // resolveActivity is checked first so that having no viewer app shows a toast instead
            // of throwing.
            if (intent.resolveActivity(packageManager) != null) {
                this.webViewActivity.startActivity(intent);
            } else {
                Toast.makeText(this.webViewActivity, R.string.no_app_for_file, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Errors from getUriForFile, such as a path the provider does not cover, end here with
            // a toast.
            Toast.makeText(this.webViewActivity, R.string.file_open_error, Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public String getLastSyncDate(){
        return appdialogApplication.getLastSyncDate();
    }

    @JavascriptInterface
    public String getUuid(){
        return appdialogApplication.getServerXMLInfo().getUuid();
    }

    @JavascriptInterface
    public String getAppUser(){
        return appdialogApplication.getServerXMLInfo().getUser();
    }

    /**
     * Returns "offline" without a network, "fresh" when online and the application state is 0, and
     * "pending" when online while another process runs.
     */
    @JavascriptInterface
    public String getAppState(){
        if(NetWorkManager.isNetworkAvailable(this.webViewActivity)){
            if(appdialogApplication.getApplicationState() == 0){
                return "fresh";
            }
        } else {
            return "offline";
        }
        return "pending";
    }

    // This function is called by agent for alert. This can be communicated by JavaScriptInterface from JavaScript in WebView
    @JavascriptInterface
    public void alert(String message, String title) {
        // Any exception while building or showing the dialog is printed and the alert is dropped.
        try {
            // Missing, "null" or "undefined" titles become the generic message title; "WARN",
            // "ERROR" and "SUCCESS" map to their localized titles, and any other text is shown as
            // the title unchanged.
            if ( title == null || title.equals("null") || title.equals("undefined")) {
                title = LocaleManager.getResourceString(this.appdialogApplication, R.string.js_title_message);
            } else if (title.equals("WARN")) {
                // warn message title
                title = LocaleManager.getResourceString(this.appdialogApplication, R.string.js_title_warn);
            } else if (title.equals("ERROR")) {
                // error message title
                title = LocaleManager.getResourceString(this.appdialogApplication, R.string.js_title_error);
            } else if (title.equals("SUCCESS")) {
                title = LocaleManager.getResourceString(this.appdialogApplication, R.string.js_title_success);
            }

            // Uses the activity's dialog style; the dialog is cancelable and has a single OK
            // button that only dismisses it.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.webViewActivity, R.style.myAlertDialogStyle);
            dialogBuilder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(this.webViewActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog mDialog = dialogBuilder.create();
            mDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void confirm(String message, String title, String callback) {
        this.appdialogApplication.showConfirmationDialog(message, title, callback);
    }

    @JavascriptInterface
    public void close() {
        this.appdialogApplication.finishAll();
    }

    @JavascriptInterface
    public void closeWindow() { this.webViewActivity.finish(); }

    /**
     * The activity checks the SMS permission and replies through the callback.
     */
    @JavascriptInterface
    public void isSMSAllowed(String callback) {
        // checks if SMS is allowed and responds via the given JS callback
        this.webViewActivity.isSMSAllowed(callback);
    }

    // sends an SMS message
    @JavascriptInterface
    public String sendSMS(String phoneNo, String msg) {
        // The activity's boolean result is returned to script as "Y" or "N".
        boolean result = this.webViewActivity.sendSMS(phoneNo, msg);
        if (result) {
            return "Y";
        }
        return "N";
    }
    @JavascriptInterface
    public void getPhoneNo(String callback) {
        // the callback is not used yet
        TelephonyManager telephonyManager = ( TelephonyManager )this.webViewActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @JavascriptInterface
    public String getLastNonce() {
        // returns the most recent nonce from the server
        return appdialogApplication.getCurrentNonce();
    }

    @JavascriptInterface
    public String getOTP() {
        // returns the current time-based one-time password for the configured OTP key
        if (appdialogApplication == null || appdialogApplication.getServerXMLInfo() == null || appdialogApplication.getServerXMLInfo().getOtpKey() == null) {
          // Returns null when the application, its server info or the OTP key is missing, so no
          // code is computed without a key.
          return null;
        }
        // The one-time code is computed from the stored key and returned as a decimal string; a
        // numeric code loses any leading zeros in String.valueOf.
        return String.valueOf(appdialogApplication.getGoogleAuthenticator().getTotpPassword(appdialogApplication.getServerXMLInfo().getOtpKey()));
    }

    /**
     * Hands the purchase to IaBActivity through the extras "method" and "sku"; a failure to start
     * it is only printed.
     */
    @JavascriptInterface
    public void launchPurchase(String sku) {
        // starts the process of opening up a purchase widget for this SKU
        try {
            Intent intent = new Intent(this.webViewActivity, IaBActivity.class);
            intent.putExtra("method", "launchPurchase");
            intent.putExtra("sku", sku);
            this.webViewActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // connect WebSocket
    @JavascriptInterface
    public void connectWebSocket(String domain) {
        this.appdialogApplication.connectWebSocket(domain);
    }

    /**
     * A fixed version string, also sent by dispatch as {"containerVersion":"8.7"}.
     */
    @JavascriptInterface
    public String getContainerVersion() {
        return "8.7";
    }

    // this will show the file chooser, including acquiring permissions
    @JavascriptInterface
    public void showFileChooser(String callback, String mode, String resizeTo, Integer maxCount) {
      // resizeTo must be a decimal integer string when present; Integer.parseInt throws
      // NumberFormatException otherwise.
      Integer resizeToInt = (resizeTo == null) ? null : Integer.parseInt(resizeTo);
      this.webViewActivity.showFileChooser(callback, mode, resizeToInt, maxCount);
    }

    /**
     * Moves a file out of the data folder into either the sync folder root or a subfolder of the
     * files folder, refusing any source or target that resolves outside its folder.
     */
    @JavascriptInterface
    public void moveFile(String fromPath, String fromFileName, String toPath, String toFileName) {
        String dataFolder = String.valueOf(this.appdialogApplication.getOperationFileHelper().getDataFolder());
        // The source is resolved under the data folder before any target is chosen, so a source
        // escaping it stops the move without touching anything.
        if (!isWithinFolder(new File(dataFolder), new File(dataFolder + "/" + fromPath, fromFileName))) {
            Log.w(LOG_TAG, "Not moving file from outside of the data folder: " + fromFileName);
            return;
        }
        File targetFolder;
        File targetFile;
        // For "sync" the target sits directly in the sync folder; any other toPath, including
        // null, becomes a subfolder of the files folder, where null is written into the path as
        // "null".
        if (toPath != null && toPath.equals("sync")) {
            targetFolder = this.appdialogApplication.getOperationFileHelper().getSyncFolder();
            targetFile = new File(targetFolder.toString(), toFileName);
        } else {
            targetFolder = this.appdialogApplication.getOperationFileHelper().getFileFolder();
            targetFile = new File(targetFolder + "/" + toPath, toFileName);
        }
        // The target check uses the same folder the move below writes to, so both checks guard the
        // exact paths that move receives.
        if (!isWithinFolder(targetFolder, targetFile)) {
            Log.w(LOG_TAG, "Not moving file to outside of the target folder: " + toFileName);
            return;
        }
        // The branch repeats the "sync" test so that move receives folder and name separately,
        // matching the targetFile checked above.
        if (toPath != null && toPath.equals("sync")) {
          OperationFileHelper.move(this.appdialogApplication.getOperationFileHelper().getDataFolder() + "/" + fromPath, fromFileName, this.appdialogApplication.getOperationFileHelper().getSyncFolder().toString(), toFileName);
        } else {
          OperationFileHelper.move(this.appdialogApplication.getOperationFileHelper().getDataFolder() + "/" + fromPath, fromFileName, this.appdialogApplication.getOperationFileHelper().getFileFolder() + "/" + toPath, toFileName);
        }
    }

    // ask the OS to show a review dialog if available
    @JavascriptInterface
    public void requestReview() { this.appdialogApplication.requestReview(); }

    // sends the FCM token
    @JavascriptInterface
    public void requestToken() { this.appdialogApplication.sendFCMToken(); }

    // shows an image given a filelist.xml filename reference
    @JavascriptInterface
    public void showImage(String image) { this.appdialogApplication.showImage(image); }

    // returns true/false for whether or not GPS is available
    @JavascriptInterface
    public void getIsAbleToLocate(String callback) {
        // returns true/false for whether or not GPS is available
        this.webViewActivity.isLocationAllowed(callback);
    }

    /* returns latitude, longitude and an address description of the current location
     * to the given JS callback
     */
    @JavascriptInterface
    public void getLocationData(String callback) {
        // Delivers the location asynchronously: the tracker's first update is geocoded, wrapped as
        // JSON and passed to the JS callback on the UI thread.
        final FallbackLocationTracker locationTracker = new FallbackLocationTracker(this.webViewActivity);
        locationTracker.start(new LocationTracker.LocationUpdateListener() {
            @Override
            public void onUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime) {
                // Tracking stops after the first update, so one request yields a single callback.
                double latitude = newLoc.getLatitude();
                double longitude = newLoc.getLongitude();
                // stop location updates
                locationTracker.stop();
                // get our desc, which is not always present
                Geocoder geocoder = new Geocoder(WebViewJavaScriptInterface.this.webViewActivity, Locale.getDefault());
                List<Address> listAddresses;
                String desc = "";
                try {
                  // Only the first address is asked for; when geocoding fails or finds nothing,
                  // desc stays "".
                  listAddresses = geocoder.getFromLocation(latitude, longitude, 1);
                  if (null!=listAddresses && listAddresses.size() > 0) {
                     desc = listAddresses.get(0).getAddressLine(0);
                  }
                } catch (IOException e) {
                  Log.w(LOG_TAG, "Geocoder failed with IOException in getLocation: " + e.getLocalizedMessage());
                }
                // return via JSON returning the lat, lon, and desc of the location
                final JSONObject jsonObject = new JSONObject();
                JSONObject jsonLocationObject = new JSONObject();
                try {
                  jsonLocationObject.put("longitude", longitude);
                  jsonLocationObject.put("latitude", latitude);
                  jsonLocationObject.put("desc", desc);
                  // The inner object is stored as a string, so the page receives
                  // {"location":"{\"longitude\":...}"} and must parse the location value a second
                  // time.
                  jsonObject.put("location", jsonLocationObject.toString());
                } catch (JSONException e) {
                  Log.w(LOG_TAG, "JSON Exception in getLocation: " + e.getLocalizedMessage());
                }
                // Script evaluation is posted to the UI thread because the tracker's update
                // callback may arrive on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // send the result to the JS callback
                            WebViewJavaScriptInterface.this.webViewActivity.evaluateJavascript(callback + "(JSON.stringify(" + jsonObject.toString() + "))", null);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    // get location data for function from GPSTracker
    public String getLocationData() {
        String location;
        // Synchronous variant that returns the JSON instead of calling script; it reads the
        // tracker's current fix once.
        GPSTracker gps = new GPSTracker(this.webViewActivity);
        if(gps.canGetLocation()) {
            double latitude = gps.getLatitude();
            double longitude = gps.getLongitude();
            // get our desc, which is not always present
            Geocoder geocoder = new Geocoder(this.webViewActivity, Locale.getDefault());
            List<Address> listAddresses;
            String desc = "";
            try {
                listAddresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (null!=listAddresses && listAddresses.size() > 0) {
                    desc = listAddresses.get(0).getAddressLine(0);
                }
            } catch (IOException e) {
                Log.w(LOG_TAG, "Geocoder failed with IOException in getLocation: " + e.getLocalizedMessage());
            }
            // return via JSON returning the lat, lon, and desc of the location
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("longitude", longitude);
                jsonObject.put("latitude", latitude);
                jsonObject.put("desc", desc);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "JSON Exception in getLocation: " + e.getLocalizedMessage());
            }
            return jsonObject.toString();
        } else {
            // When no location can be obtained the settings alert is shown and a fixed error JSON
            // is returned.
            gps.showSettingsAlert();
            return "{\"error\":\"Location not available\"}";
        }
    }

    // returns true/false for whether or not Audio Recording is available
    @JavascriptInterface
    public void getRecordingPermission(String callback) {
        // The activity checks the recording permission and replies through the callback.
        this.webViewActivity.isRecordingAllowed(callback);
    }

    //FUNCTION TO SCHEDULE A TIME-BASED NOTIFICATION
    @JavascriptInterface
    public void scheduleNotification(String id, String title, String text, String landingPage, String datetime) {
        // Without a frequency argument the notification is scheduled with frequency "none".
        this.scheduleNotification(id, title, text, landingPage, datetime, "none");
    }

    //FUNCTION TO SCHEDULE A TIME-BASED NOTIFICATION
    @JavascriptInterface
    public void scheduleNotification(String id, String title, String text, String landingPage, String datetime, String frequency) {
        // Scheduling, including the datetime format, is left to the activity.
        if (this.webViewActivity != null) {
            this.webViewActivity.scheduleNotification(id, title, text, landingPage, datetime, frequency);
        }
    }

    /**
     * Reports false when there is no activity; dispatch sends the answer as "Y" or "N".
     */
    private boolean getIsAbleExactAlarms() {
        if (this.webViewActivity != null) {
            return this.webViewActivity.getIsAbleExactAlarms();
        }
        return false;
    }

    // FUNCTION TO DELETE A NOTIFICATION
    @JavascriptInterface
    public void deleteNotification(String id) {
        // Cancels by the string id given to scheduleNotification, not the int ids used by
        // showNotification.
        if (this.webViewActivity != null) {
            this.webViewActivity.cancelNotification(id);
        }
    }

    //SHOW A NOTIFICATION            
    @JavascriptInterface
    public void showNotification(int id, boolean sticky, String title, String text, String landingPage, int timeoutMs, String channelId, String channelName, String channelDescription) {
        // Creates or refreshes a silent, low-importance channel, then posts a notification that
        // opens SplashScreenActivity with the landing page when tapped.
        if(this.appdialogApplication!=null) {
            // Create the NotificationChannel without sound
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Creating a channel that already exists does not change its importance, so a reused
            // channelId keeps its first settings apart from name and description.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.setSound(null, null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = this.appdialogApplication.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            // use the "noti_icon" mipmap of the app if there is one,
            // and fall back on the default icon (R.mipmap.icon).
            int dedicatedIcon = this.appdialogApplication.getResources().getIdentifier("noti_icon", "mipmap", this.appdialogApplication.getPackageName());
            int standardIcon = R.mipmap.icon;
            int smallIcon;
        
            // getIdentifier returns 0 when there is no "noti_icon" mipmap, which selects the
            // default icon.
            if (dedicatedIcon > 0) {
              smallIcon = dedicatedIcon;
            } else {
              smallIcon = standardIcon;
            }

            // Prepare the intent which is triggered if the
            // notification is selected
            Intent intent = new Intent(this.appdialogApplication, SplashScreenActivity.class);
            // CLEAR_TASK together with NEW_TASK makes a tap start the app fresh from the splash
            // screen rather than return to an existing screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("landingPage", landingPage);
            // use System.currentTimeMillis() to have a unique request code for the pending intent
            int uniqueInt = (int) (System.currentTimeMillis() & 0xfffffff);
            // The masked time keeps the low 28 bits, so the request code is never negative and
            // differs between calls, which keeps FLAG_UPDATE_CURRENT from overwriting an earlier
            // notification's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.appdialogApplication, uniqueInt, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // There is no sound for these notifications
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.appdialogApplication, channelId)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSound(null)
                    .setOngoing(sticky)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setTimeoutAfter(timeoutMs)       // automatically removed after this time
                    .setContentIntent(pendingIntent);

            // A SecurityException from notify, such as when notifications are not allowed, is
            // swallowed and nothing is shown.
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this.appdialogApplication);

            try {
                // notificationId is a unique int for each notification that you must define
                notificationManagerCompat.notify(id, builder.build());
            } catch (SecurityException e) {
                // ignored, e.g. when notifications are not permitted
            }
        }
    }

    // FUNCTION TO DELETE A NOTIFICATION (based on the supplied id)
    @JavascriptInterface
    public void removeNotification(int id) {
        // Cancels a notification posted by showNotification with the same int id; an unknown id
        // does nothing.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.appdialogApplication);
        notificationManager.cancel(id);
    }

    /**
     * Kept so pages calling launchBrowser do not fail; all three overloads do nothing.
     */
    @JavascriptInterface
    public void launchBrowser(String url) {
        // KEPT FOR LEGACY-FUNCTION REASONS. Never do anything
    }

    @JavascriptInterface
    public void launchBrowser(String url, String title) {
        // KEPT FOR LEGACY-FUNCTION REASONS. Never do anything
    }

    @JavascriptInterface
    public void launchBrowser(String url, String title, String toolbarPosition) {
        // KEPT FOR LEGACY-FUNCTION REASONS. Never do anything
    }

    // returns true/false for whether or not we have notifications enabled
    @JavascriptInterface
    public boolean checkNotificationPermission() {
        // dispatch turns the result into {"permission":"Y"} or {"permission":"N"}.
        return AppdialogApplication.hasPermissions(
                this.webViewActivity,
                Manifest.permission.POST_NOTIFICATIONS
        );
    }

    // asks the user for permission to show notifications, calls JS fn requested if possible
    @JavascriptInterface
    public void requestNotificationPermission(String callback) {
        // The activity asks the user and, where it can, calls the given JS function with the
        // outcome.
        this.webViewActivity.getPostNotificationsPermissions(callback);
    }

    // asks the user to go to OS SETTINGS and turn on Exact Alarm Permissions
    @JavascriptInterface
    public void requestExactAlarmPermission(String callback) {
        // The activity sends the user to the system settings for exact alarms and calls back when
        // it can.
        this.webViewActivity.getScheduleExactAlarmPermissions(callback);
    }

    // shows the app settings via a method in the AppDialog Application
    @JavascriptInterface
    public void showAppSettings() {
        this.appdialogApplication.showAppSettings();
    }

    // launches the video meet
    @JavascriptInterface
    public void launchVideoMeet(String host, String room, String userName, boolean startAudioOnly, String token) { this.appdialogApplication.startVideoMeet(host, room, userName,  startAudioOnly, token); }

    // returns true if a package is installed and enabled on this device or false if it is not
    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        // Uses the package manager to look up the package.
        PackageManager pm = this.appdialogApplication.getPackageManager();
        try {
            // An installed but disabled package returns false, just like one that is not
            // installed.
            return pm.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * this function returns a JSON string, for all /files/ folder items, of files that begin with
     * `file_`
     */
    @JavascriptInterface
    public String getFilesList() {
        // Returns a JSON array string of the names in the files folder that start with "file_",
        // such as ["file_a.pdf"].
        String retStr;
        try {
            JSONArray json = new JSONArray();
            File fileFolder = this.appdialogApplication.getOperationFileHelper().getFileFolder();
            // listFiles returns null when the folder cannot be listed, which throws here and
            // yields "{}".
            for (File file : fileFolder.listFiles()){
                if(file.getName() != null && file.getName().startsWith("file_")){
                    json.put(file.getName());
                }
            }
            retStr = json.toString();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not create filesList " + e.getLocalizedMessage());
            // The error value is an empty object, unlike the array returned on success.
            retStr = "{}";
        }
        return retStr;
    }

    /**
     * Returns null for a key that is missing or JSON null; numbers and booleans are turned into
     * strings by getString, so 5 becomes "5".
     */
    private String getNullableJSONString(JSONObject jsonObject, String key) {
        String retValue = null;
        try {
            // isNull covers both the absent key and an explicit null, so the catch is reached only
            // on unusual input.
            if (!jsonObject.isNull(key)) { retValue = jsonObject.getString(key); }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not get nullable JSON string: " + e.getLocalizedMessage());
        }
        return retValue;
    }

    /**
     * Returns defaultValue for a missing or null key and for values getBoolean rejects; the
     * strings "true" and "false" are accepted.
     */
    private boolean getNullableJSONBoolean(JSONObject jsonObject, String key, boolean defaultValue) {
        boolean retValue = defaultValue;
        try {
            // A failing getBoolean leaves defaultValue in place, and the warning reuses the string
            // helper's message text.
            if (!jsonObject.isNull(key)) { retValue = jsonObject.getBoolean(key); }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not get nullable JSON string: " + e.getLocalizedMessage());
        }
        return retValue;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the test.
     */
    private static boolean isWithinFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Adding the separator means a folder /data/files does not accept /data/files2/x; the
            // folder itself counts as within, and an IOException counts as outside.
            return filePath.equals(folderPath) || filePath.startsWith(folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Converts the optional resize value and leaves the capture and the callback to the activity.
     */
    private void openCamera(String callback, String resizeTo) {
        // A non-numeric resizeTo throws NumberFormatException before the camera is opened.
        Integer resizeToInt = (resizeTo == null) ? null : Integer.parseInt(resizeTo);
        this.webViewActivity.openCamera(callback, resizeToInt);
    }
}
