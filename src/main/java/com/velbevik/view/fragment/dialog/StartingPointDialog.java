/*
 * Shows a dialog that lets the user pick where a route starts: their current position, their
 * accommodation for the current day, or a point chosen on a map. Each choice is passed to
 * whichever StartingPointListener is found first, the parent fragment or else the hosting
 * activity, and then the dialog closes. Location updates arrive through onLocationResult, which
 * stores the position, enables the current-location button and sets its text colour. The
 * accommodation option stays hidden until a background task finds a valid accommodation.
 * handleEvent reacts to specific action codes by closing the dialog and opening map directions in
 * a browser.
 */
package com.velbevik.view.fragment.dialog;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.OnClickWhenDisableButton;
import com.velbevik.view.fragment.WaitingGpsGreenTextFragment;

public class StartingPointDialog extends BaseLocationFragment implements View.OnClickListener,
		BaseDialogFragment.LocationListener {
	
	/**
	 * Callbacks for the three choices; onClick and the accommodation task look for an
	 * implementation on the parent fragment first, then on the activity.
	 */
	public interface StartingPointListener{
		void setStartLocation(Location location);
		void onLocateOnMap();
		void onAccommodationChosen();
	}
	
	private OnClickWhenDisableButton currentLocationButton;
	protected Location currentLocation;
	private View yourAccoButton;
	private View yourAccommodationRow;
	private View locateOnMapRow;	
	/**
	 * Turns true once onLocationResult has stored a position, and never goes back to false;
	 * onViewCreated checks it so it does not overwrite a newer position with the provider's cached
	 * one.
	 */
	boolean updating = false;

	/**
	 * The arguments bundle is left empty, so the getInt lookups in handleEvent fall back to their
	 * -1 defaults for dialogs opened here.
	 */
	public static void openDialog(FragmentManager fm) {
		StartingPointDialog dialog = new StartingPointDialog();
		Bundle args = new Bundle();
		dialog.setArguments(args);
		dialog.show(fm, StartingPointDialog.class.toString());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.genius_stating_point_dialog_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);		
		FragmentManager childFragmentManager = getChildFragmentManager();
		// Adds the waiting fragment only when no fragment with this tag exists, so re-creating the
		// view does not stack a second copy.
		if( null == childFragmentManager.findFragmentByTag("gps_container")){
			WaitingGpsGreenTextFragment waitingFragment = new WaitingGpsGreenTextFragment();
			childFragmentManager.beginTransaction().add(R.id.gpsContainer, waitingFragment, "gps_container").commit();
		}
		
		// The button must be looked up before onLocationResult runs, because that method calls
		// setEnabled on it.
		currentLocationButton = (OnClickWhenDisableButton)view.findViewById(R.id.currentLocationBtn);
		if(!isUpdating()) {
			onLocationResult(-1, -1, LocationProvider.getInstance().getLastLocation());
		}
		currentLocationButton.setOnClickListener(this);
		boolean locationEnabled = AndroidUtils.hasLocationAccess( getContext());
		// Enabled only when location access is granted and a position is known; without a position
		// the button would hand a null location to the listener.
		if(locationEnabled && currentLocation != null)
			currentLocationButton.setEnabled(locationEnabled);
		else 
			currentLocationButton.setEnabled(false);
        currentLocationButton.setOnClickWhenEnabledListener(new OnClickWhenDisableButton.OnDisabledClickListener() {
            @Override
            public boolean onDisabledClick() {
                // The button is disabled while the activity checks the location, and re-enabled
                // only when the check returns false, so the user can try again.
                currentLocationButton.setEnabled(false);
                boolean checkDistanceResult = ((BaseMtripActivity) getActivity()).onLocationChosen(currentLocation);
                if(!checkDistanceResult) currentLocationButton.setEnabled(true);
                return checkDistanceResult;
            }
        });
		
		locateOnMapRow = view.findViewById(R.id.locateOnMapTR);
		locateOnMapRow.setOnClickListener(this);
		
		yourAccoButton = view.findViewById(R.id.yourAccoBtn);
		yourAccoButton.setOnClickListener(this);

		yourAccommodationRow = view.findViewById(R.id.yourAccommodationTR);
		yourAccommodationRow.setVisibility(View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts a location request for this activity, keyed to the current-location button's id;
		// new positions then reach onLocationResult.
		LocationService.requestLocationForActivity((BaseMtripActivity)getActivity(), true, R.id.currentLocationBtn);
		new AsyncTask<Void, Void, Object[]>(){
			@Override
			protected void onPostExecute(Object[] result) {
				super.onPostExecute(result);
				// The task can finish after the dialog's activity has gone, so the result is
				// dropped in that case.
				if(isActivityGone())
					return;
				
				if(result != null && result.length == 1){
					View view = StartingPointDialog.this.getView();
					if(view != null) {
						// The single element is a Boolean, so parsing its text gives back the same
						// value; true enables the button and shows the row that onViewCreated hid.
						Boolean hasAccommodation = Boolean.valueOf(result[0].toString());
						view.findViewById(R.id.yourAccoBtn).setEnabled(hasAccommodation);
						view.findViewById(R.id.yourAccommodationTR).setVisibility(hasAccommodation ? View.VISIBLE : View.GONE);
					}
				}	
			}

			@Override
			protected Object[] doInBackground(Void... params) {
				// Runs off the main thread; when the dark-mode setting is off, no accommodation is
				// loaded and the option stays hidden.
				boolean darkModeEnabled = SettingsManager.fromContext(getContext()).darkModeEnabled;
				if (darkModeEnabled) {
					TripDao tripDao = TripDao.getInstance(StartingPointDialog.this.getContext());
					final PointOfInterest myAccommodationLocation = PointOfInterest.loadForCurrentDay(tripDao);
					return new Object[] {
							myAccommodationLocation != null && myAccommodationLocation.isValid() ? true:false };
				} else{
					return new Object[] { false };
				}
			}
		}.execute();
	}

	@Override
	public final void handleEvent(int action, String tag, Object payload) {
		if(action == R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries) {
			// Each recognised action closes the dialog first, then opens Google Maps directions
			// from a start point to the destination stored under end_location_id.
			dismiss();
			boolean isConnectd = ((BaseMtripActivity) getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet);
			PointOfInterest poi;
			if(!isConnectd) {
				return;
			}
			try {
				Location myLoc = LocationProvider.getInstance().getLastLocation();
				// Without a last known position there is no start point, so nothing is opened.
				if (myLoc == null) return;

				poi = PointOfInterest.loadById(getArguments().getInt("end_location_id", -1), TripDao.getInstance(getContext()));
				// Commas in the coordinate text are replaced by dots, so the decimal separator is
				// always a dot in the URL.
				String uri = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
						String.valueOf(myLoc.getLatitude()).replace(',', '.'), String.valueOf(myLoc.getLongitude()).replace(',', '.'),
						String.valueOf(poi.getLatitude()).replace(',', '.'), String.valueOf(poi.getLongitude()).replace(',', '.'));
				Navigator.openUrlInBrowser(uri, (BaseMtripActivity) getActivity());

			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}
		}

		// Same as above, but the start is the point stored under previous_location_id instead of
		// the device position.
		if(action == 1001) {
			dismiss();
			boolean isConnectd = ((BaseMtripActivity) getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet);
			PointOfInterest poi;
			if(!isConnectd) {
				return;
			}
			try {
				PointOfInterest lastPoi = PointOfInterest.loadById(getArguments().getInt("previous_location_id",-1), TripDao.getInstance(getContext()));
				poi = PointOfInterest.loadById(getArguments().getInt("end_location_id", -1), TripDao.getInstance(getContext()));
				String uri = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
						String.valueOf(lastPoi.getLatitude()).replace(',', '.'), String.valueOf(lastPoi.getLongitude()).replace(',', '.'),
						String.valueOf(poi.getLatitude()).replace(',', '.'), String.valueOf(poi.getLongitude()).replace(',', '.'));
				Navigator.openUrlInBrowser(uri, (BaseMtripActivity) getActivity());

			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}
		}

		// Here the start is the accommodation for the current day; the browser opens only when the
		// destination point loads as non-null.
		if(action == 100) {
			dismiss();
			try {
				PointOfInterest to = PointOfInterest.loadById(getArguments().getInt("end_location_id", -1), TripDao.getInstance(getContext()));
				org.mapsforge.geo.GeoCoordinate from = PointOfInterest.loadForCurrentDay(TripDao.getInstance(getContext()));
				if(to != null) {
					String uri = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
							String.valueOf(from.getLatitude()).replace(',', '.'), String.valueOf(from.getLongitude()).replace(',', '.'),
							String.valueOf(to.getLatitude()).replace(',', '.'), String.valueOf(to.getLongitude()).replace(',', '.'));
					Navigator.openUrlInBrowser(uri, (BaseMtripActivity) getActivity());
				}

			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}
		}
	}

	@Override
	public final void handleDelayedEvent(int action, String tag, Object payload) {

	}

	@Override
	public final boolean isLocationAllowed() {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Clears view and location references; the accommodation task's null checks cover views
		// that are released before it finishes.
		currentLocationButton = null;
		currentLocation = null;
		
		yourAccoButton = null;
		yourAccommodationRow = null;
		
		locateOnMapRow = null;
	}

	@Override
	public final void onLocationResult(int resultCode, int action, Location location) {
		if(isActivityGone())
			return;
		
		// An unchanged position returns early, so the button state and colour are not
		// recalculated.
		if( MapUtils.isSameLocation(currentLocation, location)){
			return;
		}
		
		currentLocation = location;
		setUpdating();
		currentLocationButton.setEnabled(currentLocation != null);
        // Passing false makes this a non-interactive check; a true result turns the button text
        // dark grey, otherwise it is light grey.
        boolean gpsLocation = ((BaseMtripActivity) getActivity()).checkArrivedAtDestination(currentLocation, TripDao.getInstance(getContext()), false);
        currentLocationButton.setTextColor(gpsLocation ? AndroidUtils.getColorCompat(getContext(), R.color.darkGreyColor) : AndroidUtils.getColorCompat(getContext(), R.color.lightGreyColor));
	}

	@Override
	public final void onEventIgnored(int status) {
	}

	@Override
	public void onClick(View view) {
		try{
			switch(view.getId()){			
			case R.id.currentLocationBtn:
                // Falls back to the provider's last known position when no update has arrived yet.
                if(currentLocation == null)currentLocation = LocationProvider.getInstance().getLastLocation();
                // A true result from the activity ends the click here; the listener is only
                // notified when this returns false and the arrival check below returns true.
                if(((BaseMtripActivity) getActivity()).onLocationChosen(currentLocation)) break;
                if(!((BaseMtripActivity) getActivity()).checkArrivedAtDestination(currentLocation, TripDao.getInstance(getContext()), true)) break;

				// The parent fragment takes priority; if neither it nor the activity implements
				// the listener, the dialog still closes without notifying anyone.
				if(getParentFragment() instanceof StartingPointListener){
					((StartingPointListener)getParentFragment()).setStartLocation(currentLocation);
				}else if(getActivity() instanceof StartingPointListener){
					((StartingPointListener)getActivity()).setStartLocation(currentLocation);
				}
				dismiss();
				break;
			case R.id.locateOnMapTR:
				if(getParentFragment() instanceof StartingPointListener){
					((StartingPointListener)getParentFragment()).onLocateOnMap();
				}else if(getActivity() instanceof StartingPointListener){
					((StartingPointListener)getActivity()).onLocateOnMap();
				}
				dismiss();
				break;
			case R.id.yourAccoBtn:
				new AsyncTask<Void, Void, Location>() {

					@Override
					protected void onPreExecute() {
						// All three controls are disabled so the user cannot make another choice
						// while the accommodation loads.
						super.onPreExecute();
						if(locateOnMapRow != null)
							locateOnMapRow.setEnabled(false);
						if(yourAccommodationRow != null)
							yourAccommodationRow.setEnabled(false);
						if(yourAccoButton != null)
							yourAccoButton.setEnabled(false);
					}

					@Override
					protected Location doInBackground(Void... params) {
						return loadCurrentLocation();
					}

					private Location loadCurrentLocation() {
						try {
							PointOfInterest result = PointOfInterest.loadForCurrentDay(TripDao.getInstance(StartingPointDialog.this.getContext()) );
							return result.asLocation();
						} catch (Exception ex) {
							AndroidUtils.reportException(ex, false);
							return null;
						}
					}

					@Override
					protected void onPostExecute(Location result) {
						super.onPostExecute(result);
						try{
							if(getParentFragment() instanceof StartingPointListener){
								((StartingPointListener)getParentFragment()).onAccommodationChosen();
							}else if(getActivity() instanceof StartingPointListener){
								((StartingPointListener)getActivity()).onAccommodationChosen();
							}
						}catch(Exception ex){
							AndroidUtils.reportException(ex, false);
						}finally{
							// The controls are left disabled on purpose, because the dialog is
							// dismissed right after, whether or not the listener threw.
							if(locateOnMapRow != null)
								locateOnMapRow.setEnabled(false);
							if(yourAccommodationRow != null)
								yourAccommodationRow.setEnabled(false);
							if(yourAccoButton != null)
								yourAccoButton.setEnabled(false);
							
							dismiss();
						}
					}
				}.execute();
				break;
			}
		} catch (Exception ex) {
			AndroidUtils.reportException(ex, false);
		}
	}

	/**
	 * Both accessors lock on this instance, so a change to the flag is seen by any thread that
	 * reads it.
	 */
	private synchronized boolean isUpdating() {
		return updating;
	}

	private synchronized void setUpdating() {
		this.updating = true;
	}
	
}
