/*
 * Computes the trip order on a worker thread, then posts the dialog's OrderRunnable to the UI
 * thread unless the activity is finishing.
 */
package com.velbevik.view.trip.switchdialog;

import com.velbevik.dao.TripDao;
import com.velbevik.metro.ItineraryBuilder;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.tools.SettingsManager;
import org.mapsforge.geo.GeoCoordinate;

final class UpdateOrderRunnable implements Runnable
{
	private final SwitchOrderDialog dialog;
	
	public UpdateOrderRunnable(SwitchOrderDialog dialog) { this.dialog = dialog; }
	
	@Override
	public final void run()
	{
		// Calculating the trip order
		Trip trip = Trip.loadMainTrip(TripDao.getInstance(dialog.getContext()));
		// With darkModeEnabled set, the day's accommodation is the start when the first toggle is
		// checked or no location is known. Otherwise a known start location is used; with neither,
		// no builder is made.
		if(SettingsManager.getInstance(dialog.getContext()).darkModeEnabled && (dialog.toggles.isFirstChecked() || dialog.startLocation==null))
			new ItineraryBuilder(dialog.getContext() , trip, TripDao.getInstance(dialog.getContext()), PointOfInterest.loadAccommodation(trip.currentDay, trip.dbId, false, TripDao.getInstance(dialog.getContext())));
		else if(dialog.startLocation!=null)
			new ItineraryBuilder(dialog.getContext() , trip, TripDao.getInstance(dialog.getContext()), new GeoCoordinate(dialog.startLocation));
		
		if(dialog.orderRunnable!=null && !dialog.isActivityFinishing())
			dialog.getActivity().runOnUiThread(dialog.orderRunnable);
	}
}
