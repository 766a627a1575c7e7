/*
 * Downloads an update zip in the background, reports progress, and installs it when the download
 * succeeds. doInBackground builds the URL from ServerXMLInfo's path, and download streams it into
 * a fixed file in the cache folder, returning a status code that onPostExecute turns into a toast
 * or an install. With notiOn set, progress goes to a status-bar notification and the zip is
 * extracted at once, followed by a restart: a "full" update clears the file folder first, and an
 * "incremental" one patches it. Otherwise pb shows progress and a CustomDialog is handed the zip.
 * The constructor needs a WebViewActivity context to reach the application's file helper and
 * folders.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.synoza.util.CustomDialog;
import com.synoza.util.FileSizeUtil;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Params are not read by doInBackground. Progress values are percentages from 0 to 100. The result
 * is a status code: 1 downloaded, 2 error, 4 incomplete, 5 no space, 120 cancelled before
 * starting.
 */
public class DownloadManagerTask extends AsyncTask<Integer, Integer, Integer> {

	private final String                   LOG_TAG                  = getClass().getName();
	private Context                        mContext;
	private File                           cacheFolder;
	private File                           fileFolder;
	/**
	 * One shared id, so onPreExecute, onProgressUpdate, onPostExecute and CancelNoti all update or
	 * remove the same notification.
	 */
	private final int                      notificationId           = 1234;
	private PendingIntent                  mDownPendingIntent       = null;
	private NotificationCompat.Builder    mBuilder;
	private ProgressBar pb           = null;
	private NotificationManager            mNotifManager            = null;
	private ServerXMLInfo                  serverXMLInfo;
	/**
	 * Initial value shown in the notification's progress bar. It stays 0, and later percentages go
	 * straight to the builder.
	 */
	private int                            progress;
	/**
	 * Chooses the reporting mode: true uses the notification and installs without asking, false
	 * drives pb and asks through a dialog.
	 */
	private boolean notiOn;
	private OperationFileHelper            operationFileHelper;

	private AppdialogApplication appdialogApplication;
	private Resources mResources;

	public DownloadManagerTask() {
		super();
	}

