/*
 * Passes a VoyageMenuItem with a share URL to MenuItemHandler and counts the rows of the
 * ShareDialog it shows. The plain share URL must give two choices and the no-social-network
 * variant one.
 */
package com.velbevik.view.menu;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.view.fragment.dialog.ShareDialog;
import com.velbevik.view.travel.GuideVoyageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The voyage menu's share items: without social networks only email is offered. */
@RunWith(RobolectricTestRunner.class)
public class ShareMenuTest {

	@Test
	public void shareWithoutSocialNetworksOffersEmailOnly() {
		assertEquals(1, shareChoices("mtrip://share_no_social_network"));
		assertEquals(2, shareChoices("mtrip://share"));
	}

	private static int shareChoices(final String url) {
		// Each call builds a fresh activity, so the two counts never share a dialog.
		final GuideVoyageActivity activity = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
		final FragmentManager fm = activity.getSupportFragmentManager();
		final VoyageMenuItem item = new VoyageMenuItem();
		item.url = url;
		// Handling the item adds the ShareDialog through a transaction, which the next line
		// flushes.
		MenuItemHandler.handleMenuItem(activity, item);
		fm.executePendingTransactions();
		final ShareDialog dialog = (ShareDialog) fm.findFragmentByTag(ShareDialog.class.toString());
		// Rows are counted on the AlertDialog's list view, one per share choice.
		return ((AlertDialog) dialog.getDialog()).getListView().getCount();
	}
}
