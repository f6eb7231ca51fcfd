/*
 * Keeps a zero-based day position over the main trip and shows it in the date text. The previous
 * and next buttons call step, which moves the position within bounds, redraws it and tells the
 * listener the new one-based day number.
 */
package com.velbevik.view.menu;

import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * The day picker of the add-to-trip popup: steps through the main trip's days, starting on its
 * current day. With allowNoDay, stepping back from the first day selects no day (-1).
 */
public final class AddToTripView {
	private final TextView dateText;
	private final DateMenu.DateChangeListener listener;
	private final boolean allowNoDay;
	private final boolean showDate;
	private final Trip trip;
	private final int dayCount;
	private int position;

	public AddToTripView(View view, TripDao dao, DateMenu.DateChangeListener listener, boolean allowNoDay, boolean showDate) {
		this.listener = listener;
		this.allowNoDay = allowNoDay;
		this.showDate = showDate;
		trip = Trip.loadMainTrip(dao);
		dayCount = trip == null ? 1 : (int) trip.getDays();
		// Without a main trip there is a single day at position 0. For example, currentDay 5 on a
		// 3-day trip is clamped to position 2, and currentDay 0 gives position 0.
		position = trip == null ? 0 : Math.max(0, Math.min(trip.currentDay - 1, dayCount - 1));
		dateText = (TextView) view.findViewById(R.id.dateTV);
		view.findViewById(R.id.previousDateBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				step(-1);
			}
		});
		view.findViewById(R.id.nextDateBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				step(1);
			}
		});
		show();
	}

	/** Zero-based day of the trip, or -1 for no day. */
	public int getSelectedPosition() {
		return position;
	}

	final void step(int delta) {
		int next = position + delta;
		// Out-of-range steps are ignored and the listener is not told. The lower bound is -1 only
		// with allowNoDay, and stepping back to -1 reports day 0.
		if (next < (allowNoDay ? -1 : 0) || next >= dayCount) {
			return;
		}
		position = next;
		show();
		if (listener != null) {
			if (delta > 0) {
				listener.onNextDay(position + 1);
			} else {
				listener.onPreviousDay(position + 1);
			}
		}
	}

	private void show() {
		if (position < 0) {
			dateText.setText("-");
			return;
		}
		String text = dateText.getContext().getString(R.string.Day) + " " + (position + 1);
		// The calendar date is appended only when showDate is set and the trip has dates; it is
		// found by adding the position in days to the trip's start.
		if (showDate && trip != null && trip.hasDates()) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(trip.getStartMillis());
			calendar.add(Calendar.DAY_OF_MONTH, position);
			text += " - " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime());
		}
		dateText.setText(text);
	}
}
