package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import com.aruba.guide.R;
import com.velbevik.view.adapter.ListEntry;

import java.util.ArrayList;
import java.util.List;

/** The voyage menu's booking options; the chosen type's name goes to the host's OnBookingTypeSelectedListener. */
public class BookingOptionsDialog extends BaseOptionsDialogFragment {

	private static final String[] TYPES = {"Plane", "accommodation", "Car", "Train"};

	public static void show(FragmentManager fm) {
		removeExistingDialog(fm, BookingOptionsDialog.class.toString());
		BookingOptionsDialog dialog = new BookingOptionsDialog();
		dialog.setArguments(new Bundle());
		dialog.show(fm, BookingOptionsDialog.class.toString());
	}

	@Override
	protected final List<ListEntry> getOptions() {
		ArrayList<ListEntry> result = new ArrayList<ListEntry>();
		result.add(new ListEntry("", getString(R.string.Flight), 0));
		result.add(new ListEntry("", getString(R.string.Accommodation), 1));
		result.add(new ListEntry("", getString(R.string.Car_rental), 2));
		result.add(new ListEntry("", getString(R.string.Train), 3));
		return result;
	}

	@Override
	protected final int getRequestCode() {
		return 0;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (getActivity() instanceof BookingTypeDialog.OnBookingTypeSelectedListener) {
			((BookingTypeDialog.OnBookingTypeSelectedListener) getActivity()).onBookingTypeSelected(
					TYPES[((ListEntry) parent.getItemAtPosition(position)).id]);
		}
		dismissAllowingStateLoss();
	}
}
