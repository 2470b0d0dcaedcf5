package app.main.util;

import android.util.Log;

/**
 * Writes caught exceptions to Logcat with their stack trace.
 */
public class ErrorLogger {
	private static final String TAG = "ErrorLogger";

	public static void logException(Throwable ex) {
		Log.e(TAG, String.valueOf(ex.getMessage()), ex);
	}
}
