/*
 * Touch handler for the second starting-point toggle. If the cached or last known location passes
 * the arrival check, it unchecks the first toggle and stores starting point 1; otherwise it asks
 * for a fresh fix under request code secondTB.
 */
package com.velbevik.view.trip.switchdialog;

import android.view.MotionEvent;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;

final class SetStartingPointTouchListener implements View.OnTouchListener
{
	private final SwitchOrderDialog dialog;
	
	public SetStartingPointTouchListener(SwitchOrderDialog dialog) { this.dialog = dialog; }
	
	@Override
	public final boolean onTouch(View view, MotionEvent event)
	{
		if(dialog.startLocation==null)
			dialog.startLocation = LocationProvider.getInstance().getLastLocation();
		boolean result = false;
		if(dialog.startLocation!=null)
			result = ((BaseMtripActivity)dialog.getActivity()).checkArrivedAtDestination(dialog.startLocation, TripDao.getInstance(dialog.getContext()), false);
		if(result)
		{
			dialog.toggles.setFirstChecked(false);
			AppPreferences.setIntPref(dialog.getContext(), "U_ORDER_STARTING_POINT", 1);
		}
		else
			dialog.startLocationService(R.id.secondTB, true);
		// Returning true consumes every touch event, so the toggle does not run its own click
		// handling.
		return true;
	}
}
