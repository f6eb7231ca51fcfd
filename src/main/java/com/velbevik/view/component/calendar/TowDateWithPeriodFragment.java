/*
 * Adds morning toggles for arrival and departure and keeps the date pair inside the main trip.
 * Each toggle's state is stored in app preferences under a key suffixed with the lower-case app
 * name and restored when the view is created. updateDates snaps the requested days to the trip's
 * range before handing them to the base class, and can switch the departure toggle off when both
 * ends coincide.
 */
package com.velbevik.view.component.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;

import java.util.Date;

public class TowDateWithPeriodFragment extends TowDateFragment implements CompoundButton.OnCheckedChangeListener{
	private ToggleButton arrivalToggle;
	private ToggleButton departureToggle;
	private String arrivalKey;
	private String departureKey;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View res = super.onCreateView(inflater, container, savedInstanceState);
		AppSettings.getInstance(getActivity().getApplicationContext());
        String appName = AppSettings.getAppNameLower();
		arrivalToggle = (ToggleButton) res.findViewById(R.id.arrivalTB);
		arrivalKey = "is_arrival_in_morning_" + appName;
		departureKey = "is_departure_in_morning_" + appName;
		// Stored states default to on for arrival and off for departure; listeners are attached
		// only afterwards, so restoring does not write the values back.
		arrivalToggle.setChecked(AppPreferences.getInstance(getActivity().getApplicationContext()).getBoolean(arrivalKey, true));
		departureToggle = (ToggleButton) res.findViewById(R.id.departureTB);
		departureToggle.setChecked(AppPreferences.getInstance(getActivity().getApplicationContext()).getBoolean(departureKey, false));
		arrivalToggle.setOnCheckedChangeListener(this);
		departureToggle.setOnCheckedChangeListener(this);
		return res;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		arrivalToggle = null;
		departureToggle = null;
	}
	
	@Override
	public final void updateDates(long newArrivalMillis, long newDepartureMillis, boolean fromArrival, Context ctx) {
		// Loads the main trip on every call, on the calling thread.
		Trip trip = Trip.loadMainTrip(TripDao.getInstance(getActivity().getApplicationContext()));
		long tripEnd = trip.getEndMillis();
		long tripStart = trip.getStartMillis();
		final long newStart = AppUtils.startOfDay(new Date(newArrivalMillis)).getTime();
		final long newEnd = AppUtils.startOfDay(new Date(newDepartureMillis)).getTime();
		final long tripEndDay = AppUtils.startOfDayMillis(tripEnd);
		final long tripStartDay = AppUtils.startOfDayMillis(tripStart);
		// Keep the chosen days that fall inside the trip, otherwise fall back to the trip bounds
		if(newStart <= tripEndDay && newStart >= tripStartDay && newEnd >= tripStartDay && newEnd <= tripEndDay) {
			newArrivalMillis = newStart;
			newDepartureMillis = newEnd;
		} else if((newStart <= tripEndDay && newStart >= tripStartDay)) {
			newArrivalMillis = newStart;
			newDepartureMillis = tripEnd;
	} else if((newEnd >= tripStartDay && newEnd <= tripEndDay)) {
		newArrivalMillis = tripStart;
		newDepartureMillis = newEnd;
	} else {
		newArrivalMillis = tripStart;
		newDepartureMillis = tripEnd;
	}
 
		// With arrival and departure at the same instant, an unchecked arrival toggle forces the
		// departure toggle off; setChecked also fires onCheckedChanged, which stores the same
		// value.
		if(newArrivalMillis == newDepartureMillis) {
			boolean isArrivalChecked = arrivalToggle.isChecked();
			if(!isArrivalChecked && departureToggle.isChecked()) {
				departureToggle.setChecked(isArrivalChecked);
				AppPreferences.getInstance(getActivity().getApplicationContext()).putBoolean(departureKey, isArrivalChecked);
			}
		} 
		super.updateDates(newArrivalMillis, newDepartureMillis, fromArrival, ctx);
		
	}
	
	@Override
	protected final int getLayoutResId() {
		return R.layout.tow_date_with_period_fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Persists each toggle change under its own key; other buttons are ignored.
		int id = buttonView.getId();
		switch (id) {
			case R.id.arrivalTB: {
				AppPreferences.getInstance(getActivity().getApplicationContext()).putBoolean(arrivalKey, isChecked);
				break;
			}
			case R.id.departureTB: {
				AppPreferences.getInstance(getActivity().getApplicationContext()).putBoolean(departureKey, isChecked);
				break;
			}
			default:
				break;
		}
	}
}
