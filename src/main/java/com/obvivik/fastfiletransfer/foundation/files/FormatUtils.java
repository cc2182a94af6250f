/*
 * Static helpers that turn seconds, transfer rates, byte sizes and timestamps into display
 * strings, using decimal steps of 1000 and the default locale.
 */
package com.obvivik.fastfiletransfer.foundation.files;

import android.content.Context;

import java.util.Date;
import java.util.Locale;

public class FormatUtils {
	public static String bitUnit = "Bit";
	public static String byteUnit = "B";
	
	public static String formatDuration(int duration) {
		// For 3725 seconds: 1 hour, 2 minutes and 5 seconds, formatted as "01:02:05".
		int hours = duration / 3600;
		int minutes = (duration % 3600) / 60;
		int seconds = duration % 60;
		
		return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
	}
	
	public static String formatRate(int rate, boolean bits) {
		long adjRate = rate;
		if (bits)
			adjRate = rate * 8;
		
		String suffix;
		if (bits)
			suffix = bitUnit;
		else 
			suffix = byteUnit;
		
		String value;
	    if (adjRate < 1000)
	    	value = adjRate + " " + suffix + "/s";
	    else {
	        // The exponent is the floor of log base 1000; 1500 bytes/s shown in bits is 12000,
	        // which gives exp 1, prefix "k" and "12.0 kBit/s".
	        int exp = (int) (Math.log(adjRate) / Math.log(1000));
	        String unit = "kMGTPE".charAt(exp - 1) + "";
	        value = String.format(Locale.getDefault(), "%.1f %s%s/s", adjRate / Math.pow(1000, exp), unit, suffix);
	    }
	    
	    return value;
	}
	
	public static String formatSize(long size) {
		String value = null;
	    if (size < 1000)
	    	value = size + " " + byteUnit;
	    else {
	        // Scales the same way as formatRate: 2,500,000 gives exp 2, prefix "M" and "2.5 MB".
	        int exp = (int) (Math.log(size) / Math.log(1000));
	        String unit = "kMGTPE".charAt(exp - 1) + "";
	        value = String.format(Locale.getDefault(), "%.1f %s" + byteUnit, size / Math.pow(1000, exp), unit);
	    }
	    
	    return value;
	}

	public static String formatTimestamp(Context context, long timestamp) {
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		// The timestamp is in seconds and is scaled to milliseconds, unlike formatDate, which
		// takes milliseconds directly.
		Date date = new Date(timestamp * 1000);
		return dateFormat.format(date);
	}

	public static String formatDate(Context context, long millis) {
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		Date date = new Date(millis);
		return dateFormat.format(date);
	}
}
