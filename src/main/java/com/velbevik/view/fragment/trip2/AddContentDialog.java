/*
 * Offers a menu of ways to add content: take a picture, check in, write a note, or import a
 * picture. open stores two flags in the arguments, and getOptions reads them back to build the
 * entries in that order. The note and import entries are always present, even when the arguments
 * are null.
 */
package com.velbevik.view.fragment.trip2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.fragment.dialog.BaseOptionsDialogFragment;
import com.velbevik.view.adapter.ListEntry;

import java.util.ArrayList;
import java.util.List;

public class AddContentDialog extends BaseOptionsDialogFragment {

	public static void open(FragmentManager fm, boolean withCheckIn,
			boolean withCamera, Context context) {
		removeExistingDialog(fm, AddContentDialog.class.toString());
		final AddContentDialog dialog = new AddContentDialog();
		final Bundle args = new Bundle();
		args.putBoolean("withCheckin", withCheckIn);
		// The camera flag is stored only when it is requested and the device has a camera. With
		// withCamera true on a device without a camera, the list holds only the note and import
		// entries, plus check-in if that was requested.
		args.putBoolean("withCamera", withCamera && AndroidUtils.hasCamera(context));
		dialog.setArguments(args);
		dialog.show(fm, AddContentDialog.class.toString());
	}

	@Override
	protected final int getRequestCode() {
		return 1044;
	}

	@Override
	protected final List<ListEntry> getOptions() {
		final ArrayList<ListEntry> items = new ArrayList<ListEntry>();
		final Bundle args = getArguments();
		if (args != null && args.getBoolean("withCamera", false)) {
			items.add(new ListEntry(
					"!", getString(R.string.Take_a_picture),
					12111114));
		}
		if (args != null && args.getBoolean("withCheckin", false)) {
			items.add(new ListEntry(
					"M", getString(R.string.Check_In),
					12111111));
		}

		items.add(new ListEntry(
				"\"", getString(R.string.Write_a_note),
				12111112));
		items.add(new ListEntry(
				"!", getString(R.string.Import_a_picture),
				12111113));

		return items;
	}

}
