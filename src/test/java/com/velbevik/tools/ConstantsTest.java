/*
 * Checks that stored codes map back to their constants through each type's lookup method,
 * including what an unknown code gives.
 */
package com.velbevik.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velbevik.constants.DayPart;
import com.velbevik.enums.PeriodType;
import com.velbevik.types.RouteType;

import org.junit.Test;

public class ConstantsTest {
	@Test
	public void storedCodesMapBackToTheirConstants() {
		assertEquals(RouteType.ROUTAGE, RouteType.fromId(RouteType.ROUTAGE.id));
		// An unknown route id falls back to EXPLORATION, whereas an unknown day-part id or period
		// name gives null.
		assertEquals(RouteType.EXPLORATION, RouteType.fromId(-1));
		assertEquals(DayPart.DAY, DayPart.fromId(7));
		assertNull(DayPart.fromId(99));
		assertEquals(PeriodType.FOR_PERIOD, PeriodType.fromValue("FOR_PERIOD"));
		assertNull(PeriodType.fromValue("weekly"));
	}
}
