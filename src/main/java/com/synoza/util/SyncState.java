package com.synoza.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Holds the server's answer to one sync check: the archive and app fields read from the response
 * XML, plus a STATE_* code that run() derives from them.
 */
public class SyncState {
	public static final int STATE_PENDING = 0;
	public static final int STATE_INSYNC = 1;
	public static final int STATE_NEEDSYNC = 2;
	public static final int STATE_OFFLINE = 3;
	public static final int STATE_ERROR = 4;
	public static final int STATE_SOCKETERROR = 5;
	public static final int MSG_DONE = 0;
	private static final String LOG_TAG = "SyncState";

	// size of archive file
	private String size; 
	// path of archive file
	private String path;
	// uuid
	private String uuid;
	// timestamp
	private String date;
	// app id
	private String appId;
	// sync type
	private String type;
	// lfsync
	private String lfsync;
	// Sha1 checksum of archive
	private String sha1;
	// expand size
	private String expandSize;
	// landing page, relative path as string
	private String landingPage;
	// script, relative path as string
	private String script;
	// force flag
	private String force;

	// download url as a whole
	private String downloadUrl;

	// current state of sync
	private int state;

	// error message from the server, or stack trace of a failed request
	private String error;
	
	// secret
	private String secret;

	private AppdialogApplication mContext;
  
	// setter and getter functions
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getSize() {
		return size;
	}

