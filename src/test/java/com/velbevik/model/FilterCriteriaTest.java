/*
 * Checks that FilterCriteria's flags follow its public fields as they change, and that IntegerMap
 * and ScoreMap return zero for ids that were never put.
 */
package com.velbevik.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FilterCriteriaTest {
	@Test
	public void eventsAreListedByDate() {
		FilterCriteria events = new FilterCriteria();
		events.type = "Event";
		assertTrue(events.isDateFiltered());
		assertTrue(events.hasCustomSort());
		// The flag is read again after the type changes, so the test expects getSortType to be
		// false for a non-event type.
		events.type = "restaurant";
		assertFalse(events.getSortType());
	}

	@Test
	public void tagsPickThePoisOnlyWithoutCategories() {
		FilterCriteria subject = new FilterCriteria();
		assertTrue(subject.isEmpty());
		subject.categoryTag = 3;
		assertTrue(subject.isTagged());
		assertTrue(subject.isAscending());
		// Setting a category count makes the criteria non-empty and stops the tag from counting,
		// so a tag and categories exclude each other.
		subject.categoryCount = 2;
		assertFalse(subject.isTagged());
		assertFalse(subject.isEmpty());
	}

	@Test
	public void countsOfUnknownIdsStartAtZero() {
		IntegerMap counts = new IntegerMap();
		counts.put(7, counts.getValue(7) + 1);
		assertEquals(1, counts.getValue(7));
		assertEquals(0, counts.getValue(8));
		assertEquals(0d, new ScoreMap().getValue(8), 0d);
	}
}
