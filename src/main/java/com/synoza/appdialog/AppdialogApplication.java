package com.synoza.appdialog;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.synoza.util.Config;
import com.synoza.util.JSONParser;
import com.synoza.util.LocaleManager;
import com.synoza.util.NetWorkManager;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;
import com.synoza.util.SyncState;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * The application: holds the app's state (info, sync, language, landing page, nonces) and joins the
 * page bridge to the server and to WebViewActivity.
 */
public class AppdialogApplication extends Application {
	public static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	public static final String[] RECORDING_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
	public static final String[] SMS_PERMISSIONS = {Manifest.permission.SEND_SMS};
	public static final String[] POST_NOTIFICATIONS_PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS};

	private final String LOG_TAG = this.getClass().getName();

	public CrashHandler crashHandler;

	private WebViewActivity webViewActivity;
	private final List<Activity> activities = new ArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService serverQueue = Executors.newSingleThreadExecutor();
	private OperationFileHelper operationFileHelper;
	private ServerXMLInfo serverXMLInfo;
	private SyncState syncState;
	private DownloadManagerTask downloadManagerTask;
	private boolean checkRunning = false;
	private int updateSilentMode = 0;
	private boolean needsSync = false;
	private boolean onTopActivityActive = false;
	private String lang;
	private String landingPage;
	private String welcomeToast;
	private final LinkedList<String> nonces = new LinkedList<>();
	private String currentNonce;
	private GoogleAuthenticator googleAuthenticator;
	private String tokenFCM;
	private final LinkedList<String> lazyFiles = new LinkedList<>();
	private boolean lazyLoadRunning = false;
	private boolean lazyLoadSuspended = false;
	private String pendingImage;
	private Socket socket;
	private String socketDomain;

	/**
	 * Sends error reports to the sync server.
	 */
	public class CrashHandler {
		public void sendError(final String report) {
			Log.w(LOG_TAG, "Sending error report: " + report);
			postInBackground("crashlog", "report", report);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		crashHandler = new CrashHandler();
		operationFileHelper = new OperationFileHelper(this);
		try {
			WorkManager.initialize(this, new Configuration.Builder().build());
		} catch (IllegalStateException e) {
			Log.w(LOG_TAG, "WorkManager is initialized already");
		}
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle bundle) { activities.add(activity); }
			public void onActivityDestroyed(Activity activity) { activities.remove(activity); }
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
		});
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> tokenFCM = token);
		readServerXMLInfo();
	}

	public static boolean hasPermissions(Context context, String... permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	// The activity showing the page
	public void setWebViewActivity(WebViewActivity webViewActivity) {
		this.webViewActivity = webViewActivity;
	}

	WebViewActivity getWebViewActivity() {
		return webViewActivity;
	}

	public void evaluateJavascript(String script, String callback) {
		if (webViewActivity != null) {
			webViewActivity.evaluateJavascript(script, callback);
		}
	}

	public void showToast(String text) {
		if (webViewActivity != null) {
			webViewActivity.showToast(text, Toast.LENGTH_SHORT);
		}
	}

	public void showAlert(String msg, String title) {
		if (webViewActivity != null) {
			webViewActivity.showAlert(msg, title);
		}
	}

	public void showConfirmationDialog(String msg, String title, String callback) {
		if (webViewActivity != null) {
			webViewActivity.showConfirmation(msg, title, callback);
		}
	}

	// Closes all activities of the app
	public void finishAll() {
		for (Activity activity : new ArrayList<>(activities)) {
			activity.finish();
		}
	}

	public OperationFileHelper getOperationFileHelper() {
		return operationFileHelper;
	}

	public ServerXMLInfo getServerXMLInfo() {
		return serverXMLInfo;
	}

	// Reads the info of the installed app, or else the bundled one
	public void readServerXMLInfo() {
		serverXMLInfo = ServerXMLInfo.read(this, operationFileHelper.getFileFolder());
		if (serverXMLInfo == null) {
			serverXMLInfo = ServerXMLInfo.readFromAPK(this);
		}
	}

	public String getServerUrl() {
		return serverXMLInfo.getServerProtocol() + "://" + serverXMLInfo.getServerName();
	}

	public String getServerRequestUrl() {
		return getServerUrl() + serverXMLInfo.getServerPath() + serverXMLInfo.getServerFile();
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	// Applies the saved language
	public void setLocale() {
		LocaleManager.setLocale(this);
		setLang(Locale.getDefault().getLanguage());
	}

	public String getLandingPage() {
		return landingPage;
	}

	public void setLandingPage(String landingPage) {
		this.landingPage = landingPage;
	}

	public String getWelcomeToast() {
		return welcomeToast;
	}

	public void setWelcomeToast(String welcomeToast) {
		this.welcomeToast = welcomeToast;
	}

	/**
	 * Stores the query of a page ("news.html?a=1&b=2") as page values cli_a and cli_b.
	 *
	 * @return the page without its query
	 */
	public String parseQueryStringParams(String page) {
		int index = page.indexOf("?");
		if (index < 0) {
			return page;
		}
		SharedPreferences.Editor editor = Config.getActivityPreferences(this).edit();
		for (Map.Entry<String, String> value : parseQuery(page.substring(index + 1)).entrySet()) {
			editor.putString("cli_" + value.getKey(), value.getValue());
		}
		editor.apply();
		return page.substring(0, index);
	}

	// The values of a query string ("a=1&b=x%20y"), decoded
	private static Map<String, String> parseQuery(String query) {
		Map<String, String> values = new HashMap<>();
		for (String pair : query.split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (!keyValue[0].isEmpty()) {
				values.put(Uri.decode(keyValue[0].replace('+', ' ')), keyValue.length > 1 ? Uri.decode(keyValue[1].replace('+', ' ')) : "");
			}
		}
		return values;
	}

	// The largest file the page may upload, in bytes (10 MB unless the info says otherwise)
	public long getMaxUploadSize() {
		Long size = serverXMLInfo != null ? serverXMLInfo.getMaxUploadSizeAsLong() : null;
		return size != null ? size : 10L * 1024 * 1024;
	}

	public String getMaxUploadSizeLabel() {
		return Formatter.formatShortFileSize(this, getMaxUploadSize());
	}

	// Sync

	public SyncState getSyncState() {
		return syncState;
	}

	// Asks the server for a new version of the app as its info is now; stateChange(10) follows when the answer is in
	public void readSyncState() {
		readServerXMLInfo();
		checkRunning = true;
		syncState = new SyncState(this);
		syncState.getSyncStateAsync(serverXMLInfo);
	}

	/**
	 * Acts on the server's answer (code 10): nothing new, offline, an error, or a new version that is
	 * downloaded (asking to install it in mode 0, installing it at once otherwise).
	 */
	public void stateChange(int code) {
		if (code != 10 || syncState == null) {
			return;
		}
		checkRunning = false;
		boolean quiet = updateSilentMode == 1 || updateSilentMode == 4;
		switch (syncState.getState()) {
			case SyncState.STATE_INSYNC:
				if (!quiet) toast(R.string.noneed_update);
				break;
			case SyncState.STATE_OFFLINE:
				if (!quiet) toast(R.string.no_internet);
				break;
			case SyncState.STATE_NEEDSYNC:
				if (webViewActivity == null) {
					needsSync = true;
					break;
				}
				ServerXMLInfo update = new ServerXMLInfo();
				update.setType(syncState.getType().toLowerCase());
				update.setPath(syncState.getPath());
				downloadManagerTask = new DownloadManagerTask(webViewActivity, getResources(), update, updateSilentMode != 0, null);
				downloadManagerTask.execute();
				break;
			default:
				if (!quiet) toast(R.string.versioncheck_error);
				break;
		}
	}

	private void toast(int resId) {
		Toast.makeText(webViewActivity != null ? webViewActivity : this, resId, Toast.LENGTH_LONG).show();
	}

	// 0 = idle, 1 = a check is running, 2 = a download is running
	public int getApplicationState() {
		if (checkRunning) {
			return 1;
		}
		return (downloadManagerTask != null && downloadManagerTask.getStatus() != AsyncTask.Status.FINISHED) ? 2 : 0;
	}

	// 0 ask, 1 silent, 2 toast, 3 notification, 4 background
	public void setUpdateSilentMode(int mode) {
		updateSilentMode = mode;
	}

	public void setNeedsSync(boolean needsSync) {
		this.needsSync = needsSync;
	}

	// A check was put off, or the info's wakeuprefresh minutes have passed since the last check
	public boolean needsWakeUpSync() {
		if (needsSync) {
			return true;
		}
		Long minutes = serverXMLInfo != null ? serverXMLInfo.getWakeUpRefreshAsLong() : null;
		if (minutes == null) {
			return false;
		}
		Date last = parseUtc(getLastSyncDate());
		return last == null || last.getTime() + minutes * 60 * 1000 < System.currentTimeMillis();
	}

	private static Date parseUtc(String date) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.parse(date);
		} catch (Exception e) {
			return null;
		}
	}

	public void resetWakeUpSync() {
		needsSync = false;
	}

	/**
	 * Starts the check that was due while the app was away.
	 *
	 * @return 1 when offline (no up-to-date data to be had), else 0
	 */
	public int wakeUp(boolean fromIntent) {
		if (!NetWorkManager.isNetworkAvailable(this)) {
			return 1;
		}
		if (getApplicationState() == 0) {
			readSyncState();
		}
		return 0;
	}

	public boolean getOnTopActivityActive() {
		return onTopActivityActive;
	}

	public void setOnTopActivityActive(boolean active) {
		onTopActivityActive = active;
	}

	public String getLastSyncDate() {
		return Config.getActivityPreferences(this).getString("lastSyncDate", null);
	}

	public void setLastSyncDate(String date) {
		Config.getActivityPreferences(this).edit().putString("lastSyncDate", date).apply();
	}

	// Nonces handed out by the server (cookie "nonces"), each used once

	public synchronized void setNonces(String nonceList) {
		nonces.clear();
		for (String nonce : nonceList.split(",")) {
			if (!nonce.trim().isEmpty()) {
				nonces.add(nonce.trim());
			}
		}
	}

	public synchronized String useNonce() {
		if (nonces.isEmpty()) {
			return null;
		}
		currentNonce = nonces.removeFirst();
		return currentNonce;
	}

	public String getCurrentNonce() {
		return currentNonce;
	}

	public GoogleAuthenticator getGoogleAuthenticator() {
		if (googleAuthenticator == null) {
			googleAuthenticator = new GoogleAuthenticator();
		}
		return googleAuthenticator;
	}

	// Push

	public String getTokenFCM() {
		return tokenFCM;
	}

	// Registers the push token with the server
	public void sendFCMToken() {
		final String token = getTokenFCM();
		if (token == null) {
			return;
		}
		postInBackground("token", "token", token);
	}

	// Posts an action with one value and the app's own values to the server
	private void postInBackground(final String action, final String key, final String value) {
		new Thread(() -> {
			HashMap<String, String> params = appParams();
			params.put("action", action);
			params.put(key, value);
			try {
				new JSONParser().makeHttpRequest(getServerRequestUrl(), "POST", params);
			} catch (Exception e) {
				Log.w(LOG_TAG, "Could not send " + action + ": " + e.getLocalizedMessage());
			}
		}).start();
	}

	// The tokens of purchased products (the billing stand-in has none)
	public List<String> getProductTokens() {
		return new ArrayList<>();
	}

	// Lazy load

	// Stops the lazy load after the file being fetched
	public void lazyLoadSuspend() {
		lazyLoadSuspended = true;
	}

	// Fetches the files of filelist.xml that the file folder lacks, one after another
	public void lazyLoadResume() {
		lazyLoadSuspended = false;
		if (lazyFiles.isEmpty()) {
			File fileFolder = operationFileHelper.getFileFolder();
			try (InputStream in = new FileInputStream(new File(fileFolder, "filelist.xml"))) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && parser.getName().equals("file")) {
						String name = parser.nextText().trim();
						if (!new File(fileFolder, name).exists()) {
							lazyFiles.add(name);
						}
					}
				}
			} catch (Exception e) {
				Log.i(LOG_TAG, "No files to load lazily: " + e.getLocalizedMessage());
			}
		}
		lazyLoadNext();
	}

	private void lazyLoadNext() {
		if (lazyLoadRunning || lazyFiles.isEmpty() || (lazyLoadSuspended && pendingImage == null)) {
			return;
		}
		lazyLoadRunning = true;
		final String file = lazyFiles.getFirst();
		LazyLoadTask task = new LazyLoadTask();
		task.init(this, new Handler(Looper.getMainLooper(), msg -> {
			lazyLoadRunning = false;
			// A file the server does not have is passed over; after an error the list waits for the next resume
			if (msg.what != LazyLoadTask.RESULT_ERROR) {
				lazyFiles.remove(file);
			}
			if (file.equals(pendingImage)) {
				pendingImage = null;
				if (msg.what == LazyLoadTask.RESULT_OK) {
					showImage(file);
				} else {
					toast(R.string.file_not_found);
				}
			}
			if (msg.what != LazyLoadTask.RESULT_ERROR) {
				lazyLoadNext();
			}
			return true;
		}), file);
		new Thread(task, "lazyLoad").start();
	}

	// Shows an image of the file folder in an image viewer, fetching it first when it is missing
	public void showImage(String image) {
		File fileFolder = operationFileHelper.getFileFolder();
		File file = new File(fileFolder, image);
		try {
			if (!file.getCanonicalPath().startsWith(fileFolder.getCanonicalPath() + File.separator)) {
				throw new IOException("Image is outside of the file folder: " + image);
			}
		} catch (IOException e) {
			Log.w(LOG_TAG, e.getLocalizedMessage());
			return;
		}
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file), "image/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			file.getParentFile().mkdirs();
			pendingImage = image;
			lazyFiles.remove(image);
			lazyFiles.addFirst(image);
			lazyLoadNext();
		}
	}

	// Server calls from the page

	// The app's own values that every request carries
	HashMap<String, String> appParams() {
		HashMap<String, String> params = new HashMap<>();
		params.put("app", serverXMLInfo.getAppId());
		params.put("uuid", serverXMLInfo.getUuid());
		params.put("app_version", "8.7");
		params.put("os_version", Config.VALUE_OS_VERSION);
		params.put("os_lang", Locale.getDefault().getLanguage());
		String nonce = useNonce();
		if (nonce != null) {
			params.put("nonce", nonce);
		}
		if (serverXMLInfo.getOtpKey() != null) {
			params.put("otp", "" + getGoogleAuthenticator().getTotpPassword(serverXMLInfo.getOtpKey()));
		}
		return params;
	}

	public void callServer(String params, String callback, String callbackError, boolean silent) {
		new Thread(() -> serverCall(getServerRequestUrl(), params, null, callback, callbackError, silent)).start();
	}

	// Calls go out one after another, in the order the page made them
	public void callServerQueued(String params, String callback, String callbackError, boolean silent) {
		serverQueue.execute(() -> serverCall(getServerRequestUrl(), params, null, callback, callbackError, silent));
	}

	// Sends the named files of the upload folder with the params
	public void callServerMultipart(String params, String[] files, String callback, String callbackError, boolean silent) {
		new Thread(() -> serverCall(getServerRequestUrl(), params, files, callback, callbackError, silent)).start();
	}

	public void callServerExternal(String url, String params, String callback, String callbackError, boolean silent) {
		new Thread(() -> serverCall(url, params, null, callback, callbackError, silent)).start();
	}

	/**
	 * Posts the page's params (a query string such as "action=list&page=2") with the app's own values,
	 * and hands the answer to callback, or the failure to callbackError; not silent, the page shows its
	 * loading indicator meanwhile.
	 */
	private void serverCall(String url, String pageParams, String[] files, String callback, String callbackError, boolean silent) {
		if (!silent && webViewActivity != null) {
			webViewActivity.showLoading(true);
		}
		String script;
		try {
			HashMap<String, String> params = appParams();
			params.putAll(parseQuery(pageParams));
			String answer = post(url, params, files);
			script = callback == null ? null : callback + "(" + JSONObject.quote(answer) + ")";
		} catch (Exception e) {
			Log.w(LOG_TAG, "Server call failed: " + e.getLocalizedMessage());
			script = callbackError == null ? null : callbackError + "(" + JSONObject.quote(String.valueOf(e.getLocalizedMessage())) + ")";
		}
		final String result = script;
		mainHandler.post(() -> {
			if (!silent && webViewActivity != null) {
				webViewActivity.showLoading(false);
			}
			if (result != null) {
				evaluateJavascript(result, null);
			}
		});
	}

	// Posts the params form encoded, or with files as multipart form data; returns the answer's body
	private String post(String url, HashMap<String, String> params, String[] files) throws IOException {
		File uploadFolder = operationFileHelper.getUploadFolder();
		for (String name : files == null ? new String[0] : files) {
			if (!new File(uploadFolder, name).getCanonicalPath().startsWith(uploadFolder.getCanonicalPath() + File.separator)) {
				throw new IOException("File is outside of the upload folder: " + name);
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(120000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		String boundary = "----appdialog" + System.currentTimeMillis();
		if (files != null) {
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		}
		try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String value = entry.getValue() == null ? "" : entry.getValue();
				if (files == null) {
					form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
				} else {
					out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
					out.write(value.getBytes(StandardCharsets.UTF_8));
					out.writeBytes("\r\n");
				}
			}
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			for (String name : files == null ? new String[0] : files) {
				File file = new File(uploadFolder, name);
				out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"files[]\"; filename=\"" + file.getName()
						+ "\"\r\nContent-Type: " + OperationFileHelper.getMimeType(name) + "\r\n\r\n");
				Files.copy(file.toPath(), out);
				out.writeBytes("\r\n");
			}
			if (files != null) {
				out.writeBytes("--" + boundary + "--\r\n");
			}
		}
		readNonceCookies(conn.getHeaderFields().get("Set-Cookie"));
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			OperationFileHelper.copyStream(in, answer);
		}
		return answer.toString("UTF-8");
	}

	// Takes the nonces of a "nonces=a%2Cb; Path=/" cookie
	private void readNonceCookies(List<String> cookies) throws IOException {
		for (String cookie : cookies == null ? new ArrayList<String>() : cookies) {
			if (cookie.startsWith("nonces=")) {
				setNonces(URLDecoder.decode(cookie.substring(7).split(";")[0], "UTF-8"));
			}
		}
	}

	// Web socket

	/**
	 * Connects to the info's socket server (socketserverurl, with socketserverpath as the socket's path)
	 * and joins the domain: every message of the domain goes to the page's onSocketMessage.
	 */
	public void connectWebSocket(String domain) {
		disconnectWebSocket();
		socketDomain = domain;
		reconnectWebSocket();
	}

	// Closes the socket while the app is away; the domain is kept for the reconnect
	public void disconnectWebSocket() {
		if (socket != null) {
			socket.disconnect();
			socket = null;
		}
	}

	public void reconnectWebSocket() {
		if (socketDomain == null || socket != null || serverXMLInfo == null || serverXMLInfo.getSocketServerUrl() == null) {
			return;
		}
		final String domain = socketDomain;
		IO.Options options = IO.Options.builder().setPath(serverXMLInfo.getSocketServerPath()).build();
		final Socket connection = IO.socket(URI.create(serverXMLInfo.getSocketServerUrl()), options);
		socket = connection;
		connection.on(Socket.EVENT_CONNECT, args -> connection.emit("join", domain));
		connection.on("message", args -> mainHandler.post(() -> evaluateJavascript("if (typeof onSocketMessage === 'function') onSocketMessage("
				+ JSONObject.quote(domain) + ", " + JSONObject.quote(args.length > 0 ? String.valueOf(args[0]) : "") + ");", null)));
		connection.connect();
	}

	// System

	// Asks the OS to show a review dialog if available
	public void requestReview() {
		if (webViewActivity == null) {
			return;
		}
		final ReviewManager manager = ReviewManagerFactory.create(this);
		manager.requestReviewFlow().addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				manager.launchReviewFlow(webViewActivity, task.getResult());
			} else {
				Log.w(LOG_TAG, "No review dialog available");
			}
		});
	}

	// The system's settings page of this app
	public void showAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	// Hands the meeting to the app that shows its address (host/room, with the user's name and token)
	public void startVideoMeet(String host, String room, String userName, boolean audioOnly, String token) {
		Uri uri = Uri.parse(host).buildUpon().appendPath(room)
				.appendQueryParameter("jwt", token)
				.encodedFragment("userInfo.displayName=" + Uri.encode("\"" + userName + "\"") + "&config.startAudioOnly=" + audioOnly)
				.build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
