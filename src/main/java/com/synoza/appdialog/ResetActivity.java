package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.synoza.util.Config;
import com.synoza.util.OperationFileHelper;

/**
 * Wipes the app's files, synced files and page values, then starts the app anew from the bundled files.
 */
public class ResetActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppdialogApplication appdialogApplication = (AppdialogApplication) getApplication();
		OperationFileHelper fileHelper = appdialogApplication.getOperationFileHelper();
		OperationFileHelper.RecursionDeleteFile(fileHelper.getFileFolder());
		OperationFileHelper.RecursionDeleteFile(fileHelper.getUploadFolder());
		fileHelper.clearSyncFolder();

		SharedPreferences sharedPreferences = Config.getActivityPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for (String key : sharedPreferences.getAll().keySet()) {
			if (key.startsWith("cli_")) {
				editor.remove(key);
			}
		}
		editor.apply();

		// The splash screen restores the bundled app, as on the first start
		Intent intent = new Intent(this, SplashScreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
