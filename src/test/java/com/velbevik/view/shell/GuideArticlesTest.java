/*
 * Installs the guide through the splash screen and asks Navigator for the info page of one
 * category. It finds the GeneralInfoActivity intent among those the splash has started and builds
 * that activity from it. Once the list adapter appears, the title and the two articles are
 * checked, and tapping the second row must show a web view dialog titled Money.
 */
package com.velbevik.view.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.settings.GeneralInfoActivity;
import com.velbevik.view.web.BaseWebViewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5: an info page lists the articles of its category (database installed by the splash) and opens one. */
@RunWith(RobolectricTestRunner.class)
public class GuideArticlesTest extends ShellTest {

	@Test
	public void infoPageListsItsArticlesAndOpensOne() throws Exception {
		final GuideContainerSplashScreenActivity splash = installFromSplash();
		Navigator.openGeneralInfo(splash, "Practical", "300");
		Intent next;
		// Skips each earlier started intent until the GeneralInfoActivity one comes up.
		while (!GeneralInfoActivity.class.getName().equals((next = shadowOf(splash).getNextStartedActivity()).getComponent().getClassName())) { }
		final GeneralInfoActivity activity = Robolectric.buildActivity(GeneralInfoActivity.class, next).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.moreListView);
		// Waits in settle until the list has an adapter, since the articles are loaded after
		// setup.
		settle(() -> list.getAdapter() != null);
		assertEquals("Practical", ((TextView) activity.findViewById(R.id.titleDescription)).getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		// Clicks position 1, the second of the two articles, without a row view.
		list.performItemClick(null, 1, 1);
		activity.getSupportFragmentManager().executePendingTransactions();
		// The article dialog is tagged with its class string followed by -1.
		final Fragment page = activity.getSupportFragmentManager().findFragmentByTag(BaseWebViewDialog.class.toString() + -1);
		assertEquals("Money", ((TextView) page.getView().findViewById(R.id.titleTV)).getText().toString());
	}
}
