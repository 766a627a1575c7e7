package com.synoza.util;

import android.app.Activity;

import org.mozilla.geckoview.GeckoSession;

/**
 * The session's prompt delegate; filePickerRequestCode is the request code of the activity's file picker.
 */
public class BasicGeckoViewPrompt implements GeckoSession.PromptDelegate {
	public int filePickerRequestCode;

	public BasicGeckoViewPrompt(Activity activity) {
	}
}
