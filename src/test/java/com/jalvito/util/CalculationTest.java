/*
 * Checks how Calculation.changeSecondsToDate words an age in seconds. Under a minute, negatives
 * included, it reads "just now"; above that it reads the largest whole minute, hour or day below a
 * week.
 */
package com.jalvito.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.format.DateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CalculationTest {

	@Test
	public void secondsAgoReadAsTheLargestWholeUnit() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals("just now", Calculation.changeSecondsToDate(-5, c));
		assertEquals("just now", Calculation.changeSecondsToDate(59, c));
		assertEquals("1 min ago", Calculation.changeSecondsToDate(60, c));
		assertEquals("59 min ago", Calculation.changeSecondsToDate(3599, c));
		assertEquals("1 h ago", Calculation.changeSecondsToDate(3600, c));
		assertEquals("23 h ago", Calculation.changeSecondsToDate(86399, c));
		assertEquals("1 day ago", Calculation.changeSecondsToDate(86400, c));
		// One second short of seven days still reads as days.
		assertEquals("6 days ago", Calculation.changeSecondsToDate(7 * 86400 - 1, c));
		int eightDays = 8 * 86400;
		// At eight days the text is the device's short date for that many seconds before now, so
		// the expected value is built the same way.
		assertEquals(DateFormat.getDateFormat(c).format(new Date(System.currentTimeMillis() - eightDays * 1000L)),
				Calculation.changeSecondsToDate(eightDays, c));
	}
}
