package com.synoza.util;

import android.os.Environment;

public class FileSizeUtil {

	/**
	 * @return the bytes free for the app on the device's storage
	 */
	public static long getAvailableExternalMemorySize() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}
}
