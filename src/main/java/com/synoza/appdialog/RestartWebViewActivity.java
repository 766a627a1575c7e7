package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Restarts WebViewActivity after an update, so that it reads the new info and loads the new files.
 */
public class RestartWebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppdialogApplication appdialogApplication = (AppdialogApplication) getApplication();
		appdialogApplication.readServerXMLInfo();
		// Fetch the files the update left out
		appdialogApplication.lazyLoadResume();
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
