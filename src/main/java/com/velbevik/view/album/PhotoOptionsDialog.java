/*
 * Offers three choices for a picture: send a postcard, share, and share on Facebook. The base
 * dialog shows them and reports the chosen row's id under the request code.
 */
package com.velbevik.view.album;

import android.support.v4.app.FragmentManager;

import com.aruba.guide.R;
import com.velbevik.view.adapter.ListEntry;
import com.velbevik.view.fragment.dialog.BaseOptionsDialogFragment;

import java.util.ArrayList;
import java.util.List;

/** Share options of a picture, answered under request 1046: postcard, share, Facebook. */
public class PhotoOptionsDialog extends BaseOptionsDialogFragment {

	public static void show(FragmentManager fm) {
		// The same class-name tag is passed here and to show, so removeExistingDialog looks for a
		// copy shown by this method.
		removeExistingDialog(fm, PhotoOptionsDialog.class.toString());
		new PhotoOptionsDialog().show(fm, PhotoOptionsDialog.class.toString());
	}

	@Override
	protected final int getRequestCode() {
		return 1046;
	}

	@Override
	protected final List<ListEntry> getOptions() {
		final List<ListEntry> items = new ArrayList<ListEntry>();
		// The empty title leaves the icon glyph blank. 12111111 to 12111113 are the ids a choice
		// reports back.
		items.add(new ListEntry("", getString(R.string.Send_a_postcard), 12111111));
		items.add(new ListEntry("", getString(R.string.Share), 12111112));
		items.add(new ListEntry("", getString(R.string.Share_on_Facebook), 12111113));
		return items;
	}
}