	public DownloadManagerTask(Context context, Resources resources, ServerXMLInfo serverXMLInfo, boolean notiOn, ProgressBar pb) {
		super();
		this.mContext = context;
		this.mResources = resources;
		// Both application lookups cast the context to WebViewActivity, so any other context fails
		// with ClassCastException here.
		operationFileHelper 	= ((AppdialogApplication) ((WebViewActivity) mContext).getApplication()).getOperationFileHelper();
		fileFolder    	= operationFileHelper.getFileFolder();
		cacheFolder   	= operationFileHelper.getCacheFolder();
		this.serverXMLInfo   = serverXMLInfo;
		this.notiOn          = notiOn;
		this.pb			 = pb;
		progress            = 0;
		appdialogApplication = ((AppdialogApplication) ((WebViewActivity) mContext).getApplication());
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		Log.i(LOG_TAG, "onPreExecute() called.");

		if (notiOn) {
			String notiTitle = "Morse Studio";
			String notiText = mResources.getString(R.string.update_title);
			Bitmap bmIcon = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon);

			Intent intent = new Intent(mContext, WebViewActivity.class);
			// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Tapping the
			// notification opens WebViewActivity.
			mDownPendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			mNotifManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder =	 new NotificationCompat.Builder(mContext);
			mBuilder.setContentTitle(notiTitle)
					.setContentText(notiText)
					.setTicker(notiTitle)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(mDownPendingIntent)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setLargeIcon(bmIcon)
					.setProgress(100, progress, false);
			mNotifManager.notify(notificationId, mBuilder.build());
			Toast.makeText(mContext, R.string.prepare_install, Toast.LENGTH_SHORT).show();
		} else {
			if (pb != null) {
				pb.setProgress(0);
				pb.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	protected void onProgressUpdate(Integer... progresses) {
		Log.i(LOG_TAG, "onProgressUpdate() called" + progresses[0]);
		if (notiOn) {
			super.onProgressUpdate(progresses);
			// The percentage is drawn against a fixed maximum of 100, matching the value computed
			// in download.
			mBuilder.setProgress(100, progresses[0], false);
			mNotifManager.notify(notificationId, mBuilder.build());
		}

		// The progress bar is updated even in notification mode whenever one was passed in.
		if (pb != null) {
			pb.setProgress(progresses[0]);
		}
	}

	@Override
	protected  Integer doInBackground(Integer... params) {
		Log.i(LOG_TAG, "doInBackground called.");

		String path = serverXMLInfo.getPath();
		String download_url;

		// An absolute path (anything starting with "http") is used as is. Otherwise it is appended
		// to the application's server URL, with a fixed fallback base when the application is
		// absent.
		if (path != null && path.startsWith("http")) {
			download_url = path;
		} else {
			if (appdialogApplication != null) {
				download_url =  appdialogApplication.getServerUrl() + path;
			} else {
				download_url = "https://sync-dev.example" + path;
			}
		}

		// A fixed name, so each run overwrites the previous zip, and onPostExecute can rebuild the
		// same path to extract it.
		File saveZipFile = new File(cacheFolder, "Appdialog_update.zip");
		Log.d(LOG_TAG, "save zip file to: " + saveZipFile.toString());

		// Cancellation is checked here, before the transfer starts. A result of 120 makes
		// onPostExecute show the cancel toast.
		if (isCancelled()) {
			return 120;
		} else {
			return download(saveZipFile, download_url);
		}
	}

	/**
	 * Downloads the update zip, publishing the progress in percent. Returns 1 when done, 4 when fewer
	 * bytes came than the server announced, 5 when they would not fit on the device, 2 on an error.
	 */
	private int download(File saveZipFile, String download_url) {
		long done = 0;
		long total = -1;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(download_url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(120000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(LOG_TAG, "download failed with HTTP " + conn.getResponseCode());
				return 2;
			}
			// This is -1 when the server sends no length. The space check then passes and no
			// progress is published.
			total = conn.getContentLengthLong();
			if (total > FileSizeUtil.getAvailableExternalMemorySize()) {
				return 5;
			}
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(saveZipFile)) {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					if (total > 0) {
						// Example: 4096 of 16384 bytes gives 25. The long arithmetic keeps done *
						// 100 from overflowing an int on large files.
						publishProgress((int) (done * 100 / total));
					}
				}
			}
			conn.disconnect();
		} catch (IOException e) {
			Log.w(LOG_TAG, "download failed: " + e.getLocalizedMessage());
			// Once bytes have been written, the exception falls through to the final check. A
			// cut-off transfer with a known length then yields 4, and with an unknown length
			// yields 1.
			if (done == 0) {
				return 2;
			}
		}
		// Example: total 1000 and done 600 gives 4; total -1 gives 1 whatever was received.
		return (total > 0 && done < total) ? 4 : 1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.i(LOG_TAG, "onPostExecute() called");
		if (notiOn) {
			mNotifManager.cancel(notificationId);

			// Notification mode installs straight away. The zip path must match the one written in
			// doInBackground.
			if (result == 1) {
				File saveZipFile;
				// Stays 0 when the type is null or is neither "full" nor "incremental", which
				// shows the no-update toast.
				int subResult = 0;

				if (serverXMLInfo.getType() != null) {
					saveZipFile = new File(cacheFolder, "Appdialog_update.zip");

					if (serverXMLInfo.getType().equals("full")) {
						Log.d(LOG_TAG, "un zip type: " + serverXMLInfo.getType());
						// Full updates clear the file folder before extracting.
						subResult = FullUnZip(saveZipFile, fileFolder);
					} else if (serverXMLInfo.getType().equals("incremental")) {
						File localversionfile = new File(fileFolder, "info.xml");
						// An incremental update patches existing files. Without a local info.xml,
						// the folder is first seeded from the bundled "app" asset directory, and a
						// failed copy is only logged.
						if (!localversionfile.exists()) {
							Log.d(LOG_TAG, "local info.xml not exist");
							try {
								OperationFileHelper.copyAssetDirToDataDir(mContext, "app", fileFolder);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						Log.d(LOG_TAG, "un zip type: " + serverXMLInfo.getType());
						subResult = doUnzip(saveZipFile, fileFolder);
					}
				} else {
					Log.d(LOG_TAG, "un zip type is null ");
					subResult = 0;
				}

				// A value of 1 means extraction wrote at least one file, so the app restarts
				// through RestartWebViewActivity.
				if (subResult == 1) {
					Toast.makeText(mContext, R.string.install_finish, Toast.LENGTH_LONG).show();
					Intent intent = new Intent();
					intent.setClass(mContext, RestartWebViewActivity.class);
					mContext.startActivity(intent);
				} else if (subResult == 0) {
					Toast.makeText(mContext, R.string.noneed_update, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, R.string.versioncheck_error, Toast.LENGTH_LONG).show();
				}

			} else {
				switch (result) {
					case 120:
						Toast.makeText(mContext, R.string.task_cancel, Toast.LENGTH_LONG).show();
						break;
					case 0:
						Toast.makeText(mContext, R.string.noneed_update, Toast.LENGTH_LONG).show();
						break;
					case 4:
						Toast.makeText(mContext, R.string.downlod_not_complete, Toast.LENGTH_LONG).show();
						//DELETE cacheFolder zip File
						OperationFileHelper.RecursionDeleteFile(cacheFolder);
						break;
					case 5:
						Toast.makeText(mContext, R.string.not_enough_space_on_device, Toast.LENGTH_LONG).show();
						break;
					default:
						Toast.makeText(mContext, R.string.versioncheck_error, Toast.LENGTH_LONG).show();
						break;
				}
			}
		} else {
			// Progress-bar mode hides the bar and, on success, hands the zip to CustomDialog,
			// passing true for a full update and false for an incremental one.
			if (pb != null) {
				pb.setProgress(100);
				pb.setVisibility(View.INVISIBLE);
			}

			if (result == 1) {
				CustomDialog updateDialog = new CustomDialog(mContext);
				File saveZipFile;

				if (serverXMLInfo.getType() != null) {
					saveZipFile = new File(cacheFolder, "Appdialog_update.zip");

					if (serverXMLInfo.getType().equals("full")) {
						Log.d(LOG_TAG, "un zip type: " + serverXMLInfo.getType());
						updateDialog.showUpdateDialog(mContext, true, saveZipFile, fileFolder);
					} else if (serverXMLInfo.getType().equals("incremental")) {
						Log.d(LOG_TAG, "un zip type: " + serverXMLInfo.getType());
						updateDialog.showUpdateDialog(mContext, false, saveZipFile, fileFolder);
					}
				}
			}
		}

		onCancelled();
	}

	/**
	 * Streams every entry of the zip into fileFolder, overwriting existing files. Returns 1 if at
	 * least one file entry was written. Returns 2 for a zip holding only directories, or on any
	 * I/O error, including an entry that resolves outside the folder.
	 */
	public int doUnzip(File saveZipFile, File fileFolder) {
		try {
			ZipInputStream inZip = new ZipInputStream(new FileInputStream(saveZipFile));
			ZipEntry zipEntry;
			String szName;
			boolean isUnzip = false;

			while ((zipEntry = inZip.getNextEntry()) != null) {
				szName = zipEntry.getName();
				Log.d(LOG_TAG, szName);

				if (zipEntry.isDirectory()) {
					// Directory entry names end in '/', so "img/" becomes "img".
					szName = szName.substring(0, szName.length()-1);
					File folder = new File(fileFolder + File.separator + szName);
					checkInsideFolder(fileFolder, folder, szName);
					folder.mkdirs();
				} else {
					File file = new File(fileFolder + File.separator + szName);
					checkInsideFolder(fileFolder, file, szName);
					Log.d(LOG_TAG, file.toString());

					if (!file.exists()) {
						// Parent folders are created because a file entry may come before, or
						// without, its directory entry.
						file.getParentFile().mkdirs();
						file.createNewFile();
					}

					// 获取文件的输出流
					FileOutputStream out = new FileOutputStream(file, false);
					int len;
					byte[] buffer = new byte[1024];

					// 读取（字节）字节到缓冲区
					while ((len = inZip.read(buffer)) != -1) {
						// 从缓冲区（0）位置写入（字节）字节
						out.write(buffer, 0, len);
						out.flush();
					}

					out.close();
					isUnzip = true;
				}
			}

			inZip.close();

			if (isUnzip) {
				Log.d(LOG_TAG, "unzip finish");
				return 1;
			} else {
				Log.d(LOG_TAG, "can not unzip");
				return 2;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 2;
		} catch (IOException e) {
			e.printStackTrace();
			return 2;
		}
	}

	private static void checkInsideFolder(File folder, File target, String name) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator suffix keeps a sibling such as "/data/app2" from passing as inside
		// "/data/app". Canonical paths resolve "..", so "../x" is rejected.
		if (!targetPath.equals(folderPath) && !targetPath.startsWith(folderPath + File.separator)) {
			throw new IOException("Zip entry is outside of the target folder: " + name);
		}
	}

	public int FullUnZip(File saveZipFile, File fileFolder) {

		//在解压缩前先删除原有文件夹(app/)及其下文件
		OperationFileHelper.RecursionDeleteFile(fileFolder);

		return doUnzip(saveZipFile, fileFolder);
	}

	/**
	 * Removes the download notification, all of this app's notifications and the content intent,
	 * and hides pb. The hide is posted through runOnUiThread, so mContext must be an Activity when
	 * pb is set.
	 */
	protected void CancelNoti() {
		if (mNotifManager != null) {
			mDownPendingIntent.cancel();
			mNotifManager.cancel(notificationId);
			mNotifManager.cancelAll();
		}

		if (pb != null) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					pb.setVisibility(View.INVISIBLE);
				}
			});
		}
	}
}
