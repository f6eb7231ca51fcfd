/*
 * Starts CruiseItineraryMapActivity with or without extras and reads the arguments of the fragment
 * tagged TC_MAP. Those arguments must carry the cruise id and the geo point string taken from the
 * intent.
 */
package com.velbevik.view.map;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 27: the cruise itinerary map hands its cruise and stops to the map fragment; a missing cruise id is -1. */
@RunWith(RobolectricTestRunner.class)
public class CruiseItineraryMapActivityTest {

	private Fragment map(final Intent intent) {
		return Robolectric.buildActivity(CruiseItineraryMapActivity.class, intent).setup().get()
				.getSupportFragmentManager().findFragmentByTag("TC_MAP");
	}

	@Test
	public void mapFragmentGetsTheCruise() {
		// The geo point string is compared verbatim, so the activity must pass it on unchanged.
		final Fragment f = map(new Intent().putExtra("ZDS_CRUISEID", 4).putExtra("ZDS_ZTRIPGEOPOINT", "12.5;-70.0:12.1;-68.9"));
		assertEquals(4, f.getArguments().getInt("ZDS_CRUISEID"));
		assertEquals("12.5;-70.0:12.1;-68.9", f.getArguments().getString("ZDS_ZTRIPGEOPOINT"));
	}

	@Test
	public void missingCruiseIsMinusOne() {
		final Fragment f = map(new Intent());
		// With no extras the cruise id argument is -1 and no geo point key is set at all.
		assertEquals(-1, f.getArguments().getInt("ZDS_CRUISEID"));
		assertEquals(false, f.getArguments().containsKey("ZDS_ZTRIPGEOPOINT"));
	}
}
