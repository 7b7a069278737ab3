package com.jalvito.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.talnomex.iotglobal.R;

import java.util.Date;

public class Calculation {

	private static final int MINUTE = 60;
	private static final int HOUR = 60 * MINUTE;
	private static final int DAY = 24 * HOUR;
	private static final int WEEK = 7 * DAY;

	/**
	 * How long ago something was posted, for the message, forum and question lists: "just now"
	 * under a minute (and for a time slightly in the future), then minutes, hours and days ago,
	 * and from a week on the date itself.
	 */
	public static String changeSecondsToDate(int secondsAgo, Context context) {
		if (secondsAgo < MINUTE)
			return context.getString(R.string.time_just_now);
		if (secondsAgo < HOUR)
			return context.getString(R.string.time_minutes_ago, secondsAgo / MINUTE);
		if (secondsAgo < DAY)
			return context.getString(R.string.time_hours_ago, secondsAgo / HOUR);
		if (secondsAgo < WEEK)
			return context.getResources().getQuantityString(R.plurals.time_days_ago, secondsAgo / DAY, secondsAgo / DAY);
		return DateFormat.getDateFormat(context).format(new Date(System.currentTimeMillis() - secondsAgo * 1000L));
	}

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
