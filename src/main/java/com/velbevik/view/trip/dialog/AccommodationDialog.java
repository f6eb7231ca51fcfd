package com.velbevik.view.trip.dialog;

import com.aruba.guide.R;
import com.velbevik.view.adapter.ListEntry;
import com.velbevik.view.fragment.dialog.BaseOptionsDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the trip's accommodation comes from: the guide's accommodations (900000), a private place
 * (12111112) or the favorites (12111113). The choice goes to the host under request code 1040.
 */
public class AccommodationDialog extends BaseOptionsDialogFragment {

	@Override
	protected final List<ListEntry> getOptions() {
		ArrayList<ListEntry> result = new ArrayList<ListEntry>();
		result.add(new ListEntry("M", getString(R.string.Accommodation), 900000));
		result.add(new ListEntry("=", getString(R.string.Private_Place), 12111112));
		result.add(new ListEntry("9", getString(R.string.Favorites), 12111113));
		return result;
	}

	@Override
	protected final int getRequestCode() {
		return 1040;
	}
}
