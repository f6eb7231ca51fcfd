package com.velbevik.view.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.tools.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Day picker of the add-to-trip pop-up: one entry per day of the main trip (and "-" for no day
 * when allowed). The picked position is 0-based, -1 for no day.
 */
public final class AddToTripView implements AdapterView.OnItemSelectedListener {

	private final Spinner spinner;
	private final DateChangeListener listener;
	private final boolean allowNoDay;

	public AddToTripView(View root, TripDao dao, DateChangeListener listener, boolean allowNoDay, boolean selectCurrentDay) {
		this.listener = listener;
		this.allowNoDay = allowNoDay;
		spinner = new Spinner(root.getContext());
		int days = 1;
		int currentDay = 1;
		try {
			Trip trip = Trip.loadMainTrip(dao);
			if (trip != null) {
				days = (int) trip.getDays();
				currentDay = trip.currentDay;
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		List<String> labels = new ArrayList<>();
		if (allowNoDay) {
			labels.add("-");
		}
		for (int day = 1; day <= days; day++) {
			labels.add(root.getContext().getString(R.string.Day) + " " + day);
		}
		spinner.setAdapter(new ArrayAdapter<>(root.getContext(), android.R.layout.simple_spinner_dropdown_item, labels));
		if (selectCurrentDay && currentDay >= 1 && currentDay <= days) {
			spinner.setSelection(currentDay - 1 + (allowNoDay ? 1 : 0));
		}
		spinner.setOnItemSelectedListener(this);
		((ViewGroup) root).addView(spinner);
	}

	public int getSelectedPosition() {
		int position = spinner.getSelectedItemPosition();
		return position < 0 ? -1 : allowNoDay ? position - 1 : position;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null) {
			listener.onDaySelected(getSelectedPosition());
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/** Hears the day picked. */
	public interface DateChangeListener {

		void onDaySelected(int position);
	}
}
