/*
 * Downloads one URL off the main thread into a file of the sync folder, then runs a script in the
 * page. The activity, URL, callback script and file name are fixed at construction. doInBackground
 * checks the name, sends the request and copies the body, and onPostExecute hands the callback to
 * the activity on the main thread. With auth the request is a POST of the application's
 * parameters; without it a plain GET is sent.
 */
package com.synoza.appdialog;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.synoza.util.OperationFileHelper;

/**
 * Downloads a URL into the sync folder under the given name (with auth: posting the app's credentials),
 * then runs the page's callback.
 */
public class SyncFileTask extends AsyncTask<Void, Void, Boolean> {
	private final String LOG_TAG = this.getClass().getName();
	private final WebViewActivity webViewActivity;
	private final String url;
	private final String callback;
	private final String fileName;
	private final boolean auth;

	public SyncFileTask(WebViewActivity webViewActivity, String url, String callback, String fileName) {
		this(webViewActivity, url, callback, fileName, false);
	}

	public SyncFileTask(WebViewActivity webViewActivity, String url, String callback, String fileName, boolean auth) {
		this.webViewActivity = webViewActivity;
		this.url = url;
		this.callback = callback;
		this.fileName = fileName;
		this.auth = auth;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		AppdialogApplication appdialogApplication = (AppdialogApplication) webViewActivity.getApplication();
		File syncFolder = appdialogApplication.getOperationFileHelper().getSyncFolder();
		File target = new File(syncFolder, fileName);
		try {
			// Canonical paths resolve ".." and links, so a name such as "../app/index.html" fails
			// this test and nothing is fetched. The separator suffix also rejects a name that
			// resolves to the sync folder itself.
			if (!target.getCanonicalPath().startsWith(syncFolder.getCanonicalPath() + File.separator)) {
				throw new IOException("File name is outside of the sync folder: " + fileName);
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(120000);
			if (auth) {
				// The body is form-encoded key=value pairs joined by "&". Values are UTF-8
				// URL-encoded and entries with null values are left out, e.g. {app=x, uuid=null}
				// gives "app=x".
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> entry : appdialogApplication.appParams().entrySet()) {
					if (entry.getValue() != null) {
						body.append(body.length() > 0 ? "&" : "").append(entry.getKey()).append("=")
								.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					}
				}
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8))) {
					writer.write(body.toString());
				}
			}
			// Any status but 200 counts as failure, a redirect or 204 included, and the target
			// file is not written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			target.getParentFile().mkdirs();
			OperationFileHelper.copyInputStreamToFile(conn.getInputStream(), target);
			conn.disconnect();
			return true;
		} catch (Exception e) {
			Log.w(LOG_TAG, "Could not sync " + url + ": " + e.getLocalizedMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean done) {
		// The callback runs whether or not the download worked, since done is not passed on to the
		// page.
		webViewActivity.evaluateJavascript(callback, null);
	}
}
