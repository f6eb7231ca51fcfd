/*
 * Opens MorePanelListActivity, taps its Settings row through tapMoreRow and reaches
 * GeneralSettingsFragment two child fragment managers deep. SettingsDialogFragment sits inside
 * MoreDialogFragment, and the general page sits inside SettingsDialogFragment. One test presses
 * next language and reads the stored locale, the other touches the two distance toggles and reads
 * the stored unit. Each level's pending transactions must be flushed before its child is looked
 * up.
 */
package com.velbevik.view.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.velbevik.view.fragment.setting.MoreDialogFragment;
import com.velbevik.view.fragment.setting.SettingsDialogFragment;
import com.velbevik.view.more.MorePanelListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 30: the more panel opens Settings, and the distance toggles store the unit. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Opens the more panel and taps its row with the given title. */
	static Fragment tapMoreRow(final MorePanelListActivity activity, final int title) throws Exception {
		final Fragment more = activity.getSupportFragmentManager().findFragmentByTag(MoreDialogFragment.class.toString());
		final RecyclerView list = (RecyclerView) more.getView().findViewById(R.id.recyclerViewList);
		ShellTest.settle(() -> list.getAdapter() != null);
		// Measured and laid out by hand at 480 by 800, so the rows exist as child views to search.
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		// Clicks each row whose title equals the given string resource; only rows laid out above
		// are searched.
		for (int i = 0; i < list.getChildCount(); i++) {
			final TextView row = (TextView) list.getChildAt(i).findViewById(R.id.itemTitleTV);
			if (activity.getString(title).contentEquals(row.getText())) list.getChildAt(i).performClick();
		}
		// The click adds the settings fragment under the more panel's child manager, and this
		// flush makes it findable.
		more.getChildFragmentManager().executePendingTransactions();
		return more;
	}

	static void touch(final View view) {
		// Sends only an ACTION_DOWN at point 1,1; the tests rely on the toggles storing the unit
		// on this down event alone, with no click.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	/** The guide's languages are en, fr, es: the next one is stored as the app's language. */
	@Test
	public void nextLanguageIsStored() throws Exception {
		// Installs the guide first so its languages are known to the settings page.
		ShellTest.installFromSplash();
		final MorePanelListActivity activity = Robolectric.buildActivity(MorePanelListActivity.class).setup().get();
		final Fragment settings = tapMoreRow(activity, R.string.Settings).getChildFragmentManager().findFragmentByTag(SettingsDialogFragment.class.toString());
		// SettingsDialogFragment adds its general page through its own child manager, which is
		// flushed here.
		settings.getChildFragmentManager().executePendingTransactions();
		final View general = settings.getChildFragmentManager().findFragmentByTag(GeneralSettingsFragment.class.toString()).getView();
		// Before any press, the current language is shown by its name.
		assertEquals("English", ((TextView) general.findViewById(R.id.languageTV)).getText().toString());
		general.findViewById(R.id.nextLanguageBtn).performClick();
		// One press moves from en to fr, the next language in the guide's list.
		assertEquals("fr", AppPreferences.getCurrentLocale(activity).getLanguage());
	}

	@Test
	public void distanceToggleStoresTheUnit() throws Exception {
		final MorePanelListActivity activity = Robolectric.buildActivity(MorePanelListActivity.class).setup().get();
		final Fragment settings = tapMoreRow(activity, R.string.Settings).getChildFragmentManager().findFragmentByTag(SettingsDialogFragment.class.toString());
		// The Settings row must open even without the guide installed by the splash.
		assertNotNull(settings);
		settings.getChildFragmentManager().executePendingTransactions();
		final View general = settings.getChildFragmentManager().findFragmentByTag(GeneralSettingsFragment.class.toString()).getView();
		// secondTB selects the non-metric unit and firstTB the metric one, as the two reads show.
		touch(general.findViewById(R.id.secondTB));
		assertFalse(AppPreferences.usesMetricUnits(activity));
		touch(general.findViewById(R.id.firstTB));
		assertTrue(AppPreferences.usesMetricUnits(activity));
	}
}
