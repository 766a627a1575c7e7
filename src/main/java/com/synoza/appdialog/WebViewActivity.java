package com.synoza.appdialog;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.work.Data;

import com.synoza.util.BasicGeckoViewPrompt;
import com.synoza.util.Config;
import com.synoza.util.LocaleManager;
import com.synoza.util.NetWorkManager;
import com.synoza.util.NotificationHandler;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.Utility;
import com.synoza.util.WebViewJavaScriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;

/**
 * The class WebViewActivity defines the activity to display the app 
 */
public class WebViewActivity extends AppCompatActivity {
	// Static flags and constants
	public final static int MY_SMS_PERMISSIONS = 2;
	public final static int MY_LOCATION_PERMISSIONS = 4;
	public final static int MY_RECORDING_PERMISSIONS = 8;
	public final static int MY_FILEPICKER_PERMISSIONS = 16;
	public final static int MY_POST_NOTIFICATIONS_PERMISSIONS = 32;
	private final static String ACTION_SMS_SENT = "SMS_SENT";
	private final static String EXTRA_MESSAGE_PART = "msg_part";
	private final static String ACTION_SMS_DELIVERED = "SMS_DELIVERED";
	private final static int NATIVE_FILEPICKER_REQUEST_CODE_DOC = 334;
	private final static int PHOTOPICKER_REQUEST_CODE_IMAGE = 335;

	private static boolean activityVisible = false; // Indicator to check, if the activity is visible
	private static GeckoRuntime sGeckoRuntime;

	// Activity
	private AppdialogApplication appdialogApplication;

	// Layout and Views
	private GeckoView geckoWebView;
	private GeckoSession geckoSession;
	private Context mContext;
	private long exitTime = 0; // Storage for back key count

	// Pages
	private File newsPage; // Default page in case of push notifications (file morse-app-news.html)
	private File newsPageLang; // Default page in case of push notifications (file morse-app-news.html in defined language)
	private File index; // The index.html file if existing in the data folder (normally replaced on update)
	private File indexLang; // The index file in the current language (index_de.html)
	private String currentPageType = "index"; // The type of page currently being displayed, to check which back action to take

	ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
	ActivityResultLauncher<PickVisualMediaRequest> pickMediaMulti;
	// Resources and logging
	private Resources res;
	private final String LOG_TAG = this.getClass().getName();

	// Callback and scripts
	private String confirmationCallback; // To keep track of a callback, after user confirmation
	private String openCameraCallback; // To keep track of a callback, after selection of files
	private String fileChooserCallback; // To keep track of a callback, after selection of files
	private String isLocationAllowedCallback; // To keep track of a callback, after user permission
	private String isRecordingAllowedCallback; // To keep track of a callback, after user permission
	private String isSMSAllowedCallback; // To keep track of a callback, after user permission
	private String pushNotificationPermissionRequestCallback; // To keep track of a callback, after user permission
	private String fileChooserMode; // The mode of file chooser to be used (file/image)
	private Integer fileChooserMaxCount; // The number of files to be selected
	private Integer fileChooserResizeTo; // The size to which images need to be resised while copying to upload
	private String scriptPageInit = null; // To store a certain script to run when page is ready (only one scriptPageInit possible, because of document.ready()
	private String scriptAppInit = null; // To store a certain script to run when page is ready (only one scriptAppInit possible, because of document.ready()
	private String currentPage; // To store the current page being shown for debugging purposes and for handling key events

	private WebExtension.Port mPort;

	private boolean isPaused = false; // Just to keep track, if the main activity is paused
	private int screenLockStack = 0; // Just to check, if the phone has been put to sleep
	private boolean isLaunchedFromHistory = false; // To identify if an activity was started by the back button
	protected boolean isWebViewReady = false; // To store the webView's readiness status

	public void setFileChooserCallback(String callback) {
		fileChooserCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Get main application
		appdialogApplication = (AppdialogApplication) getApplication();
		appdialogApplication.setWebViewActivity(this);
		mContext = this;

		// set language (e.g. for toasts)
		String sysLang = Locale.getDefault().getLanguage();
		String appLang = Config.getActivityPreferences(mContext).getString("lang","");

		// Set app language to user's choice, if set
		appdialogApplication.setLang((appLang.equals("")) ? sysLang : appLang);

		// Set app language from server only if not previously set
		// - to avoid resetting, if user decides different for other app language
		if (appdialogApplication.getSyncState() != null &&
				appdialogApplication.getServerXMLInfo().getLang() != null &&
				!appdialogApplication.getServerXMLInfo().getLang().equals(appdialogApplication.getLang())) {
			appdialogApplication.setLang(appdialogApplication.getServerXMLInfo().getLang());
			LocaleManager.saveLang(this, appdialogApplication.getLang());
			appdialogApplication.setLocale();
		}

		// Set and create main layout definition including main webview
		try {
			setContentView(R.layout.activity_main_view);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "onCreate => setContentView", ex);
			throw ex;
		}

		// Immersive mode, if hideSoftbuttons flag is set
		if (appdialogApplication != null && appdialogApplication.getServerXMLInfo() != null
				&& appdialogApplication.getServerXMLInfo().getHideSoftbuttons()) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

