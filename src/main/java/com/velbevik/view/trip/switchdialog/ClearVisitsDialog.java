package com.velbevik.view.trip.switchdialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideSubject;
import com.velbevik.view.adapter.ListEntry;
import com.velbevik.view.fragment.dialog.BaseOptionsDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Where to take the places of the emptied day from: the guide's subjects, the city guide, the
 * city map or the favorites. The choice goes to the host under request code getListType() (1041).
 */
public class ClearVisitsDialog extends BaseOptionsDialogFragment {

	public static void show(FragmentManager fm) {
		removeExistingDialog(fm, ClearVisitsDialog.class.toString());
		ClearVisitsDialog dialog = new ClearVisitsDialog();
		dialog.setArguments(new Bundle());
		dialog.show(fm, ClearVisitsDialog.class.toString());
	}

	@Override
	protected List<ListEntry> getOptions() {
		ArrayList<ListEntry> result = new ArrayList<ListEntry>();
		result.add(new ListEntry("M", getString(R.string.Guide), 12111111));
		result.add(new ListEntry("=", getString(R.string.Map), 12111112));
		result.addAll(GuideSubject.getSubjectMapItems(TripDao.getInstance(getContext())));
		result.add(new ListEntry("9", getString(R.string.Favorites), 12111113));
		return result;
	}

	protected int getListType() {
		return 1041;
	}

	@Override
	protected final int getRequestCode() {
		return getListType();
	}
}
