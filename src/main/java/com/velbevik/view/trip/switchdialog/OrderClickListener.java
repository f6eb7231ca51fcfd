/*
 * Handles the reorder button. It shows a wait message, then either reorders at once or first asks
 * for a location fix, depending on whether the second toggle (automatic location) is checked.
 */
package com.velbevik.view.trip.switchdialog;

import android.view.View;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.view.BaseMtripActivity;

final class OrderClickListener implements View.OnClickListener
{
	private final SwitchOrderDialog dialog;
	
	public OrderClickListener(SwitchOrderDialog dialog) { this.dialog = dialog; }
	
	@Override
	public final void onClick(View view)
	{
		Navigator.showMessageDialog(dialog.getActivity().getSupportFragmentManager(), dialog.getString(R.string.Cancel), dialog.getString(R.string.Please_wait_while_we_re_order_your_trip_itinerary), R.string.Please_wait_while_we_re_order_your_trip_itinerary);
		
		boolean autoLocation = dialog.toggles.isSecondChecked();
		if(autoLocation)
		{
			// The last known location is cached on the dialog and fetched only while that field is
			// null, so later taps reuse it.
			if(dialog.startLocation==null)
				dialog.startLocation = LocationProvider.getInstance().getLastLocation();
			if(dialog.startLocation!=null && ((BaseMtripActivity)dialog.getActivity()).checkArrivedAtDestination(dialog.startLocation, TripDao.getInstance(dialog.getContext()), false))
				dialog.startReorder();
			else
				dialog.startLocationService(R.id.reOrderBtn, true);
		}
		else if(dialog.toggles.hasSelection())
			dialog.startReorder();
	}
}
