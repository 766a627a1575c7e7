/*
 * Reads data from VIEW and NFC NDEF intents, stores it, then forwards to SplashScreenActivity and
 * finishes. From a URI with host "morse", it takes the first path segment as the application's
 * landing page. It saves each query parameter in the activity preferences as "cli_" plus its name,
 * and saves an NFC tag's id as "cli_nfc".
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.synoza.util.Config;

import java.util.List;
import java.util.Set;

public class IntentHandler extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPreferences = Config.getActivityPreferences(this);

		AppdialogApplication appdialogApplication = (AppdialogApplication) this.getApplication();

		Intent intent = getIntent();
		String action = intent.getAction();

		// Example: a "morse" URI with path "/news?user=abc" sets the landing page to "news" and
		// stores cli_user=abc. An empty first segment leaves the landing page unchanged.
		if (intent != null && (Intent.ACTION_VIEW.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))) {
			Uri uri = getIntent().getData();

			if (uri != null && "morse".equals(uri.getHost())) {
				List<String> pathSegments = uri.getPathSegments();
				if (!pathSegments.isEmpty() && pathSegments.get(0) != null) {
					String landingPage = pathSegments.get(0);
					if (appdialogApplication != null && landingPage != null && !landingPage.equals("")) {
						appdialogApplication.setLandingPage(landingPage);
					}
				}

				Set<String> queries = uri.getQueryParameterNames();

				for (String query : queries) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("cli_" + query, uri.getQueryParameter(query));
					editor.apply();
				}
			}
		}


		// The tag id is saved as a hex string, and a missing tag stores nothing.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
			// store the tag id in the shared preferences
			Tag tag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);

			if (tag != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("cli_nfc", bytesToHexString(tag.getId()));
				editor.apply();
			}
		}


		// VIEW restarts the splash screen with CLEAR_TOP. Every other action relaunches it as a
		// launcher entry in a new task, forwarding the intent's data and type.
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			Intent reloadIntent = new Intent(this, SplashScreenActivity.class);
			reloadIntent.setAction(action);
			reloadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(reloadIntent);

			finish();
		} else {
			Intent reloadIntent = new Intent(this, SplashScreenActivity.class);
			reloadIntent.setDataAndType(intent.getData(), intent.getType());
			reloadIntent.setAction(Intent.ACTION_MAIN);
			reloadIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			reloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivityIfNeeded(reloadIntent, 0);

			finish();
		}
	}

	/**
	 * @Title: bytesToHexString
	 * @Description: Convert ID to string for NFC labels
	 * @param src byte[]
	 * @return String
	 */
	private String bytesToHexString(byte[] src) {
		// Lower-case hex, two digits per byte after "0x": {0x0A, 0xFF} gives "0x0aff". Null or
		// empty input returns null.
		StringBuilder stringBuilder = new StringBuilder("0x");
		if (src == null || src.length <= 0) {
			return null;
		}
		char[] buffer = new char[2];
		for (int i = 0; i < src.length; ++i) {
			buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
			buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
			System.out.println(buffer);
			stringBuilder.append(buffer);
		}

		return stringBuilder.toString();
	}
}
