package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import com.synoza.util.OperationFileHelper;

/**
 * The launcher: on the first start it copies the bundled web app into the file folder, reads its info,
 * then opens WebViewActivity with the extras it got (e.g. the landing page) and finishes.
 */
public class SplashScreenActivity extends Activity {
	private final String LOG_TAG = this.getClass().getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppdialogApplication appdialogApplication = (AppdialogApplication) getApplication();

		File fileFolder = appdialogApplication.getOperationFileHelper().getFileFolder();
		if (!new File(fileFolder, "info.xml").exists()) {
			Log.i(LOG_TAG, getString(R.string.copy_asset_files));
			try {
				OperationFileHelper.copyAssetDirToDataDir(this, "app", fileFolder);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Could not copy the bundled app", e);
			}
		}
		appdialogApplication.readServerXMLInfo();
		// Fetch the files an update left out
		appdialogApplication.lazyLoadResume();

		Intent intent = new Intent(this, WebViewActivity.class);
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		finish();
	}
}
