/*
 * Runs under Robolectric so that AndroidUtils can read string resources from the application
 * context, and checks duration text and MapUtils coordinate checks.
 */
package com.velbevik.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DurationAndPlaceRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void durationsAreShortAndLongFlightsAreLeftOut() {
		// Whole hours drop the minutes and the spaces, and a true flag blanks the text; 90061000
		// ms is one day, one hour, one minute and one second, and the second is not shown.
		assertEquals("45 min", AndroidUtils.formatMinutesDuration(45, context, false));
		assertEquals("2 h 15 min", AndroidUtils.formatMinutesDuration(135, context, false));
		assertEquals("2h", AndroidUtils.formatMinutesDuration(120, context, false));
		assertEquals("", AndroidUtils.formatMinutesDuration(135, context, true));
		assertEquals("1 d 1 h 1 min", AndroidUtils.formatDurationDaysHoursMinutes(context, 90061000L));
	}

	@Test
	public void unsetCoordinatesAreNotPlaces() {
		// Zero for both values counts as unset, and a first value of -500 or a NaN is rejected.
		assertTrue(MapUtils.isValidCoordinate(12.5, -70.0));
		assertFalse(MapUtils.isValidCoordinate(0, 0));
		assertFalse(MapUtils.isValidCoordinate(-500, -70.0));
		assertFalse(MapUtils.isValidCoordinate(Double.NaN, 1));
	}
}
