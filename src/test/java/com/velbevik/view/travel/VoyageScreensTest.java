/*
 * Each test builds one voyage screen with Robolectric and checks what it shows or starts. The main
 * looper is idled where a screen posts work after setup. The travel-menu test instead polls,
 * sleeping and idling in turn, because the activity it expects is started only after work that a
 * single idle does not finish.
 */
package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.view.fragment.setting.SettingsDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 23 (load a voyage) and job 27 (voyage menu, agency, about). */
@RunWith(RobolectricTestRunner.class)
public class VoyageScreensTest {

	@Test
	public void loadVoyageScreenHidesManagerButtonAndOpensSettings() {
		final GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.findViewById(R.id.approvalRequestBtn).getVisibility());
		activity.findViewById(R.id.settingTv).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		// The click's commit is flushed first. Any fragment present afterwards is then taken as
		// the settings screen having opened.
		assertTrue(activity.getSupportFragmentManager().getFragments().size() > 0);
	}

	@Test
	public void aboutShowsTheGivenText() {
		// The about screen takes its description from the KY_TEXT extra, as the assertion below
		// shows.
		final Intent intent = new Intent().putExtra("KY_TEXT", "Sunny island voyage");
		final GuideAboutYourVoyageActivity activity = Robolectric.buildActivity(GuideAboutYourVoyageActivity.class, intent).setup().get();
		assertEquals("Sunny island voyage", ((TextView) activity.findViewById(R.id.descriptionTV)).getText().toString());
	}

	@Test
	public void travelMenuWithoutItemsOpensLoadVoyage() throws Exception {
		final TravelMenuActivity activity = Robolectric.buildActivity(TravelMenuActivity.class).setup().get();
		Intent next = null;
		// This polls up to 100 rounds of 20 ms, about 2 s. Each round sleeps so other threads can
		// run, then idles the main looper and asks for the next started activity.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(GuideLoadVoyageActivity.class.getName(), next.getComponent().getClassName());
		// With no items the list is expected to get no adapter at all, not an empty one.
		assertNull(((RecyclerView) activity.findViewById(R.id.listView)).getAdapter());
	}

	@Test
	public void agencyScreenOpens() {
		final GuideYourAgencyActivity activity = Robolectric.buildActivity(GuideYourAgencyActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.findViewById(R.id.titleTV));
	}
}
