package com.synoza.appdialog.iab;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.stubs.Billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a purchase (extras "method" = launchPurchase, "sku") through the billing service and reports the
 * outcome to the page's onPurchase function.
 */
public class IaBActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("launchPurchase".equals(getIntent().getStringExtra("method"))) {
			String sku = getIntent().getStringExtra("sku");
			try {
				JSONObject outcome = new JSONObject().put("sku", sku).put("state", Billing.purchase(sku));
				((AppdialogApplication) getApplication()).evaluateJavascript(
						"if (typeof onPurchase === 'function') onPurchase(" + JSONObject.quote(outcome.toString()) + ");", null);
			} catch (JSONException e) {
				Log.w("IaBActivity", "Could not report purchase of " + sku);
			}
		}
		finish();
	}
}
