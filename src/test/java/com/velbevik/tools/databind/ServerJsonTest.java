/*
 * Checks how the shared mapper from JsonMapperHolder reads server values: numeric or string flags
 * become booleans, and timestamps become epoch millis.
 */
package com.velbevik.tools.databind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velbevik.dao.JsonMapperHolder;
import com.velbevik.dao.entity.ActiveItem;
import com.velbevik.dao.entity.UserReview;

import java.util.Calendar;

import org.junit.Test;

public class ServerJsonTest {
	@Test
	public void numericFlagsBecomeBooleans() throws Exception {
		// The number 1 and the string 1 both read as true, and the string 0 reads as false.
		assertTrue(JsonMapperHolder.getMapper().readValue("{\"is_active\":1}", ActiveItem.class).is_active);
		assertTrue(JsonMapperHolder.getMapper().readValue("{\"is_active\":\"1\"}", ActiveItem.class).is_active);
		assertFalse(JsonMapperHolder.getMapper().readValue("{\"is_active\":\"0\"}", ActiveItem.class).is_active);
	}

	@Test
	public void serverDatesBecomeLocalMillisAndBlankIsZero() throws Exception {
		// The clear call zeroes the milliseconds, which set alone would leave at the current
		// value; the expected value is built in the default time zone although the text ends in Z,
		// so the result is local time, and an empty string reads as 0.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MARCH, 1, 10, 30, 0);
		assertEquals(c.getTimeInMillis(), JsonMapperHolder.getMapper().readValue("{\"updated_at\":\"2024-03-01T10:30:00Z\"}", UserReview.class).updatedAt);
		assertEquals(0L, JsonMapperHolder.getMapper().readValue("{\"updated_at\":\"\"}", UserReview.class).updatedAt);
	}
}
