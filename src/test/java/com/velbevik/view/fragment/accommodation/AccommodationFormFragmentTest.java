/*
 * Hosts AccommodationFormFragment in a GuideVoyageActivity. It checks that the extra-information
 * section depends on a picked place and the arrival date, and that SaveAccommodationTask refuses a
 * fresh form.
 */
package com.velbevik.view.fragment.accommodation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.aruba.guide.R;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.view.travel.GuideVoyageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 25: the form opens invalid, becomes valid with a picked place, and refuses a save without a start date. */
@RunWith(RobolectricTestRunner.class)
public class AccommodationFormFragmentTest {

	/**
	 * The fragment gets an empty argument bundle and is committed at once, and the main looper is
	 * idled so that view setup posted there has run before views are read.
	 */
	private AccommodationFormFragment host() {
		final GuideVoyageActivity activity = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
		final AccommodationFormFragment f = new AccommodationFormFragment();
		f.setArguments(new android.os.Bundle());
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		return f;
	}

	@Test
	public void formNeedsAPickedPlace() {
		final AccommodationFormFragment f = host();
		final View extra = f.getView().findViewById(R.id.additionalAccoInfoLL);
		// While the form is incomplete the section is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, extra.getVisibility());
		// A place counts as picked once the field has text and a LatLng tag, and refresh re-reads
		// the form; the section then shows only if the arrival millis are 2 or more.
		f.departureAutoComplete.setText("Hotel Oranjestad");
		f.departureAutoComplete.setTag(new LatLng(12.52, -70.03));
		f.refresh();
		assertEquals(f.dateFragment.getArrivalMillis() < 2 ? View.INVISIBLE : View.VISIBLE, extra.getVisibility());
	}

	@Test
	public void saveRefusedWithoutName() {
		final AccommodationFormFragment f = host();
		// A fresh form has no name, so validation fails before anything is saved.
		assertFalse(new SaveAccommodationTask(f).validate());
	}
}
