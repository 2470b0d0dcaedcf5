package app.forum.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date rules of the forum lists: today's dates show as relative times or times of day, older ones
 * as dates, in the device's locale.
 */
public class DateUtils {
	/**
	 * True when both dates fall on the same calendar day in the device's time zone.
	 */
	public static boolean isSameDay(Date first, Date second) {
		Calendar a = Calendar.getInstance();
		a.setTime(first);
		Calendar b = Calendar.getInstance();
		b.setTime(second);
		return a.get(Calendar.ERA) == b.get(Calendar.ERA) && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Such as "5 minutes ago"; the time zone is irrelevant to a span and kept for the callers.
	 */
	public static String formatRelative(Context context, Date date, TimeZone timeZone) {
		return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
				android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
	}

	public static String formatDate(Context context, Date date, TimeZone timeZone) {
		DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
		format.setTimeZone(timeZone);
		return format.format(date);
	}

	public static String formatTime(Context context, Date date, TimeZone timeZone) {
		DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
		format.setTimeZone(timeZone);
		return format.format(date);
	}
}
