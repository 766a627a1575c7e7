package com.synoza.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utility {
	private static final String DATE_FORMAT = "yyyyMMddHHmmss";

	public static String DateToString(Date date) {
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	/**
	 * @return the date, or null if the text is not a date in the format of DateToString
	 */
	public static Date StringToDate(String dateString) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(dateString);
		} catch (ParseException e) {
			Log.w("Utility", "Not a date: " + dateString);
			return null;
		}
	}
}
