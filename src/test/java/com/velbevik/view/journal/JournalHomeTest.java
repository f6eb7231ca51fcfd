/*
 * Checks that Navigator.openJournalHome picks its target from the is_edit_mode preference: the
 * journal home when false, the journal editor when true. A bare activity hosts the call, and the
 * class name of the next started intent is compared.
 */
package com.velbevik.view.journal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.velbevik.Navigator;
import com.velbevik.tools.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JournalHomeTest {

	private String opened(boolean editMode) {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppPreferences.getInstance(activity).putBoolean("is_edit_mode", editMode);
		Navigator.openJournalHome(activity);
		// Reads the intent Robolectric recorded instead of launching it.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void journalOpensOnItsHomeOutsideEditModeAndOnTheEditorInIt() {
		assertEquals(GuideTripJournalMainActivity.class.getName(), opened(false));
		assertEquals(GuideTripJournalActivity.class.getName(), opened(true));
	}
}
