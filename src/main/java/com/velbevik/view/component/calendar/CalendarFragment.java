package com.velbevik.view.component.calendar;

import android.support.v4.view.ViewPager;

import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.view.menu.daypicker.DateChangeListener;

/**
 * The day strip above the trip's day pages: a step asks the host to show that day's page, and
 * paging moves the strip along.
 */
public class CalendarFragment extends CalendarPickerFragment {
	private ViewPager.OnPageChangeListener pageListener;

	/** Follows the pager over the trip just loaded; page is zero-based, so page 0 shows day 1. */
	public final void attachViewPager(ViewPager viewPager, int page) {
		trip = Trip.getCachedMainTrip(TripDao.getInstance(getContext()));
		setSelectedDay(page + 1);
		if (pageListener != null) {
			viewPager.removeOnPageChangeListener(pageListener);
		}
		pageListener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setSelectedDay(position + 1);
				if (getParentFragment() instanceof DateChangeListener) {
					((DateChangeListener) getParentFragment()).onPageChanged(position);
				}
			}
		};
		viewPager.addOnPageChangeListener(pageListener);
	}

	@Override
	protected void onDayChanged(int delta) {
		if (getParentFragment() instanceof DateChangeListener) {
			((DateChangeListener) getParentFragment()).onPositionRequested(selectedDay - 1);
		}
	}
}