	/**
	 * @return the size as Long value, or null if size was not available
	 */
	public Long getSizeAsLong() {
		if (this.size == null) {
			return null;
		}
		return Long.parseLong(this.size);
	}
	public void setSize(String size) {
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getDate() {		
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String id) {
		this.appId = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	public String getLfsync() {
		return lfsync;
	}

	public void setLfsync(String lfsync) {
		this.lfsync = lfsync;
	}

	public void setUrl(String url) {
		this.downloadUrl = url;
	}

	public String getUrl() {
		return downloadUrl;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}

	public String getSha1() {
		return sha1;
	}
	public String getExpandSize() {
		return expandSize;
	}

	/**
	 * @return the expandSize as Long value, or null if expandSize was not available or String could not be parsed
	 */
	public Long getExpandSizeAsLong() {
		Long size = null;
		try {
			size = Long.parseLong(expandSize);
		} catch (Exception e) {
			// do nothing, keep size value as null
		}
		return size;
	}
	public void setExpandSize(String expandSize) {
		this.expandSize = expandSize;
	}
	public void setLandingPage(String landingPage) {
		this.landingPage = landingPage;
	}

	public String getLandingPage() {
		return landingPage;
	}
	public void setScript(String script) {
		this.script = script;
	}

	public String getScript() {
		return script;
	}

	public void setForce(String force) {
		this.force = force;
	}

	public String getForce() {
		return force;
	}
	public void setError(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getSecret() {
		return secret;
	}

	// constructor
	public SyncState(AppdialogApplication context) {
		this.mContext = context;
		this.state = STATE_PENDING;
		// A Handler built with no Looper binds to the calling thread's Looper, so this constructor
		// must run on a thread that has one, and handleMessage runs there.
		mHandler = new SyncStateHandler(mContext);
	}

	/**
	 * Send request to server asynchronous.<br>
	 * Receives XML from server, parses it to setters,<br>
	 * sets the State and sends a Message to Handler on done.
	 * @param appInfo AppInfo (Server)
	 */
	public void getSyncStateAsync(ServerXMLInfo appInfo) {
		getSyncStateAsync(appInfo, null);
	}
  
	/**
	 * Send request to server asynchronous.<br>
	 * Receives XML from server, parses it to setters,<br>
	 * sets the State and sends a Message to Handler on done.
	 * @param appInfo AppInfo (Server)
	 * @param sync sync mode, or null
	 */
	public void getSyncStateAsync(ServerXMLInfo appInfo, String sync) {
		StateFromServer stateFromServer = new StateFromServer();
		stateFromServer.init(this, appInfo, sync);
		// Each call starts a new thread, which writes this object's fields without
		// synchronization. Read them only after the MSG_DONE message arrives.
		new Thread(stateFromServer, "syncState").start();
	}

	// Handle Message received from State request
	private static class SyncStateHandler extends Handler {

		private final WeakReference<AppdialogApplication> mAppdialogApplication;

		public SyncStateHandler(AppdialogApplication o) {
			this.mAppdialogApplication = new WeakReference<AppdialogApplication>(o);
		}

		/**
		 * Only a weak reference to the application is held; if it has been collected, the message
		 * is dropped without calling stateChange.
		 */
		public void handleMessage(Message msg) {
			AppdialogApplication application = this.mAppdialogApplication.get();

			if (application == null) {
				return;
			}
			if (msg.what == MSG_DONE) {
				application.stateChange(10);
			}
		}
	}

	// nested class to receive and parse XML from server
	private final class StateFromServer implements Runnable {
		private SyncState outerClass;
		private ServerXMLInfo appInfo;
		private String syncMode;

		public void init(SyncState os, ServerXMLInfo appInfo, String syncMode) {
			this.outerClass = os;
			this.appInfo = appInfo;
			this.syncMode = syncMode;
		}

		public void run() {
			// Only error is cleared before a request. Other fields keep their earlier values when
			// the next response omits their tags.
			setError(null);
			String json = "";
			HashMap<String,String> params = new HashMap<String,String>();
			boolean continueFlag = true;
			// When offline, the request is skipped but the handler is still notified. No failure
			// report is sent because the state is not STATE_ERROR.
			if (!NetWorkManager.isNetworkAvailable(mContext)) {
				setState(STATE_OFFLINE);
				continueFlag = false;
			}
			try {
				if (continueFlag) {
					// Store the current time in UTC as the date of the last sync check.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
					// The check time is recorded before the request, so it is kept even if the
					// request fails. The format gives 14 UTC digits, year through second.
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					String currentDateandTime = dateFormat.format(new Date());
					if (mContext != null) {
						mContext.setLastSyncDate(currentDateandTime);
					}
					JSONParser jsonParser = new JSONParser();
					params.put("app", appInfo.getAppId());
					params.put("app_version", "8.7");
					params.put("lfsync", appInfo.getLfsync());
					params.put("lsync", appInfo.getDate());
					params.put("uuid", appInfo.getUuid());
					params.put("os_version", Config.VALUE_OS_VERSION);
					params.put("os_lang", Locale.getDefault().getLanguage());
					String token = mContext.getTokenFCM();
			        params.put("token", token);
					if (syncMode != null) {
						params.put("sync_mode", syncMode);
					}
					if (mContext != null && mContext.getServerXMLInfo() != null && mContext.getServerXMLInfo().getOtpKey() != null) {
						params.put("otp", "" + mContext.getGoogleAuthenticator().getTotpPassword(mContext.getServerXMLInfo().getOtpKey()));
					}

					if (mContext != null) {
						// Only a non-empty nonce is sent.
						String nonce = mContext.useNonce();
						if (nonce != null && !nonce.equals("")) {
							params.put("nonce", nonce);
						}
					}
					// Lazy load is forwarded only for the values "all" and "nonhtml". Any other
					// value omits the parameter.
					if (appInfo != null && appInfo.getLazyLoad() != null && (appInfo.getLazyLoad().equals("all") || appInfo.getLazyLoad().equals("nonhtml"))) {
						params.put("lazy_load", appInfo.getLazyLoad());
					}
					if (!Connectivity.isConnectedFast(mContext)) {
						params.put("line", "slow");
					}

					// get product categories
					String categoryNames = "";
					if (!"".equals(categoryNames)) {
						int i = 0;
						List<String> tokens = mContext.getProductTokens();
						for (String productToken : tokens) {
							params.put("product[" + i + "]", productToken);
							i++;
						}
					}
					String serverRequestUrl = "";
					if (mContext != null) {
						serverRequestUrl = mContext.getServerRequestUrl();
					} else {
						serverRequestUrl = "https://sync-dev1.example/app/app.php";
					}
					json =	 jsonParser.makeHttpRequest(serverRequestUrl, "GET", params);
					if (mContext != null) {
						if (jsonParser.getHttpHeaders() != null && jsonParser.getHttpHeaders().containsKey("Set-Cookie")) {
							List<String> list = jsonParser.getHttpHeaders().get("Set-Cookie");
							for (String cookie : list) {
								// Only cookies that begin exactly with "nonces=" are read. If
								// several match, the last one is stored.
								if (cookie != null && cookie.indexOf("nonces=") == 0) {
									// 7 is the length of "nonces=". Example: "nonces=a%2Cb;
									// Path=/" becomes "a%2Cb", which decodes to "a,b".
									String cookieVal = cookie.substring(7);
									// keep only the value before the first ;
									if (cookieVal != null && cookieVal.indexOf(";") >= 0) {
										cookieVal = cookieVal.substring(0, cookieVal.indexOf(";"));
									}
									String nonce = URLDecoder.decode(cookieVal, "UTF-8");
									mContext.setNonces(nonce);
								}
							}
						}
					}
					// getBytes() uses the platform charset while the parser decodes UTF-8. The two
					// match on Android, where the default is UTF-8.
					ByteArrayInputStream json_byte = new ByteArrayInputStream(json.getBytes());
					// parse received XML
					Log.d(LOG_TAG, "Server response: " + json);
					XMLParser.parseInfoXML(outerClass, json_byte, "response");
					String error = SyncState.this.getError();
					// An error tag wins over everything else. A "full" or "incremental" type needs
					// a numeric size to count as STATE_NEEDSYNC; any other outcome is STATE_ERROR.
					if (error != null) {
						SyncState.this.setState(STATE_ERROR);
					} else if (SyncState.this.getType() != null && SyncState.this.getType().equalsIgnoreCase("nop")) {
						SyncState.this.setState(STATE_INSYNC);
					} else if (SyncState.this.getType() != null && (SyncState.this.getType().equalsIgnoreCase("full") || SyncState.this.getType().equalsIgnoreCase("incremental")) && SyncState.this.getSizeAsLong() != null) {
						SyncState.this.setState(STATE_NEEDSYNC);
					} else {
						SyncState.this.setState(STATE_ERROR);
					}
				}
			} catch (SocketTimeoutException exSocketTimeout) {
				// SocketTimeoutException extends SocketException, so it must be caught first. Both
				// map to STATE_SOCKETERROR, which sends no failure report.
				setState(STATE_SOCKETERROR);
			} catch (SocketException exSocket) {
				setState(STATE_SOCKETERROR);
			} catch (Exception e) {
				e.printStackTrace();
				String errorMsg = e.getMessage();
				if (errorMsg == null) {
					errorMsg = "Could not get error message";
				}
				// log parsing errors
				Log.e(LOG_TAG, errorMsg);
				setState(STATE_ERROR);
				// This is the outer error field, so the report below includes the stack trace.
				error = Log.getStackTraceString(e);
			}
			// The handler is notified on every path: offline, socket error, parse error or
			// success.
			Message msg = new Message();
			msg.what = MSG_DONE;
			mHandler.sendMessage(msg);
			// The report holds the raw response, every request parameter as key=value lines, and
			// the error text.
			if (getState() == STATE_ERROR) {
				StringBuilder builder = new StringBuilder("Sync State failed:\n" + json + "\n");
				Set<Map.Entry<String, String>> entries = params.entrySet();
				for (Map.Entry<String, String> entry : entries) {
					String key = entry.getKey();
					String value = entry.getValue();
					builder.append(key).append("=").append(value).append("\n");
				}
				builder.append(getError()).append("\n");
				mContext.crashHandler.sendError(builder.toString());
			}
		}
	}

	// internal reference to hold handler
	private final SyncStateHandler mHandler;
}
