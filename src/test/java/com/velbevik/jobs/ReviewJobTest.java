/*
 * Opens the browse list and shows the review dialog for id 1 on top of it. It fills the write
 * page, presses save, and reads the saved text back from the zreview table with a raw query.
 * PoiDb.settle follows each UI step so loading and saving finish before the next look.
 */
package com.velbevik.jobs;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.constants.ActionType;
import com.velbevik.dao.TripDao;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.fragment.poireview2.PoiReviewListDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job 11: the review dialog of a POI names it, and a written review is saved under the id the dialog was given (the POI row). */
@RunWith(RobolectricTestRunner.class)
public class ReviewJobTest {

	@After
	public void closeDatabase() throws Exception {
		PoiDb.reset();
	}

	@Test
	public void writtenReviewIsSavedForThePoi() throws Exception {
		PoiDb.install();
		final android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).get();
		Navigator.openBrowserList(host, false, ActionType.GUIDE, 100, 0);
		final GuideBrowserListActivity activity = Robolectric.buildActivity(GuideBrowserListActivity.class,
				Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
		PoiDb.settle();
		// The dialog goes into the list activity's fragment manager; the false flag is passed as
		// it stands.
		PoiReviewListDialog.show(activity.getSupportFragmentManager(), 1, false);
		PoiDb.settle();
		// The dialog's tag is PoiReviewListDialog.class.toString(), not getName(), so the lookup
		// uses that same form.
		final Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(PoiReviewListDialog.class.toString());
		// The write page is the dialog's first child fragment.
		final Fragment write = dialog.getChildFragmentManager().getFragments().get(0);
		assertEquals("Pelican Pier Grill", ((TextView) write.getView().findViewById(R.id.reviewPoiNameTV)).getText().toString());
		((EditText) write.getView().findViewById(R.id.reviewTextET)).setText("Great grilled fish");
		write.getView().findViewById(R.id.reviewSaveBtn).performClick();
		PoiDb.settle();
		// The review is stored with zpoi equal to the id given to the dialog, so zpoi=1 finds it.
		final Cursor c = TripDao.getInstance(activity).rawQuery("SELECT ztext FROM zreview WHERE zpoi=1", null);
		c.moveToFirst();
		assertEquals("Great grilled fish", c.getString(0));
		c.close();
	}
}
