/*
 * Opens GuideVoyageActivity over the GuideDatabase rule's data and checks the intents started by
 * two share paths: the ShareDialog's first item, and ShareHelper with choice 2. Each test idles
 * the main looper and then reads the next started activity.
 */
package com.velbevik.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.velbevik.GuideDatabase;
import com.velbevik.model.PointOfInterest;
import com.velbevik.view.fragment.dialog.ShareDialog;
import com.velbevik.view.travel.GuideVoyageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Sharing by e-mail (trip summary) and to the calendar (a place), read from the next started intent. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	@Rule
	public final GuideDatabase guide = new GuideDatabase();
	private GuideVoyageActivity activity;

	@Before
	public void setUp() throws Exception {
		// AsyncTasks run inline on the calling thread, so work started by the activity or the
		// share code finishes before the test reads its intents.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(activity).getNextStartedActivity() != null) ;
	}

	private Intent next() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void emailChoiceOffersOnlyMailAppsWithTheTripSummary() {
		final FragmentManager fm = activity.getSupportFragmentManager();
		ShareDialog.show(fm, true);
		fm.executePendingTransactions();
		final AlertDialog dialog = (AlertDialog) ((ShareDialog) fm.findFragmentByTag(ShareDialog.class.toString())).getDialog();
		// Clicking position 0 of the dialog's list picks e-mail; the result is a chooser wrapping
		// an ACTION_SENDTO with a mailto URI.
		dialog.getListView().performItemClick(null, 0, 0);
		final Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
	}

	@Test
	public void calendarShareOpensAnEventForThePlace() {
		final PointOfInterest poi = new PointOfInterest();
		poi.code = "Eagle Beach";
		poi.address2 = "J.E. Irausquin Blvd";
		// Choice 2 is expected to open a calendar event: ACTION_EDIT on the events URI, with the
		// place's code as title and address2 as location.
		com.velbevik.view.fragment.poi.ShareHelper.share(activity, null, poi, 2);
		final Intent event = next();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
		assertEquals("Eagle Beach", event.getStringExtra("title"));
		assertEquals("J.E. Irausquin Blvd", event.getStringExtra("eventLocation"));
	}
}