		// Photopicker
		pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
			Intent data = new Intent();
			if (uri != null) {
				data.setData(uri);
			}
			onActivityResult(PHOTOPICKER_REQUEST_CODE_IMAGE, RESULT_OK, data);
		});
		// Multiple photos
		pickMediaMulti = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(10), uris -> {
			// Callback is invoked after the user selects media items or closes the
			// photo picker. Store the URIs and add them as clip data
			Intent data = new Intent();
			if (!uris.isEmpty()) {
				ClipData clipData = ClipData.newUri(getContentResolver(), "dummy", uris.get(0));
				for (int i = 1; i < uris.size(); i++) {
					clipData.addItem(new ClipData.Item(uris.get(i)));
				}
				data.setClipData(clipData);
			}
			onActivityResult(PHOTOPICKER_REQUEST_CODE_IMAGE, RESULT_OK, data);
		});

		// Language handling and config (e.g. for handling of file url)
		res = getResources();
		String dataFolder = ((AppdialogApplication) getApplication()).getOperationFileHelper().getFileFolder().getAbsolutePath();
		index = new File(dataFolder, "index.html"); // Index in data folder
		indexLang = new File(dataFolder, "index.html".replace(".html", "_" + appdialogApplication.getLang() + ".html")); // Index in language localized in data folder

		// Handle window properties and insets
		geckoWebView = findViewById(R.id.activity_main);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			// Handle wrapper for gesture_navigation
			ViewCompat.setOnApplyWindowInsetsListener(geckoWebView, new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
					View view = findViewById(R.id.activity_main_wrapper);
					Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());

					view.setPadding(0, barInsets.top, 0, barInsets.bottom);
					getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
					return WindowInsetsCompat.CONSUMED;
				}
			});

		}

		// GeckoView customization
		geckoSession = new GeckoSession();
		
		WebViewJavaScriptInterface webViewJavaScriptInterface = new WebViewJavaScriptInterface(this, this.res); // For activity's listener (e.g. file picker)

		if (sGeckoRuntime == null) {
			sGeckoRuntime = GeckoRuntimeProvider.get(this);
		}

		// Main settings
		geckoSession.getSettings().setAllowJavascript(true);
		geckoSession.getSettings().setUserAgentOverride("Mozilla 5.0 Android appdialog-geckoview-81.0.20200930150533");
		sGeckoRuntime.getSettings().setJavaScriptEnabled(true);

		if (BuildConfig.DEBUG) {
			// Enable remote debugging for DEV version
			sGeckoRuntime.getSettings().setRemoteDebuggingEnabled(true);
		}

		// File picker prompts
		BasicGeckoViewPrompt prompt = new BasicGeckoViewPrompt(this);
		prompt.filePickerRequestCode = MY_FILEPICKER_PERMISSIONS;
		geckoSession.setPromptDelegate(prompt);

		geckoSession.setContentDelegate(new GeckoSession.ContentDelegate() {
			@Override
			public void onCrash(GeckoSession session) {
				Log.w(LOG_TAG, "Gecko crashed");
				geckoWebView.setSession(session);
				session.open(sGeckoRuntime);
			}
			@Override
			public void onKill(GeckoSession session) {
				Log.w(LOG_TAG, "Gecko was killed");
				geckoWebView.setSession(session);
				session.open(sGeckoRuntime);
			}
		});

		// Navigation delegate - handling for tel:, sms:, mailto: and for external links
		geckoSession.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
			@Override
			public GeckoResult<AllowOrDeny> onLoadRequest(@NonNull GeckoSession geckoSession, @NonNull LoadRequest loadRequest) {
				// Allow tel: and launch dialer
				if (loadRequest != null && loadRequest.uri != null && loadRequest.uri.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(loadRequest.uri));
					startActivity(intent);
				} else {
					// Redirect sms-urls to show SMS dialog
					if (loadRequest != null && loadRequest.uri != null && loadRequest.uri.startsWith("sms:")) {
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(loadRequest.uri));
						startActivity(intent);
					} else {
						// Redirect mailto-urls to show Email dialog
						if (loadRequest != null && loadRequest.uri != null && loadRequest.uri.startsWith("mailto:")) {
							Intent intent = new Intent(Intent.ACTION_SENDTO);
							intent.setData(Uri.parse(loadRequest.uri));
							startActivity(intent);
						} else {
							// Redirect external urls to external browser (unless load_internal=true)
							if (loadRequest != null && loadRequest.uri != null &&
									loadRequest.uri.contains("://") && !loadRequest.uri.startsWith("file://") && !loadRequest.uri.contains("load_internal=true")) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(loadRequest.uri));
								startActivity(i);
								return GeckoResult.fromValue(AllowOrDeny.DENY);
							} else {
								if (loadRequest != null && loadRequest.uri != null && loadRequest.uri.contains("file_")) {
									try {
										URL url = new URL(loadRequest.uri);
										File aFile;
										try {
											// Different methods to handle problems with "unsafe" characters like space
											aFile = new File(url.toURI());
										} catch (URISyntaxException e) {
											aFile = new File(url.getPath());
										}
										if (!aFile.exists()) {
											showToast(getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT);
											return GeckoResult.fromValue(AllowOrDeny.DENY);
										}
									} catch (Exception exc) {
									}
								} else {
										if (loadRequest != null && loadRequest.uri != null && loadRequest.uri.startsWith("file://") && loadRequest.uri.contains(".html")) {
											try {
												URL url = new URL(loadRequest.uri);
												File aFile;
												try {
													// Different methods to handle problems with "unsafe" characters like space
													aFile = new File(url.toURI());
												} catch (URISyntaxException e) {
													aFile = new File(url.getPath());
												}
												if (!aFile.exists()) {
													showToast(getResources().getString(R.string.page_not_found), Toast.LENGTH_SHORT);
													return GeckoResult.fromValue(AllowOrDeny.DENY);
												}
											} catch (Exception exc) {
											}
										} else {
											if (loadRequest.target == GeckoSession.NavigationDelegate.TARGET_WINDOW_NEW) {
												geckoSession.loadUri(loadRequest.uri);
											}
									}
								}
							}
						}
					}
				}
				return GeckoResult.fromValue(AllowOrDeny.ALLOW);
			}
		});

		// Port delegate for receiving messages via port
		WebExtension.PortDelegate portDelegate = new WebExtension.PortDelegate() {
			public WebExtension.Port port = null;

			@Override
			public void onPortMessage(final Object message,
									  final WebExtension.Port port) {
				Log.d("PortDelegate", "Received message from WebExtension: " + message);
				if (message instanceof JSONObject) {
					final JSONObject json = (JSONObject) message;
					webViewJavaScriptInterface.dispatch(json);
				} else {
					Log.e(LOG_TAG, "Not a JSON message: " + message.toString());
				}
			}

			@Override
			public void onDisconnect(WebExtension.Port port) {
				if (port == mPort) {
					mPort = null;
				}
			}
		};

		// Message delegate for setting up port delegate
		WebExtension.MessageDelegate messageDelegate = new WebExtension.MessageDelegate() {
			@Override
			public void onConnect(final WebExtension.Port port) {
				mPort = port;
				mPort.setDelegate(portDelegate);
			}
		};

		// Handle long press
		geckoWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				String script = "if (typeof longPress === 'function') setTimeout(window.longPress(), 100);";
				evaluateJavascript(script, null);
				return true;
			}
		});

		// internally load messaging webextension and connect message delegate
		sGeckoRuntime.getWebExtensionController()
				.ensureBuiltIn("resource://android/assets/messaging/", "messaging@example.com")
				.accept(extension -> runOnUiThread(new Runnable() {
					@Override
					public void run() {
						extension.setMessageDelegate(messageDelegate, "browser");
						// Now open session
						geckoSession.open(sGeckoRuntime);
						geckoWebView.setSession(geckoSession);
						startUp();
					}
				}), e -> {
					Log.e("MessageDelegate", "Error registering WebExtension", e);
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
					dialogBuilder.setTitle("Wir haben ein Problem!")
							.setMessage("Die App kann nicht gestartet werden - bitte neu starten")
							.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
								});
					AlertDialog mDialog = dialogBuilder.create();
					mDialog.show();
				});

		if (appdialogApplication.getWelcomeToast() != null) {
			showToast(appdialogApplication.getWelcomeToast(), Toast.LENGTH_LONG);
			appdialogApplication.setWelcomeToast(null);
		}
	}

	// Handle landing page / initial content
	public void startUp() {
		// Check, if starting activity has been launched via history
		isLaunchedFromHistory = (getIntent() != null && ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0));

		String start_page = null;

		if (!isLaunchedFromHistory) {
			// Check, if we got started through the GCMReceiver and a landing page was included in the message
			start_page = getIntent().getStringExtra("landingPage");
			getIntent().removeExtra("landingPage");
		}

		// If no landing page defined, check for forced page as decided by app
		if (start_page == null) {
			start_page = appdialogApplication.getLandingPage();
			// Reset Landing page to void using again
			if (start_page != null)
				appdialogApplication.setLandingPage(null);
		}

		// If no landing page defined, check for forced page through argument syncState
		if (start_page == null
				&& appdialogApplication.getSyncState() != null
				&& appdialogApplication.getSyncState().getLandingPage() != null
				&& !appdialogApplication.getSyncState().getLandingPage().equals("")) {
			start_page = appdialogApplication.getSyncState().getLandingPage();
		}

		// Check for forced if there is an offline-retention value and it is not a update error
		if (appdialogApplication.getServerXMLInfo() != null &&
				appdialogApplication.getServerXMLInfo().getOfflineRetention() != null) {
			DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				Date lastsync = df.parse(appdialogApplication.getLastSyncDate());
				Date synctimeout = new Date(lastsync.getTime() + appdialogApplication.getServerXMLInfo().getOfflineRetentionAsLong() * 24 * 60 * 60 * 1000);
				if (synctimeout.before(new Date())) {
					start_page = "force-sync.html";
				}
			} catch (Exception e) {
			}
		}

		// Check, if a landing page has been found or if a default html page was not loaded yet
		if (start_page != null && !start_page.equals("")) {
			showLandingPage(start_page);
		} else {
			if (currentPage == null) {
				showStartPage();
			}
		}

		// Check for sync state for scripting at start up
		if (appdialogApplication.getSyncState() != null && appdialogApplication.getSyncState().getScript() != null &&
				!appdialogApplication.getSyncState().getScript().equals("")) {
			scriptAppInit = appdialogApplication.getSyncState().getScript();
			Log.d(LOG_TAG, "passing sync state script: " + scriptAppInit);
			// Reset script from sync state
			appdialogApplication.getSyncState().setScript(null);
		}

		// Check intent for extras
		if (!isLaunchedFromHistory) {
			handleIntentExtras(getIntent());
		}
	}

	private void handleIntentExtras(Intent intent) {
		if (intent != null) {
			// Check intent for script property
			String script = intent.getStringExtra("script");

			if (script != null && !script.equals("")) {
				scriptAppInit = script;
				Log.d(LOG_TAG, "passing intent script: " + script);
			}

			// Check for alert and/or message passed to main activity
			String msg = intent.getStringExtra("message");
			String title = intent.getStringExtra("title");
			if (msg != null && !msg.equals("")) {
				String alert = getIntent().getStringExtra("alert");
				if (alert == null || alert.equals("alert")) {
					showAlert(msg, (title != null)?title:mContext.getString(R.string.gcm_message));
				} else {
					if (alert.equals("toast")) {
						showToast(title + "\n" + msg, Toast.LENGTH_SHORT);
					}
				}
				Log.d(LOG_TAG, "intent alert: " + alert + " with msg " + msg + "/" + title);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "activity is paused with screenLockStack " + screenLockStack);

		activityVisible = false;

		// Stop websocket
		appdialogApplication.disconnectWebSocket();

		isPaused = true;

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
			// Check current screen state (independent of onStart/onStop not firing when screen is turned off)
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn = pm.isScreenOn();
			if (isScreenOn) {
				screenLockStack++;
				if (screenLockStack > 0)
					screenLockStack = 0;
			} else {
				screenLockStack--;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * This method is invoked, on resume onf app
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "activity is resumed with screenLockStack " + screenLockStack);

		activityVisible = true;

		Intent intent = getIntent();

		// If no server xml info is loaded, do it
		if (appdialogApplication != null && appdialogApplication.getServerXMLInfo() == null) {
			appdialogApplication.readServerXMLInfo();
		}

		Log.d(LOG_TAG, "onResume with " + (appdialogApplication.needsWakeUpSync() ? "needsSync " : "no sync needed ") + ((appdialogApplication.getOnTopActivityActive()) ? "onTopActive " : "no onTopActive "));

		// Check, if update has happened in service and views need to be reloaded (only if WebView is visible = not screen off)
		if (appdialogApplication != null
				&& screenLockStack >= 0
				&& (appdialogApplication.needsWakeUpSync() || (intent != null && intent.getAction() != null))
				&& geckoWebView != null
				&& !appdialogApplication.getOnTopActivityActive()) {
			// Set update mode to non silent to remind user of new data
			// rather show toast (2) instead of notification (3), if update from coming from main activity
			if (intent != null && intent.getAction() != null) {
				appdialogApplication.setUpdateSilentMode(3);
			} else {
				appdialogApplication.setUpdateSilentMode(2);
			}
			appdialogApplication.resetWakeUpSync();
			// Check, if landing page requested on resume
			if (getIntent().getAction() != null) {
				String start_page = getIntent().getStringExtra("landingPage");
				if (start_page != null && !start_page.equals(""))
					showLandingPage(start_page);
				getIntent().setAction(null);
			}
			// Reset all indicators and restart workflow
			long wakeUpResult = appdialogApplication.wakeUp((intent != null && intent.getAction() != null));
			Log.d(LOG_TAG, "wakeUpResult = " + wakeUpResult);
			if (wakeUpResult == 2) {
				isPaused = false;
				appdialogApplication.setOnTopActivityActive(false);
				activityVisible = true;
				appdialogApplication.reconnectWebSocket();
				// If update was successful, show notification to user in WebView
				String showSyncSuccessMessageJS = "if (window.showWakeUpNotification) {showWakeUpNotification();}";
				evaluateJavascript(showSyncSuccessMessageJS, null);
				return; // Keep old content otherwise
			} else if (wakeUpResult == 1) {
				// no up-to-date data => stay on start page
				isPaused = false;
				appdialogApplication.setOnTopActivityActive(false);
				activityVisible = true;
				appdialogApplication.reconnectWebSocket();
				return;
			}
		}
		// Reset pause counting in all cases
		isPaused = false;

		// Reset webView active indicator
		if (appdialogApplication != null)
		    appdialogApplication.setOnTopActivityActive(false);

		Log.d(LOG_TAG, "geckoWebView is " + ((geckoWebView == null) ? "null" : "not null"));
		Log.d(LOG_TAG, "geckoRuntime is " + ((sGeckoRuntime == null) ? "null" : "not null"));
		Log.d(LOG_TAG, "geckoSession is " + ((geckoSession == null) ? "null" : "not null"));

		// Check, if got started via intent on resume (as activity was already there and might have only been put into background)
		if (geckoWebView != null
				&& getIntent().getAction() != null) {
			// Check, if landing page requested on resume
			String start_page = getIntent().getStringExtra("landingPage");
			if (start_page != null && !start_page.equals(""))
				showLandingPage(start_page);
			getIntent().setAction(null);
		}

		activityVisible = true;
		appdialogApplication.reconnectWebSocket();

		Log.d(LOG_TAG, "End of webViewActivity.onResume");
	}

	/**
	 * This method is invoked, when the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy() is called");
		if (geckoSession != null) {
			geckoSession.close();
		}
		if (sGeckoRuntime != null) {
			sGeckoRuntime.shutdown();
		}
		if (geckoWebView != null) {
			geckoWebView.removeAllViews();
			geckoWebView = null;
		}
		isWebViewReady = false;
		super.onDestroy();
	}

	/**
	 * Handle results from the native file picker and the photo picker
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		List<String> croppedImagePaths = new ArrayList<>();
		ArrayList<Uri> imageUris = new ArrayList<>();

		// Check for activity result
		switch (requestCode) {
			case NATIVE_FILEPICKER_REQUEST_CODE_DOC:
			case PHOTOPICKER_REQUEST_CODE_IMAGE:
				if (resultCode == RESULT_OK && intent != null) {
					ClipData clipData = intent.getClipData();
					if (clipData != null) {
						// Photopicker activity provides clipdata
						for (int i = 0; i < clipData.getItemCount(); i++) {
							ClipData.Item item = clipData.getItemAt(i);
							Uri uri = item.getUri();
							imageUris.add(uri);
						}
					} else {
						// Normal file picker contains data
						if (intent.getData() != null) {
							Uri uriFromPath = intent.getData();
							imageUris.add(uriFromPath);
						}
					}
					break;
				}
                break;
		}

		// Process selected images
		if (croppedImagePaths.size() > 0) {
			// First case: process files given by local path
			Bitmap bitmap = null;
			String fname = "";
			String ftype = "";
			String cbartxt;
			HashMap<String, String> fileinfo;
			ArrayList<HashMap<String, String>> fileinfos = new ArrayList<>();
			for (String croppedImagePath: croppedImagePaths) {
				File file = new File(croppedImagePath);

				fname = file.getAbsolutePath();
				ftype = OperationFileHelper.getMimeType(fname);

				String newFname = "";

				Log.i(LOG_TAG, "Got file from chooser: " + fname + " with file type " + ftype);

				if (ftype != null && ftype.substring(0, 5).equals("image") && this.fileChooserResizeTo != null && this.fileChooserResizeTo > 0) {
					// Resize and copy to upload folder
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					if (bitmap == null) {
						Log.w(LOG_TAG, "Could not create image from " + fname);
						showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
						return;
					}

					int px = bitmap.getWidth();
					int py = bitmap.getHeight();

					// Handle exif for orientation
					ExifInterface exifInterface = null;
					try {
						exifInterface = new ExifInterface(file.getAbsolutePath());
					} catch (IOException e) {
						e.printStackTrace();
					}
					Integer orientation = (exifInterface != null) ? exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) : null;

					int reqWidth = this.fileChooserResizeTo;

					if (px < py) {
						reqWidth = (this.fileChooserResizeTo * px) / py;
					}

					if (px > reqWidth) {

						// Scale to requested width
						float scalefactor = (float) px / (float) reqWidth;
						int height = (int) ((float) py / scalefactor);

						Bitmap scbitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, height, false);

						if (scbitmap == null) {
							Log.w(LOG_TAG, "Could not create resized image " + fname);
							showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
							return;
						}

						// Rotate, if required
						if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
							Matrix matrix = new Matrix();
							matrix.postRotate(90);
							scbitmap = Bitmap.createBitmap(scbitmap, 0, 0, scbitmap.getWidth(), scbitmap.getHeight(), matrix, true);
						} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
							Matrix matrix = new Matrix();
							matrix.postRotate(180);
							scbitmap = Bitmap.createBitmap(scbitmap, 0, 0, scbitmap.getWidth(), scbitmap.getHeight(), matrix, true);
						} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
							Matrix matrix = new Matrix();
							matrix.postRotate(270);
							scbitmap = Bitmap.createBitmap(scbitmap, 0, 0, scbitmap.getWidth(), scbitmap.getHeight(), matrix, true);
						}

						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

						scbitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);

						// Create file to be used as source
						File outputFile = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), file.getName());
						try {
							outputFile.createNewFile();
							FileOutputStream fo = new FileOutputStream(outputFile);
							fo.write(outputStream.toByteArray());
							fo.close();
							newFname = outputFile.getName();

							OperationFileHelper.copyExif(file.getAbsolutePath(), outputFile.getAbsolutePath(), new String[]{ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_ORIENTATION});
						} catch (Exception exc) {
							Log.w(LOG_TAG, "Could not create resized image " + fname + " in upload folder");
							showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
							return;
						}
					} else {
						File sourceFile = new File(fname);
						// Copy source for upload and use target name for JS callback
						File targetFile = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), file.getName());
						newFname = targetFile.getName();
						try {
							OperationFileHelper.copy(sourceFile, targetFile);
						} catch (Exception e) {
							Log.w(LOG_TAG, "Could not copy file for upload: " + fname);
							showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
							return;
						}
					}
				} else {
					// Copy source for upload and use target name for JS callback (no resizing)
					File sourceFile = new File(fname);
					// Check, if uploadable (not too big or size = 0)
					if (sourceFile.length() > appdialogApplication.getMaxUploadSize()) {
						Log.w(LOG_TAG, "Upload file size is too big: " + fname);
						showAlert(String.format(mContext.getString(R.string.filechooser_size_error_hint), appdialogApplication.getMaxUploadSizeLabel()), mContext.getString(R.string.filechooser_size_error_big));
						return;
					} else {
						if (sourceFile.length() == 0L) {
							Log.w(LOG_TAG, "Upload file size is 0: " + newFname);
							showAlert(mContext.getString(R.string.filechooser_size_error_zero), mContext.getString(R.string.filechooser_error));
							return;
						}
					}
					// Copy to upload folder
					File targetFile = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), file.getName());
					newFname = targetFile.getName();
					try {
						OperationFileHelper.copy(sourceFile, targetFile);
					} catch (Exception e) {
						Log.w(LOG_TAG, "Could not copy file for upload: " + fname);
						showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
						return;
					}
				}

				// Collect information for JS callback
				fileinfo = new HashMap<>();
				fileinfo.put("filePath", newFname);
				fileinfo.put("fileType", ftype);
				fileinfos.add(fileinfo);
			}
			// Use array or object as parameter depending on number of files selected
			if (fileinfos.size() == 1) {
				cbartxt = "(" + JSONObject.quote(new JSONObject(fileinfos.get(0)).toString()) + ");";
				evaluateJavascript(fileChooserCallback + cbartxt, null);
			} else {
				// Create array in javascript to be returned to app
				cbartxt = "[";
				int cnt = 0;
				for (HashMap<String, String> obj : fileinfos) {
					if (cnt > 0)
						cbartxt += ", ";
					cbartxt += new JSONObject(obj).toString();
					cnt++;
				}
				cbartxt = fileChooserCallback + "(" + JSONObject.quote(cbartxt + "]") + ");";
				// Pass fname to app
				evaluateJavascript(cbartxt, null);
			}
		} else {
			if (imageUris.size() > 0) {
				// Process file picker or photopicker results
				Bitmap bitmap;
				String fname = "";
				String ftype = "";
				String cbartxt;
				HashMap<String, String> fileinfo;
				ArrayList<HashMap<String, String>> fileinfos = new ArrayList<>();
				for (Uri imageUri: imageUris) {
					fname = "";
					if (imageUri.getScheme().equals("content")) {
						File targetFile = null;
						try {
							InputStream iStream = mContext.getContentResolver().openInputStream(imageUri);

							Cursor returnCursor =
									mContext.getContentResolver().query(imageUri, null, null, null, null);
							if (returnCursor == null) {
								throw new AssertionError();
							}
							int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
							int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
							returnCursor.moveToFirst();
							String displayName = new File(returnCursor.getString(nameIndex)).getName();
							if (displayName.isEmpty() || displayName.equals(".") || displayName.equals("..")) {
								returnCursor.close();
								throw new IOException("Invalid display name");
							}
							Long displaySize = returnCursor.getLong(sizeIndex);

							returnCursor.close();

							// Check, if uploadable (not too big or size = 0)
							if (displaySize > appdialogApplication.getMaxUploadSize()) {
								Log.w(LOG_TAG, "Upload file size is too big: " + fname);
								showAlert(String.format(mContext.getString(R.string.filechooser_size_error_hint), appdialogApplication.getMaxUploadSizeLabel()), mContext.getString(R.string.filechooser_size_error_big));
								return;
							} else {
								if (displaySize == 0L) {
									Log.w(LOG_TAG, "Upload file size is 0: " + fname);
									showAlert(mContext.getString(R.string.filechooser_size_error_zero), mContext.getString(R.string.filechooser_error));
									return;
								}
							}

							if (requestCode == PHOTOPICKER_REQUEST_CODE_IMAGE) {
								// Resize and copy to upload folder
								File sourceFile = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), displayName);
								bitmap = BitmapFactory.decodeStream(iStream);
								iStream.close();
								if (bitmap == null) {
									Log.w(LOG_TAG, "Could not create image from " + displayName);
									showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
									return;
								}

								int px = bitmap.getWidth();
								int py = bitmap.getHeight();

								// Handle exif for orientation (the decoded stream is consumed, so read it again)
								ExifInterface exifInterface = null;
								try (InputStream exifStream = mContext.getContentResolver().openInputStream(imageUri)) {
									exifInterface = new ExifInterface(exifStream);
								} catch (IOException e) {
									e.printStackTrace();
								}
								Integer orientation = (exifInterface != null) ? exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) : null;

								// Check for scaling flag
								int targetWidthPortrait = (this.fileChooserResizeTo != null) ? this.fileChooserResizeTo : Math.max(px, py);
								int reqWidth = targetWidthPortrait;

								if (px < py) {
									reqWidth = (targetWidthPortrait * px) / py;
								}

								if (px > reqWidth) {

									// Scale to requested width
									float scalefactor = (float) px / (float) reqWidth;
									int height = (int) ((float) py / scalefactor);

									Bitmap scbitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, height, false);

									if (scbitmap == null) {
										Log.w(LOG_TAG, "Could not create resized image " + displayName);
										showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
										return;
									}

									// Rotate, if required
									if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
										Matrix matrix = new Matrix();
										matrix.postRotate(90);
										scbitmap = Bitmap.createBitmap(scbitmap, 0, 0, scbitmap.getWidth(), scbitmap.getHeight(), matrix, true);
									} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
										Matrix matrix = new Matrix();
										matrix.postRotate(180);
										scbitmap = Bitmap.createBitmap(scbitmap, 0, 0, scbitmap.getWidth(), scbitmap.getHeight(), matrix, true);
									} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
										Matrix matrix = new Matrix();
										matrix.postRotate(270);
										scbitmap = Bitmap.createBitmap(scbitmap, 0, 0, scbitmap.getWidth(), scbitmap.getHeight(), matrix, true);
									}

									ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

									scbitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);

									// Create file to be used as source
									targetFile = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), sourceFile.getName());
									try {
										targetFile.createNewFile();
										FileOutputStream fo = new FileOutputStream(targetFile);
										fo.write(outputStream.toByteArray());
										fo.close();
										fname = targetFile.getName();

										OperationFileHelper.copyExif(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath(), new String[]{ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_ORIENTATION});
									} catch (Exception exc) {
										Log.w(LOG_TAG, "Could not create resized image " + displayName + " in upload folder");
										showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
										return;
									}
								} else {
									// Create file to be used as source
									targetFile = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), sourceFile.getName());
									fname = targetFile.getName();

									// The decoded stream is consumed, so open it again for copying
									iStream = mContext.getContentResolver().openInputStream(imageUri);
									OperationFileHelper.copyInputStreamToFile(iStream, targetFile);
								}
							} else {
								// Copy to upload folder (no resize in case of doc picker)
								targetFile = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), displayName);
								fname = targetFile.getName();
								OperationFileHelper.copyInputStreamToFile(iStream, targetFile);
							}

							// Check, if uploadable (not too big or size = 0)
							if (targetFile.length() > appdialogApplication.getMaxUploadSize()) {
								Log.w(LOG_TAG, "Upload file size is too big: " + fname);
								showAlert(String.format(mContext.getString(R.string.filechooser_size_error_hint), appdialogApplication.getMaxUploadSizeLabel()), mContext.getString(R.string.filechooser_size_error_big));
								if (targetFile.exists())
									targetFile.delete();
								return;
							} else {
								if (targetFile.length() == 0L) {
									Log.w(LOG_TAG, "Upload file size is 0: " + fname);
									showAlert(mContext.getString(R.string.filechooser_size_error_zero), mContext.getString(R.string.filechooser_error));
									if (targetFile.exists())
										targetFile.delete();
									return;
								}
							}
						} catch (Exception e) {
							Log.w(LOG_TAG, "Could not copy file for upload");
							showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
							return;
						}
					} else {
						if (imageUri.getScheme().equals("file")) {
							Log.w(LOG_TAG, "No handling for file:// file picker results...");
							showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
							return;
						}
					}

					ftype = OperationFileHelper.getMimeType(fname);

					// Collect information for JS callback
					fileinfo = new HashMap<>();
					fileinfo.put("filePath", fname);
					fileinfo.put("fileType", ftype);
					fileinfos.add(fileinfo);
				}
				// Use array or object as parameter depending on number of files selected
				if (fileinfos.size() == 1) {
					cbartxt = "(" + JSONObject.quote(new JSONObject(fileinfos.get(0)).toString()) + ");";
					evaluateJavascript(fileChooserCallback + cbartxt, null);
				} else {
					// Create array in javascript to be returned to app
					cbartxt = "[";
					int cnt = 0;
					for (HashMap<String, String> obj : fileinfos) {
						if (cnt > 0)
							cbartxt += ", ";
						cbartxt += new JSONObject(obj).toString();
						cnt++;
					}
					cbartxt = fileChooserCallback + "(" + JSONObject.quote(cbartxt + "]") + ");";
					// Pass fname to app
					evaluateJavascript(cbartxt, null);
				}
			}
		}
	}

	public void onNewIntent(Intent intent) {
		Log.d(LOG_TAG, "new intent is called");
		super.onNewIntent(intent);
		setIntent(intent);
		startUp();
	}

	// Just to keep track of page type (checking for "index")
	public void setCurrentPageType(String pageType) {
		this.currentPageType = pageType;
	}

	/**
	 * This method defined, what action should be taken when back key is pressed
	 */
	@Override public void onBackPressed() {
		super.onBackPressed();
		if (currentPageType == null || currentPageType.equals("index")) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), R.string.back_exit, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else  {
                appdialogApplication.finishAll();
			}
		} else {
			geckoSession.goBack();
		}
	}

	/**
	 * Check page type and define, if app should be closed (exitTime)
	 */
	public void backPressed() {
		if (currentPageType == null || currentPageType.equals("index")) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), R.string.back_exit, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else  {
				appdialogApplication.finishAll();
			}
		} else {
			// Use native back method of javascript library
			evaluateJavascript("if (typeof navigateBack === 'function') {navigateBack();} else {window.history.go(-1);}", null);
		}
	}

	/**
	 * Check page and javascript callback function for back event
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() != KeyEvent.ACTION_DOWN) {
				return true;
			}
			// Allow js to intercept events and for now also just allow back key
			evaluateJavascript("getCurrentPageType()", "gotCurrentPageType");
			return false;
		}
		// Other keys go on to the views and the usual handlers
		return super.dispatchKeyEvent(event);
	}

	// Menu creation button on the actionbar
	public boolean onCreateOptionsMenu(Menu menu) {
		if (BuildConfig.DEBUG) {
			getMenuInflater().inflate(R.menu.menu_main_demo, menu);
		} else {
			getMenuInflater().inflate(R.menu.menu_main, menu);
		}
		return true;
	}

	// Action bar item and button click listeners
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.action_update) {
			if (!NetWorkManager.isNetworkAvailable(this.mContext)) {
				Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
			}
			return true;
		}else if (id == R.id.action_reset){
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Load content to webView
	 *
	 * @param pageName: to be loaded
     */
	public void loadPage(String pageName){

		String file = pageName;
		String search = null;

		if (pageName.indexOf("?") > 0) {
			file = pageName.substring(0, pageName.indexOf("?"));
			search = pageName.substring(pageName.indexOf("?") + 1);
		}

		File page = new File(appdialogApplication.getOperationFileHelper().getFileFolder(),file.replace(".html", "_" + appdialogApplication.getLang() + ".html"));
		File file_no_lang = new File(appdialogApplication.getOperationFileHelper().getFileFolder(),file);
		final String pageURI;

		if(page.exists()){
			currentPage = page.toString();
			pageURI = "file:///" + page.toString() + (search != null ? "?" + search : "");
			runOnUiThread(new Runnable() {
				public void run() {
					isWebViewReady = false;
					geckoSession.load(new GeckoSession.Loader().uri(pageURI));
				}
			});
		} else if (file_no_lang.exists()) {
			currentPage = file_no_lang.toString();
			pageURI = "file:///" + file_no_lang.toString() + (search != null ? "?" + search : "");
			runOnUiThread(new Runnable() {
				public void run() {
					isWebViewReady = false;
					geckoSession.load(new GeckoSession.Loader().uri(pageURI));
				}
			});
		} else {
			Log.w(LOG_TAG, "Could not load " + pageName);
		}
	}

	/**
	 * Just to check, if enough time has passed since the last start (5 minutes in debug, a day otherwise)
     */
	private boolean dateDifference(){
		// check last start time
		Calendar c = Calendar.getInstance();
		Date curDate = c.getTime();

		Date startDate = getStartTime();

		// calculate date difference in seconds
		long between = (curDate.getTime() - startDate.getTime()) / 1000;

		long diff;
		if (BuildConfig.DEBUG) {
			// calculate diff in minutes
			diff = (between % 3600) / 60;
		} else {
			// calculate diff in day
			diff = between / (24 * 3600);
		}

		Log.d(LOG_TAG, "the difference between two date is " + diff);

		String newStartDate = Utility.DateToString(curDate);
		setStartTime(newStartDate);
		if (BuildConfig.DEBUG) {
			// DEBUG: at least 5 minutes
			if (diff < 5)
				return false;
		} else {
			// PROD: at least one day
			if (diff < 1)
				return false;
		}
		return true;
	}

	/**
	 * Just restart the app
	 */
	public void restartApp() {
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
		overridePendingTransition(R.animator.right_in,  R.animator.left_out);
        android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Just to show an alert dialog to the user
	 *
	 * @param msg
	 * @param title
     */
	public void showAlert(String msg, String title) {
		// read error msg layout
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.myAlertDialogStyle);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.OK_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * Just to show and handle a confirmation request to the user
	 *
	 * @param msg
	 * @param title
	 * @param callback to call in case of purmission (cannot be null)
	 */
	public void showConfirmation(String msg, String title, String callback) {
		if (callback == null) return;
		confirmationCallback = callback;
		// read error msg layout
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.myAlertDialogStyle);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.OK_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				confirmationHandler();
			}
		});
		builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * Just to handle the confirmation callback by running the respective javascript
	 */
	private void confirmationHandler() {
		runOnUiThread(new Runnable() {
			public void run() {
				String js = "if (typeof " + confirmationCallback + " == 'function') " + confirmationCallback
						+ (confirmationCallback.indexOf("(") > 0 ? "" : "()")
						+ ";";
				evaluateJavascript(js, null);
			}
		});
	}

	/**
	 * Store start time
	 * @param dateString
     */
	private void setStartTime(String dateString) {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(WebViewActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("app_date", dateString);
		editor.apply();
	}

	/**
	 * Get stored start time
	 * @return
     */
	private Date getStartTime() {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(WebViewActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		String dateString = sharedPreferences.getString("app_date", "");
		if (dateString.isEmpty()) {
			Log.i(LOG_TAG, "app start time is not found.");
			Calendar c = Calendar.getInstance();
			Date appStartTime = c.getTime();
			String appStartTimeString = Utility.DateToString(appStartTime);
			setStartTime(appStartTimeString);
			return appStartTime;
		}
		return Utility.StringToDate(dateString);
	}

	/**
	 * Is app on foreground
	 * @return
     */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			Log.d(LOG_TAG, "app runs in background");
			return false;
		}

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess != null) {
				if (appProcess.processName != null && appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					Log.d(LOG_TAG, "app runs in foreground");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Just shows a toast with certain text and length
	 *
	 * @param text
	 * @param length (ideally Toast.LENGTH_SHORT or Toast.LENGTH_LONG)
     */
	public void showToast(final String text, final int length) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(mContext, text, length);
				if (toast.getView() != null) {
					TextView messageView = toast.getView().findViewById(android.R.id.message);
					if(messageView != null) messageView.setGravity(Gravity.CENTER);
				}
				toast.show();
			}
		});
	}

	/**
	 * Just show or hide activity indicator via calling the javascript functions
	 * @param mode
     */
	public void showLoading(final boolean mode) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mode) {
					evaluateJavascript("if (typeof showLoading === 'function') showLoading();", null);
				} else {
					evaluateJavascript("if (typeof showLoading === 'function') hideLoading();", null);
				}
			}
		});
	}

	public boolean isActivityVisible(){
		return activityVisible;
	}

	/**
	 * Left empty to avoid errors if called from JS
	 */
	public void clearCache(){
		// Nothing happening on purpose
	}

    /**
     * Just to check, if location is allowed (and eventually get user permission)
      */
	public void isLocationAllowed(String callback) {
		this.isLocationAllowedCallback = callback;

		String choiceLocationPermission = Config.getActivityPreferences(this).getString("locationPermission", "");

        // Check location access
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		if ((!gps_enabled) && (!network_enabled)) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Just tell app, that it cannot locate
					try {
						evaluateJavascript(isLocationAllowedCallback + "('{\"isAbleToLocate\":\"N\"}')", null);
					} catch (Exception e) {
						Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": " + e.getLocalizedMessage());
					}
				}
			});
		} else {
			// check permissions - or take measures if not permitted
			if (isFinishing()) {
				return;
			}
			if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.LOCATION_PERMISSIONS)) {
				if (choiceLocationPermission.equals("denied")) {
					// Just tell app, that it cannot locate
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								evaluateJavascript(isLocationAllowedCallback + "('{\"isAbleToLocate\":\"N\"}')", null);
							} catch (Exception e) {
								Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": " + e.getLocalizedMessage());
							}
						}
					});
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
					String message = getResources().getString(R.string.location_permission_rationale);
					builder.setTitle(R.string.title_info);
					builder.setMessage(message);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.proceed_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									getLocationPermissions();
								}
							});
					Dialog noticeDialog = builder.create();
					noticeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					noticeDialog.show();
				}
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						// Just tell app, that it can locate
						try {
							evaluateJavascript(isLocationAllowedCallback + "('{\"isAbleToLocate\":\"Y\"}')", null);
						} catch (Exception e) {
							Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": " + e.getLocalizedMessage());
						}
					}
				});
			}
		}

    }

    /**
     * Get location permissions
     */
    public void getLocationPermissions() {
		ActivityCompat.requestPermissions(this, AppdialogApplication.LOCATION_PERMISSIONS, MY_LOCATION_PERMISSIONS);
    }

    /**
     * Just to check, if recording (audio/video/picture) is allowed (and eventually get user permission)
     */
    public void isRecordingAllowed(String callback) {
        this.isRecordingAllowedCallback = callback;

		String choiceRecordingPermission = Config.getActivityPreferences(this).getString("recordingPermission", "");

        // check permissions - or take measures if not permitted
        if (isFinishing()) {
            return;
        }
        if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.RECORDING_PERMISSIONS)) {
			if (choiceRecordingPermission.equals("denied")) {
				// Just tell app, that it cannot record
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							evaluateJavascript(isRecordingAllowedCallback + "('{\"recordingPermission\":\"N\"}')", null);
						} catch (Exception e) {
							Log.w(LOG_TAG, "Could not execute isRecordingAllowedCallback " + isRecordingAllowedCallback + ": " + e.getLocalizedMessage());
						}
					}
				});
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
				String message = getResources().getString(R.string.recording_permission_rationale);
				builder.setTitle(R.string.title_info);
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.proceed_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								getRecordingPermissions();
							}
						});
				Dialog noticeDialog = builder.create();
				noticeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				noticeDialog.show();
			}
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Just tell app, that it can record
                    try {
                        evaluateJavascript(isRecordingAllowedCallback + "('{\"recordingPermission\":\"Y\"}')", null);
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "Could not execute isRecordingAllowedCallback " + isRecordingAllowedCallback + ": " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Get recording permissions
     */
    public void getRecordingPermissions() {
		ActivityCompat.requestPermissions(this, AppdialogApplication.RECORDING_PERMISSIONS, MY_RECORDING_PERMISSIONS);
    }

    /**
     * Get push notifications permission
     */
    public void getPostNotificationsPermissions(String callback) {
		this.pushNotificationPermissionRequestCallback = callback;
		ActivityCompat.requestPermissions(this, AppdialogApplication.POST_NOTIFICATIONS_PERMISSIONS, MY_POST_NOTIFICATIONS_PERMISSIONS);
    }

    /**
     * Get scheduling permission (Android => SCHEDULE_EXACT_ALARM - Permission auf Sonderzugriffs-Seite der App-Berechtigungen aktivieren)
     */
    public void getScheduleExactAlarmPermissions(String callback) {
		Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
		startActivity(intent);
    }

    /**
     * Get permission to send text messages
     */
    public void isSMSAllowed(String callback) {
		isSMSAllowedCallback = callback;

		if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.SMS_PERMISSIONS)) {
			ActivityCompat.requestPermissions(this, AppdialogApplication.SMS_PERMISSIONS, MY_SMS_PERMISSIONS);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						evaluateJavascript(isSMSAllowedCallback + "(true)", null);
					} catch (Exception e) {
						Log.w(LOG_TAG, "Could not execute isSMSAllowedCallback " + isSMSAllowedCallback + ": " + e.getLocalizedMessage());
					}
				}
			});
		}
    }

    /**
     Send SMS 
     */
	public boolean sendSMS(String smsRecipient, String text) {
		// Check, if permission granted to send an SMS
		if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.SMS_PERMISSIONS)) {
			showToast(String.format(getResources().getString(R.string.sms_failure), smsRecipient), Toast.LENGTH_SHORT);
			Log.i(LOG_TAG, "SMS failed: " + smsRecipient + " due to missing permission");
			return false;
		} else {
			try {
				SmsManager smgr = SmsManager.getDefault();
				ArrayList<String> messagelist = smgr.divideMessage(text);
				int messageCount = messagelist.size();

				final ArrayList<PendingIntent> sentPendingIntents = new ArrayList<>(messageCount);
				final ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<>(messageCount);

				// create the sentIntent parameter
				for (int j = 0; j < messageCount; j++) {
					Intent sentIntent = new Intent(ACTION_SMS_SENT).putExtra(EXTRA_MESSAGE_PART, j);
					PendingIntent sentPI = PendingIntent.getBroadcast(this, j, sentIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
					sentPendingIntents.add(sentPI);

					// create the deliverIntent parameter
					Intent deliverIntent = new Intent(ACTION_SMS_DELIVERED).putExtra(EXTRA_MESSAGE_PART, j);
					PendingIntent deliverPI = PendingIntent.getBroadcast(this, j, deliverIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
					deliveredPendingIntents.add(deliverPI);
				}
				// Send the SMS
				smgr.sendMultipartTextMessage(smsRecipient, null, messagelist, sentPendingIntents, deliveredPendingIntents);
				showToast(String.format(getResources().getString(R.string.sms_success), smsRecipient), Toast.LENGTH_SHORT);
				Log.i(LOG_TAG, "SMS sent: " + smsRecipient);
				return true;
			} catch (Exception ex) {
				showToast(String.format(getResources().getString(R.string.sms_failure), smsRecipient), Toast.LENGTH_SHORT);
				Log.i(LOG_TAG, "SMS failed: " + smsRecipient + " - " + ex.getLocalizedMessage());
				return false;
			}
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
			case MY_LOCATION_PERMISSIONS: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (isLocationAllowedCallback != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								// Just tell app, that it can locate
								try {
									evaluateJavascript(isLocationAllowedCallback + "('{\"isAbleToLocate\":\"Y\"}')", null);
								} catch (Exception e) {
									Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": " + e.getLocalizedMessage());
								}
							}
						});
					}
				} else {
					SharedPreferences sharedPreferences = Config.getActivityPreferences(mContext);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("locationPermission", "denied");
					editor.apply();
					if (isLocationAllowedCallback != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								// Just tell app, that it cannot locate
								try {
									evaluateJavascript(isLocationAllowedCallback + "('{\"isAbleToLocate\":\"N\"}')", null);
								} catch (Exception e) {
									Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": " + e.getLocalizedMessage());
								}
							}
						});
					}
				}
			}
            break;
            case MY_SMS_PERMISSIONS: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								evaluateJavascript(isSMSAllowedCallback + "(true)", null);
							} catch (Exception e) {
								Log.w(LOG_TAG, "Could not execute isSMSAllowedCallback " + isSMSAllowedCallback + ": " + e.getLocalizedMessage());
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								evaluateJavascript(isSMSAllowedCallback + "(false)", null);
							} catch (Exception e) {
								Log.w(LOG_TAG, "Could not execute isSMSAllowedCallback " + isSMSAllowedCallback + ": " + e.getLocalizedMessage());
							}
						}
					});
				}
            }
            break;
			case MY_RECORDING_PERMISSIONS: {
				final boolean granted = AppdialogApplication.hasPermissions(this, AppdialogApplication.RECORDING_PERMISSIONS);
				if (!granted) {
					Config.getActivityPreferences(mContext).edit().putString("recordingPermission", "denied").apply();
				}
				if (isRecordingAllowedCallback != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							// Just tell app, if it can record
							try {
								evaluateJavascript(isRecordingAllowedCallback + "('{\"recordingPermission\":\"" + (granted ? "Y" : "N") + "\"}')", null);
							} catch (Exception e) {
								Log.w(LOG_TAG, "Could not execute isRecordingAllowedCallback " + isRecordingAllowedCallback + ": " + e.getLocalizedMessage());
							}
						}
					});
				}
			}
			break;
			case MY_FILEPICKER_PERMISSIONS: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showFileChooser(fileChooserCallback, fileChooserMode, fileChooserResizeTo, fileChooserMaxCount);
				} else {
					appdialogApplication.showAlert(getResources().getString(R.string.need_filechooser_permissions), getResources().getString(R.string.no_permission));
				}
			}
			break;
			case MY_POST_NOTIFICATIONS_PERMISSIONS: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (pushNotificationPermissionRequestCallback != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								// Just tell app, that it has permission
								try {
									evaluateJavascript(pushNotificationPermissionRequestCallback + "('{\"permission\":\"Y\"}')", null);
								} catch (Exception e) {
									Log.w(LOG_TAG, "Could not execute pushNotificationPermissionRequestCallback " + pushNotificationPermissionRequestCallback + ": " + e.getLocalizedMessage());
								}
							}
						});
					}
				} else {
					if (pushNotificationPermissionRequestCallback != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								// Just tell app, that it has not permission
								try {
									evaluateJavascript(pushNotificationPermissionRequestCallback + "('{\"permission\":\"N\"}')", null);
								} catch (Exception e) {
									Log.w(LOG_TAG, "Could not execute pushNotificationPermissionRequestCallback " + pushNotificationPermissionRequestCallback + ": " + e.getLocalizedMessage());
								}
							}
						});
					}
				}
			}
			break;
        }
    }

    /**
     * Just to show the landing page (coming from push) - just use default email content page
     *
     * @param start_page
     */
    private void showLandingPage(String start_page) {

		// Check for empty landing page
		String dataFolder = ((AppdialogApplication) getApplication()).getOperationFileHelper().getFileFolder().getAbsolutePath();
		SharedPreferences sharedPreferences = Config.getActivityPreferences(mContext);
		String anchor = "";

		// Remove anchor
		if (start_page.indexOf("#") > 0) {
			anchor = start_page.substring(start_page.indexOf("#"));
			start_page = start_page.substring(0, start_page.indexOf("#"));
		}

		// Check for url params
		if (appdialogApplication != null) {
			start_page = appdialogApplication.parseQueryStringParams(start_page);
		}

		File start_lang_file = new File(dataFolder, start_page.replace(".html", "_" + appdialogApplication.getLang() + ".html")); // landing page in data folder (language specfic)
		File start_file = new File(dataFolder, start_page); // landing page in data folder
		File startPage = null;
		if (start_lang_file.exists()) { // Use (val) local cached file (in data folder)
			Log.d(LOG_TAG, "loading landing page " + start_page + " in language " + appdialogApplication.getLang() + " from data folder");
			startPage = start_lang_file;
			currentPage = startPage.toString();
			geckoSession.load(new GeckoSession.Loader().uri("file:///" + startPage.toString() + anchor));
		} else if (start_file.exists()) { // Use (val) local cached file (in data folder) (no language specific)
			Log.d(LOG_TAG, "loading landing page " + start_page + " from data folder");
			startPage = start_file;
			currentPage = startPage.toString();
			geckoSession.load(new GeckoSession.Loader().uri("file:///" + startPage.toString() + anchor));
		} else { // Try default news page
			newsPage = new File(dataFolder, "morse-app-news.html"); // News page in data folder
			newsPageLang = new File(dataFolder, "morse-app-news.html".replace(".html", "_" + appdialogApplication.getLang() + ".html")); // landing page in data folder (language specfic)
			if (newsPageLang.exists()) { // Use (val) local cached file (in data folder)
				Log.d(LOG_TAG, "loading news page in language " + appdialogApplication.getLang() + " from config");
				startPage = newsPageLang;
				currentPage = startPage.toString();
				geckoSession.load(new GeckoSession.Loader().uri("file:///" + startPage.toString()));
			} else if (newsPage.exists()) { // Use (val) local cached file (in data folder)
				Log.d(LOG_TAG, "loading news page from config");
				startPage = newsPage;
				currentPage = startPage.toString();
				geckoSession.load(new GeckoSession.Loader().uri("file:///" + startPage.toString()));
			} else { // Last fallback to index file
				Log.d(LOG_TAG, "Cannot find push landing page morse-app-news.html, loading start page instead ...");
				showStartPage();
			}
		}
	}

	// Just to keep track of file chooser activity / resume
	public void setCurrentPage(String page) {
		this.currentPage = page;
	}

	// Just to keep track of file chooser activity / resume
	public String getCurrentPage() {
		return this.currentPage;
	}

	/**
	 * Just to show the file chooser dialog
	 *
	 * @param callback
	 * @param mode (file or image)
	 * @param resizeImageTo value (in case of mode image)
	 * @param maxSelectionNumber value - to restrict number of items selected
     */
	public void showFileChooser(String callback, String mode, Integer resizeImageTo, Integer maxSelectionNumber) {
		this.fileChooserCallback = callback;
		this.fileChooserMode = mode;
		this.fileChooserResizeTo = resizeImageTo;
		this.fileChooserMaxCount = maxSelectionNumber;

		// Use android photo picker (based on android image size restriction (=> scope storage))
		if (mode != null && mode.equals("image")) {
			if (maxSelectionNumber != null && maxSelectionNumber >= 1) {
				// Multiple pictures selection - using the picker
				pickMediaMulti.launch(new PickVisualMediaRequest.Builder()
						.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
						.build());
			} else {
				// Single picture selection - using the picker
				pickMedia.launch(new PickVisualMediaRequest.Builder()
						.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
						.build());
			}
		} else {
			// Use native file picker (not in scope storage, as no restrictions on file content and size, respectively number of files selected
			if (appdialogApplication != null) {
				appdialogApplication.setOnTopActivityActive(true);
			}

			// Use native activity chooser
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			if (maxSelectionNumber != null && maxSelectionNumber > 1) {
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			}
			startActivityForResult(intent, NATIVE_FILEPICKER_REQUEST_CODE_DOC);
		}
	}

	// Just a getter for check executing scriptPageInit
	public boolean getIsWebViewReady() {
		return this.isWebViewReady;
	}

	// Just a setter to add a script to the AppInit
	public void appendToScriptAppInit (String appInitScript) {
		Log.i(LOG_TAG, "Appended to scriptAppInit: " + appInitScript);
		if (scriptAppInit != null) {
			scriptAppInit += appInitScript;
		} else {
			scriptAppInit = appInitScript;
		}
	}

	/**
	 * Just to evaluate any javascript
	 *
	 * @param value:    the javascript value to be executed
	 * @callback: the javascript callback function (used e.g. for browser extension)
	 */
	public void evaluateJavascript(String value, String callback) {
		if (mPort != null) {
			JSONObject message = new JSONObject();
			try {
				message.put("script", value);
				if (callback != null) {
					message.put("callback", callback);
				}
				mPort.postMessage(message);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not build JSON for sending javascript");
			}
		} else {
			Log.e(LOG_TAG, "mPort is not available for sending javascript " + value);
		}
	}

	/**
	 * The showStartPage function loads either the custom start page (defined as html file in www) or the default index page
	 */
	public void showStartPage() {
		if (indexLang.exists()) {
			Log.d(LOG_TAG, "loading html in language " + appdialogApplication.getLang() + " from data folder");
			currentPage = indexLang.toString();
			geckoSession.load(new GeckoSession.Loader().uri("file:///" + indexLang.toString()));
		} else if (index.exists()) {
			Log.d(LOG_TAG, "loading html from data folder");
			currentPage = index.toString();
			geckoSession.load(new GeckoSession.Loader().uri("file:///" + index.toString()));
		} else {
			Log.d(LOG_TAG, "loading default html");
			currentPage = "file:///android_asset/app/index.html";
			geckoSession.load(new GeckoSession.Loader().uri("file:///android_asset/app/index.html"));
		}
	}

	// Marks the page as ready and runs pending init scripts
	public void onload() {
		this.isWebViewReady = true;
		if (scriptAppInit != null) {
			Log.i(LOG_TAG, "Applying script from scriptAppInit: " + scriptAppInit);
			this.evaluateJavascript(scriptAppInit, null);
			scriptAppInit = null;
		}
		if (scriptPageInit != null) {
			this.evaluateJavascript(scriptPageInit, null);
			scriptPageInit = null;
		}
	}

	/**
	 * Just to vibrate with defined length
	 *
	 * @param length - in ms
     */
	public void vibrate( int length) {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for "length" milliseconds
		v.vibrate(VibrationEffect.createOneShot(length, VibrationEffect.DEFAULT_AMPLITUDE));
	}

	@Override
	protected void attachBaseContext(Context base){
		super.attachBaseContext(LocaleManager.setLocale(base));
	}

	/**
	 * Check permission to schedule exact alarms (required for API 31+)
	 *
     * @return
     */
    public boolean getIsAbleExactAlarms() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || alarmManager.canScheduleExactAlarms());
	}

	/**
	 * Schedule notification for displaying and pushing to app in future
	 *
	 * @param id (required)
	 * @param title (required)
	 * @param text (required)
	 * @param landingpage (required)
	 * @param datetime
	 * @param frequency
     */
	public void scheduleNotification(String id, String title, String text, String landingpage, String datetime, String frequency) {
		if (datetime == null) {
			Log.w(LOG_TAG, "Cannot schedule notification without datetime");
			return;
		}
        // Remove T from individual notification datetime format
        datetime = datetime.replace("T","");
        // Extend datetime if precision is low (using seconds as zero value) to avoid error in exception in following calculation
        if (datetime.length() == 12) {
            // +00;
            datetime = datetime + "00";
        }

		// A missing frequency means once, as "none" does; "daily" repeats every day
		if (frequency == null || frequency.equals("none") || frequency.equals("daily")) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

				Date date = null;
				try {
					date = sdf.parse(datetime);
				} catch (ParseException ex) {
					Log.v("Exception", ex.getLocalizedMessage());
					return;
				}

				long notifyTime = date.getTime();
				long actualTime = System.currentTimeMillis();

				long delay = notifyTime - actualTime;

				Data data = new Data.Builder()
						.putString("title", title)
						.putString("text", text)
						.putString("landingpage", landingpage)
						.putLong("id", (long) (Math.random() * 50 + 1))
						.build();

				// Schedule it
				if ("daily".equals(frequency)) {
					NotificationHandler.scheduleDailyReminder(delay, data, id);
				} else {
					NotificationHandler.scheduleReminder(delay, data, id);
				}
			} else {
				AlarmHelper alarmHelper = new AlarmHelper(this);
				alarmHelper.addOrUpdateScheduledNotification(id, title, text, landingpage, datetime, frequency);
			}
		}
    }

    public void cancelNotification(String id) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		AlarmHelper alarmHelper = new AlarmHelper(this);
		alarmHelper.removeNotification(id);
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || alarmManager.canScheduleExactAlarms()) {
			alarmHelper.reschedule();
		}
        NotificationHandler.cancelReminder(id);
    }

	/**
	 * Just to open the camera activity
	 *
	 * @param callback
	 * @param resizeTo value (optional)
     */
	public void openCamera(String callback, Integer resizeTo) {
		this.openCameraCallback = callback;
		// Launch camera activity directly
		Intent openCamera = new Intent(this, CameraActivity.class);
		if(resizeTo != null) {
			openCamera.putExtra("resizeTo", resizeTo);
		}
		startActivity(openCamera);
	}

	/**
	 * Receive data from camera app
	 * @param fileinfos
     */
	public void openCameraCallback(ArrayList<HashMap<String, String>> fileinfos) {
		String cbartxt = openCameraCallback + "('{\"filePath\":\"" + fileinfos.get(0).get("filePath") + "\", \"fileType\":\"" + fileinfos.get(0).get("fileType") + "\"}');";
		evaluateJavascript(cbartxt, null);
	}
}
