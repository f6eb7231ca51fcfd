/*
 * Opens GuideIAMtripActivity, lays out its recycler list and taps the Aruba row, all through
 * tapAruba. An unpaid guide must then show GuideInAppDialog rather than start an activity. The
 * second test presses buy on that offer and expects the dialog to close with no activity started
 * and the guide's around-me listing still off. A fresh tap must then show the offer again.
 */
package com.velbevik.view.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.aruba.guide.R;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.dialog.GuideInAppDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static org.robolectric.Shadows.shadowOf;


/** Job 2: the catalogue lists the guides of the in-app configuration. */
@RunWith(RobolectricTestRunner.class)
public class GuideCatalogueTest extends ShellTest {
	/** Opens the catalogue, waits for its list and taps the row titled Aruba. */
	static GuideIAMtripActivity tapAruba() throws Exception {
		final GuideIAMtripActivity activity = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewList);
		settle(() -> list.getAdapter() != null);
		// The list is measured and laid out at 480 by 800 so that its rows exist as child views to
		// read.
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		final StringBuilder rows = new StringBuilder();
		View aruba = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			// A row is either a bare TextView, as the header is, or a layout whose title sits in
			// poiTitleTV.
			final TextView title = (TextView) (list.getChildAt(i) instanceof TextView ? list.getChildAt(i) : list.getChildAt(i).findViewById(R.id.poiTitleTV));
			rows.append(title.getText()).append('|');
			if ("Aruba".contentEquals(title.getText())) aruba = list.getChildAt(i);
		}
		// Every visible title joined with a bar, so this pins both order and count: one header,
		// then one guide.
		assertEquals("AVAILABLE GUIDES|Aruba|", rows.toString());
		aruba.performClick();
		// Waits until the offer dialog is attached.
		settle(() -> dialog(activity) != null);
		return activity;
	}

	static GuideInAppDialog dialog(final GuideIAMtripActivity activity) {
		return (GuideInAppDialog) activity.getSupportFragmentManager().findFragmentByTag(GuideInAppDialog.class.toString());
	}

	@Test
	public void catalogueListsTheGuideAndAnUnpaidOneOpensItsOffer() throws Exception {
		final GuideIAMtripActivity activity = tapAruba();
		assertNotNull(dialog(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Job 3: Buy closes the offer and opens nothing (BaseInAppActivity creates no billing helper); the guide stays locked. */
	@Test
	public void refusedPurchaseLeavesTheGuideLocked() throws Exception {
		final GuideIAMtripActivity activity = tapAruba();
		final GuideInAppDialog offer = dialog(activity);
		final View buy = offer.getView().findViewById(R.id.buyBtn);
		// The buy button is checked only once the offer title has text, that is after the offer
		// has loaded.
		settle(() -> ((TextView) offer.getView().findViewById(R.id.titleTV)).getText().length() > 0);
		assertEquals(View.VISIBLE, buy.getVisibility());
		buy.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The guide must still not be listed around me after the refused purchase.
		assertFalse(AppPreferences.isListPoiAroundMe("aruba", activity));
		// A new tap must open the offer again, because the guide is still unpaid.
		assertNotNull(dialog(tapAruba()));
	}
}
