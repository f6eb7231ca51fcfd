/*
 * Lists each period type from TripDao whose accommodation flag is not 1, as a ListEntry with its
 * name and id, and gives BaseOptionsDialogFragment those options and request code 1042.
 */
package com.velbevik.view.trip.switchdialog;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.velbevik.dao.TripDao;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.adapter.ListEntry;
import com.velbevik.view.fragment.dialog.BaseOptionsDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The guide's periods of the day (no accommodation); the chosen one goes to the host under request
 * code 1042, which stores it as the trip's current period.
 */
public class SetPeriodDialog extends BaseOptionsDialogFragment {

	public static void show(FragmentManager fm) {
		removeExistingDialog(fm, SetPeriodDialog.class.toString());
		SetPeriodDialog dialog = new SetPeriodDialog();
		dialog.setArguments(new Bundle());
		dialog.show(fm, SetPeriodDialog.class.toString());
	}

	@Override
	protected final List<ListEntry> getOptions() {
		ArrayList<ListEntry> result = new ArrayList<ListEntry>();
		Cursor cursor = null;
		// The finally block closes the cursor even when a column lookup throws, and a null cursor
		// yields an empty list.
		try {
			cursor = PeriodTypeQueries.getPeriodTypes(TripDao.getInstance(getContext()));
			while (cursor != null && cursor.moveToNext()) {
				// Only rows whose accommodation flag is exactly 1 are skipped, so 0 or any other
				// value is listed.
				if (cursor.getInt(cursor.getColumnIndex("ZPERIODTYPE_ZISACCOMMODATION")) != 1) {
					// Each entry gets an empty first string, then the row's ZPERIODTYPE_ZNAME and
					// its ZPERIODTYPE_ZIDMTRIP value.
					result.add(new ListEntry("", cursor.getString(cursor.getColumnIndex("ZPERIODTYPE_ZNAME")),
							cursor.getInt(cursor.getColumnIndex("ZPERIODTYPE_ZIDMTRIP"))));
				}
			}
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return result;
	}

	@Override
	protected final int getRequestCode() {
		return 1042;
	}
}
