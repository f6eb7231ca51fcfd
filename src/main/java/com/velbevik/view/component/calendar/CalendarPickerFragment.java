/*
 * Keeps a one-based day number for the main trip loaded in onCreate and turns it into a date by
 * adding whole days to the trip's start. The previous and next buttons call step. It moves the day
 * within 1 and getDayCount, redraws through showDay, then notifies the host in onDayChanged.
 * setSelectedDay and setSelectedDate change the day and redraw without notifying anyone. showDay
 * does nothing until onCreateView has found the two text views.
 */
package com.velbevik.view.component.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.menu.DateCallbacks;
import com.velbevik.view.menu.DateMenu;
import com.velbevik.view.menu.listener.DateChangeListener;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Steps through the main trip's days (1 to its number of days) with a previous and a next button,
 * and tells the parent fragment, or else the activity, which day is selected.
 */
public class CalendarPickerFragment extends BaseMtripFragment {
	protected Trip trip;
	/**
	 * One-based; day 1 is the trip's start date.
	 */
	protected int selectedDay = 1;
	private TextView dateText;
	private TextView dayText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trip = Trip.loadMainTrip(TripDao.getInstance(getContext()));
		// With no main trip the picker starts on day 1; otherwise it starts on the trip's current
		// day, raised to at least 1.
		selectedDay = trip == null ? 1 : Math.max(1, trip.currentDay);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutResId(), container, false);
		dateText = (TextView) view.findViewById(R.id.dateTV);
		dayText = (TextView) view.findViewById(R.id.dayNumberTV);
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
		if (isWhiteBackground()) {
			view.setBackgroundColor(0xFFFFFFFF);
		}
		// Fills the texts at once, since the day may have been chosen before the views existed.
		showDay();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dateText = null;
		dayText = null;
	}

	/**
	 * Subclasses may supply another layout, which must still contain the date, day number and both
	 * button ids looked up in onCreateView.
	 */
	protected int getLayoutResId() {
		return R.layout.trip_date_fragment;
	}

	protected boolean isWhiteBackground() {
		return false;
	}

	/**
	 * Without a trip the picker has exactly one day, so step can never move.
	 */
	public final int getDayCount() {
		return trip == null ? 1 : (int) trip.getDays();
	}

	public final boolean hasValidSelection() {
		return trip != null && selectedDay >= 1 && selectedDay <= getDayCount();
	}

	public final int getSelectedDay() {
		return selectedDay;
	}

	public final int getSelectedDayNumber() {
		return selectedDay;
	}

	/** The date of the selected day, or null while the trip has no dates. */
	public final Date getSelectedDate() {
		return dateOfDay(selectedDay);
	}

	/** The date of the trip's current day. */
	public final Date getDefaultDate() {
		return trip == null ? null : trip.getCurrentDayDate();
	}

	/** Selects the trip day that falls on the date; a date outside the trip is ignored. */
	public final void setSelectedDate(Date date) {
		Date start = dateOfDay(1);
		if (date == null || start == null) {
			return;
		}
		// Both ends are first moved to the start of their day, so the time of day does not shift
		// the count. The rounded day difference plus one gives the trip day: a difference of 2
		// gives day 3.
		int day = (int) Math.round(AppUtils.daysBetween(AppUtils.startOfDay(start).getTime(), AppUtils.startOfDay(date).getTime())) + 1;
		// A day before the start or past the last day leaves the selection unchanged.
		if (day >= 1 && day <= getDayCount()) {
			selectedDay = day;
			showDay();
		}
	}

	public final void setSelectedDay(int day) {
		if (day >= 1 && day <= getDayCount()) {
			selectedDay = day;
			showDay();
		}
	}

	final Date dateOfDay(int day) {
		if (trip == null || !trip.hasDates()) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(trip.getStartMillis());
		// Calendar arithmetic adds calendar days and keeps the start's time of day; day 1 is the
		// start itself and day 3 is two days later.
		calendar.add(Calendar.DAY_OF_MONTH, day - 1);
		return calendar.getTime();
	}

	final void step(int delta) {
		int day = selectedDay + delta;
		// At either end the click is ignored and the host is not told: with 5 days, next on day 5
		// gives 6 and returns.
		if (day < 1 || day > getDayCount()) {
			return;
		}
		selectedDay = day;
		showDay();
		// Runs after showDay, so the texts already show the new day when the host is called.
		onDayChanged(delta);
	}

	protected void showDay() {
		if (dateText == null) {
			return;
		}
		Date date = getSelectedDate();
		// The date is formatted with the pattern from the EEEE string resource and upper-cased in
		// the default locale; the text stays empty while the trip has no dates.
		dateText.setText(date == null ? "" : AndroidUtils.formatDateString(getString(R.string.EEEE), date.getTime(), getContext()).toUpperCase(Locale.getDefault()));
		dayText.setText(String.valueOf(selectedDay));
	}

	/** Tells the host the selected day; delta is +1 after next, -1 after previous. */
	protected void onDayChanged(int delta) {
		Fragment parent = getParentFragment();
		// The parent fragment takes precedence over the activity as the receiver.
		Object host = parent != null ? parent : getActivity();
		// The checks are independent, so a host implementing several of these listener types
		// receives each call.
		if (host instanceof DateMenu.DateChangeListener) {
			DateMenu.DateChangeListener l = (DateMenu.DateChangeListener) host;
			if (delta > 0) {
				l.onNextDay(selectedDay);
			} else {
				l.onPreviousDay(selectedDay);
			}
		}
		// Passes this fragment's id, letting a host with several pickers tell them apart.
		if (host instanceof DateChangeListener) {
			((DateChangeListener) host).onDaySelected(getId());
		}
		// onItemSelected gets a zero-based index, onDateChanged the one-based day.
		if (host instanceof DateCallbacks.DateChangeListener) {
			((DateCallbacks.DateChangeListener) host).onItemSelected(selectedDay - 1);
			((DateCallbacks.DateChangeListener) host).onDateChanged(selectedDay);
		}
	}
}
