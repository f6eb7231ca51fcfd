/*
 * Lets the user choose where a route to the end place starts: the current GPS location, the
 * previous point of interest, or the default accommodation place. It can also just locate the end
 * place on the map. onCreate reads ids and flags from the arguments, and onViewCreated wires the
 * buttons and child fragments and starts location updates. onActivityCreated then loads the places
 * and the selected bounding box on a background thread, and afterwards shows the accommodation row
 * and sets the previous-row icon text. When a start or end point lies outside the bounding box, a
 * confirm dialog is shown instead; handleDelayedEvent, called with that request code, builds a
 * Google Maps directions URL and opens it in the browser.
 */
package com.velbevik.view.fragment.dialog;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.types.ListType;
import com.velbevik.types.LocationSource;
import com.velbevik.types.RouteType;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.PointOfInterest;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.uber.UberRideLauncher;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.IconTextView;
import com.velbevik.view.component.OnClickWhenDisableButton;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.WaitingGpsGreenTextFragment;
import com.velbevik.view.fragment.route.TransportModeFragment;

/**
 * The lint suppression covers the anonymous AsyncTask subclasses below, which keep a reference to
 * this fragment while they run.
 */
@SuppressLint("StaticFieldLeak")
public class RouteUserDialog extends BaseLocationFragment implements View.OnClickListener,
		BaseDialogFragment2.LocationListener, TransportModeFragment.RouteModeListener {

    /**
     * Both ids come from the arguments and are -1 when absent; the previous-place button only acts
     * when previousLocationId is greater than 0.
     */
    private int previousLocationId, endLocationId;
    /**
     * Protected so RouteUserEnabledListener, in the same package, can read the last accepted fix;
     * it stays null until onLocationResult accepts one.
     */
    protected Location location;
	private boolean showAccoButton;
	private boolean showPreviousButton;
	private boolean hasPrevious;
	private int currentSubjectId;
	/**
	 * Set to true under the instance lock by markLocationChanged each time a new location is
	 * accepted.
	 */
	boolean locationChanged = false;

	/**
	 * Selected bounding box loaded by the background task in onActivityCreated; it is null until
	 * that task finishes, and every containsPoint check and zoom/cityId lookup reads it.
	 */
	protected BoundingBox trip;
    /**
     * When true, both the current-location click and startRouteFrom return at once.
     */
    private boolean gpsDone = false;
    /**
     * Package-private so RouteUserEnabledListener can disable and re-enable it and reach
     * gpsFragment.
     */
    OnClickWhenDisableButton currentLocationButton;
	WaitingGPSFragment gpsFragment;
	protected View previousPoiButton;
	private ListType mode;
	/**
	 * Written on the background thread in onActivityCreated; any of the three may still be null
	 * when a click or handleDelayedEvent reads them.
	 */
	private PointOfInterest previousPlace;
	private PointOfInterest endPlace;
	private PointOfInterest accoPlace;

	/**
	 * Removes any dialog registered under this class name, then shows a new one under the same
	 * tag.
	 */
	public static void showRouteUserDialog(FragmentManager supportFragmentManager, Bundle arguments) {
		BaseDialogFragment2.removeExistingDialog(supportFragmentManager, RouteUserDialog.class.getName());
		RouteUserDialog dialog = new RouteUserDialog();
		dialog.setArguments(arguments);
		dialog.show(supportFragmentManager, RouteUserDialog.class.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_route_user_activity, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		FragmentManager fm = getChildFragmentManager();
		// The tag lookups keep a recreated view from adding a second child fragment when the
		// fragment manager has already restored one.
		if (fm.findFragmentByTag("route_mode_container") == null) {
			TransportModeFragment pf = new TransportModeFragment();
			fm.beginTransaction().add(R.id.routeModeContainer, pf,
					"route_mode_container").commit();
		}

		// Reuses the field first, then a restored fragment found by tag, and creates a
		// WaitingGpsGreenTextFragment only when both are missing.
		if (gpsFragment == null){
		    gpsFragment = (WaitingGPSFragment) fm.findFragmentByTag("gps_container");
		    if (gpsFragment == null) {
                gpsFragment = new WaitingGpsGreenTextFragment();
                fm.beginTransaction().add(R.id.gpsContainer, gpsFragment,
                        "gps_container").commit();
            }
        }
		
		currentLocationButton = (OnClickWhenDisableButton) view.findViewById(R.id.currentLocationBtn);
		// Fixes come back through onLocationResult, which starts a route only for the
		// R.id.currentLocationBtn request id.
		startLocationService(3992, false);

		// The transport info row is shown only when premiumActive is set.
		if (!SettingsManager.fromContext(getContext()).premiumActive)
			view.findViewById(R.id.transPortInfoRow).setVisibility(View.GONE);
		
		currentLocationButton.setOnClickListener(this);
		boolean hasAccess=AndroidUtils.hasLocationAccess(getContext());
		// On first creation location is still null, so the button starts disabled;
		// onLocationResult enables it once a fix arrives.
		if (hasAccess && location!=null){
            currentLocationButton.setEnabled(hasAccess);
        } else {
		    currentLocationButton.setEnabled(false);
        }
		// Taps on the disabled button go to RouteUserEnabledListener, which asks for permission or
		// waits for a GPS fix.
		currentLocationButton.setOnClickWhenEnabledListener(new RouteUserEnabledListener(this));
		view.findViewById(R.id.locateOnMapTR).setOnClickListener(this);

		previousPoiButton = view.findViewById(R.id.previousPoiBtn);
		// hasPrevious was computed in onCreate, which runs before onViewCreated.
		previousPoiButton.setEnabled(hasPrevious);
		view.findViewById(R.id.previousTR).setVisibility(showPreviousButton ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.tableRow5Sep).setVisibility(showPreviousButton ? View.VISIBLE : View.GONE);
		previousPoiButton.setOnClickListener(this);

		view.findViewById(R.id.yourAccoBtn).setOnClickListener(this);
		// Stays hidden until the background load in onActivityCreated decides whether an
		// accommodation applies.
		view.findViewById(R.id.yourAccommodationTR).setVisibility(View.GONE);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			previousLocationId = args.getInt("previous_location_id", -1);
			showPreviousButton = args.getBoolean("show_previous_btn", false);
			// Example: show_previous_btn true with previous_location_id -1 gives false, so the
			// previous row is visible but its button is disabled.
			hasPrevious = showPreviousButton && previousLocationId > 0;
			currentSubjectId = args.getInt("KY_CURRENT_SUBJECT", -1);
			endLocationId = args.getInt("end_location_id", -1);
			showAccoButton = args.getBoolean("show_acco_btn", false);

			// A blank or missing value leaves mode null, so locate-on-map does nothing; an unknown
			// name makes ListType.valueOf throw.
			String m = args.getString("MODE_KEY");
			if (!AppUtils.isBlank(m)) {
				mode = ListType.valueOf(m);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		(new AsyncTask<Void, Void, Object[]>() {

			@Override
			protected final Object[] doInBackground(Void... params) {
				String previousText="";
				try {
					// The icon text is the symbol of the current subject's config, drawn below in
					// the subject font.
					if (hasPrevious){
						previousText= GuideSubject.loadSubjectConfig(TripDao.getInstance(getContext()), currentSubjectId).symbol;
					}
					previousPlace = PointOfInterest.loadById(previousLocationId, TripDao.getInstance(getContext()));
					endPlace = PointOfInterest.loadById(endLocationId, TripDao.getInstance(getContext()));
					trip = BoundingBox.loadSelected(TripDao.getInstance(getContext()));
					if (SettingsManager.fromContext(getContext()).darkModeEnabled) {
                        if (showAccoButton) {
                            accoPlace = PointOfInterest.loadDefault(TripDao.getInstance(getContext()));
                        }
                    }
					// When the activity is gone, or the accommodation button does not apply,
					// control falls through to the false result.
					if (!isActivityGone()) {
                        boolean hasAcco = SettingsManager.fromContext(getContext()).darkModeEnabled && showAccoButton;
                        if (hasAcco) {
                            // The accommodation is offered only when it is valid and differs from
                            // the destination; for example, accoPlace.poiId 12 with endLocationId
                            // 12 gives false and the row stays hidden.
                            return new Object[]{accoPlace != null && accoPlace.isValid() && accoPlace.poiId != endLocationId, previousText};
                        }
                    }
				} catch (Exception e) {
					// A failure part-way leaves any fields already loaded in place and returns
					// false together with whatever previousText was set.
					AndroidUtils.reportException(e,false);
				}
				return new Object[]{false,previousText};
			}

			@Override
			protected final void onPostExecute(Object[] result) {
				super.onPostExecute(result);
                boolean activityGone = isActivityGone();
                if (!activityGone && result != null && result.length == 2) {
					View view = getView();
					if (view != null) {
                        // The element is typed Object, so the Boolean is read back through its
                        // string form.
                        boolean hasAcco = Boolean.parseBoolean(result[0].toString());
						view.findViewById(R.id.yourAccoBtn).setEnabled(hasAcco);
						view.findViewById(R.id.yourAccommodationTR).setVisibility(hasAcco ? View.VISIBLE : View.GONE);
						IconTextView iconTextView = (IconTextView) view.findViewById(R.id.previousITV);
						iconTextView.setText(result[1].toString());
						iconTextView.setTypeface(FontCache.getMtripSubjectsFont(getContext()));
					}
				}
			}
		}).execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops references to views, child fragments, the location and the loaded places.
		trip = null;
		currentLocationButton = null;
		location = null;
		previousPoiButton = null;
		gpsFragment = null;
		mode = null;
		previousPlace = null;
		endPlace = null;
		accoPlace = null;
		
	}
	

	@Override
	public final void onLocationResult(int resultCode, int reqId, Location result) {
		if (isActivityGone())
			return;

		// A fix equal to the current one is ignored, so neither the button state nor the arrival
		// check runs again.
		if (MapUtils.isSameLocation(location, result))
			return;

		location = result;

		markLocationChanged();
		// Enables the button for any non-null fix, without repeating the permission check done in
		// onViewCreated.
		currentLocationButton.setEnabled(location != null? true:false);

		// For fixes not requested by the button, the arrival check runs in the background only to
		// colour the button text: dark grey when it returns true, light grey when false, unchanged
		// when it failed and returned null.
		if (reqId != R.id.currentLocationBtn) {
			(new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected final Boolean doInBackground(Void... params) {
					try {
						return ((BaseMtripActivity) getActivity()).checkArrivedAtDestination(location, TripDao.getInstance(getContext()), false);
					} catch (Exception e) {
						AndroidUtils.reportException(e,false);
					}
					return null;
				}

				@Override
				protected final void onPostExecute(Boolean lookupResult) {
					super.onPostExecute(lookupResult);
					if (lookupResult == null || isActivityGone())
						return;
					currentLocationButton.setTextColor(lookupResult ? (AndroidUtils.getColorCompat(getContext(),R.color.darkGreyColor)) : AndroidUtils.getColorCompat(getContext(),R.color.lightGreyColor));
				}
			}).execute();
		}
		// A fix requested by the current-location button starts the route at once.
		if (reqId == R.id.currentLocationBtn)
			startRouteFrom(location);
	}
	
	private synchronized void markLocationChanged() {
		this.locationChanged = true;
	}

    @Override
    public final void handleDelayedEvent(final int requestCode, final String facebookSessionId, Object extra) {
        // These are the three confirm request codes: the outside-map string id from the
        // current-location and locate-on-map paths, 1001 from the previous button, and 100 from
        // the accommodation button; each first needs an Internet connection.
        if (requestCode == R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries || requestCode == 1001 || requestCode == 100) {
        	if (!((BaseMtripActivity) getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet))
        		return;
            (new AsyncTask<Void, Void, String>() {

                @Override
                protected final String doInBackground(Void... params) {
                    try {
                        if (requestCode == R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries) {
							// Here the start is LocationProvider's last location, not this
							// dialog's location field; no known fix means no URL.
							Location location = LocationProvider.getInstance().getLastLocation();
                            if (location == null)
                                return null;
                            // A null endPlace throws here; the catch reports it and null is
                            // returned, so nothing opens.
                            return String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", String.valueOf(location.getLatitude()).replace(',', '.'), String.valueOf(location.getLongitude()).replace(',', '.'), String.valueOf(endPlace.getLatitude()).replace(',', '.'), String.valueOf(endPlace.getLongitude()).replace(',', '.'));
                        } else if (requestCode == 1001) {
							if (endPlace == null || previousPlace==null)
								return null;
                            return String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", String.valueOf(previousPlace.getLatitude()).replace(',', '.'), String.valueOf(previousPlace.getLongitude()).replace(',', '.'), String.valueOf(endPlace.getLatitude()).replace(',', '.'), String.valueOf(endPlace.getLongitude()).replace(',', '.'));
                        } else if (requestCode == 100) {
							if (endPlace == null || accoPlace==null)
								return null;
                            return String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", String.valueOf(accoPlace.getLatitude()).replace(',', '.'), String.valueOf(accoPlace.getLongitude()).replace(',', '.'), String.valueOf(endPlace.getLatitude()).replace(',', '.'), String.valueOf(endPlace.getLongitude()).replace(',', '.'));
                        }
                    } catch (Exception e) {
                    	AndroidUtils.reportException(e,false);
					}
					return null;
				}

                @Override
                protected final void onPostExecute(String requestUrl) {
                    super.onPostExecute(requestUrl);
                    // A null or blank URL leaves the dialog open and does nothing.
                    if (isActivityGone() || AppUtils.isBlank(requestUrl))
                        return;
                    // Dismisses before handing the URL to the browser.
                    dismiss();
                    Navigator.openUrlInBrowser(requestUrl, (BaseMtripActivity) getActivity());
                }
            }).execute();
        }
    }


    @Override
	public final void handleEvent(int requestCode, String callerId,
			Object dataResult) {
		
	}

	/**
	 * Always allows location use for this dialog.
	 */
	@Override
	public final boolean isLocationAllowed() {
		return true;
	}

	@Override
	public final void onEventIgnored(int requestCode) {
		
	}

	@Override
	public final void onRouteModeSelected(int mode) {
		// Modes 1 to 3 need no action here.
		switch (mode) {
			case 1:
			case 2:
			case 3:
				break;
			// mode 4 opens an Uber ride request to the destination
			case 4:
                String uKey = getString(R.string.uber_api_key);
                // A ride is requested only when the key is non-blank and the end place has loaded;
                // a null address is sent as an empty string.
                if (!AppUtils.isBlank(uKey) && endPlace!=null)
					UberRideLauncher.requestRide(endPlace.asLocation(), "", uKey, AppUtils.emptyIfNull(endPlace.address), getContext());
                break;
		}
	}
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.currentLocationBtn:
					// Once gpsDone is set, further taps are ignored.
					if (gpsDone)
						return;
					AppPreferences instance = AppPreferences.getInstance(getContext());
					instance.putBoolean(LocationService.keyB, true);
					// Without a fix, asks LocationService for one tagged with this button's id;
					// onLocationResult then calls startRouteFrom when it arrives.
					if (location == null) {
						LocationService.requestLocationForActivity((BaseMtripActivity) getActivity(), true, R.id.currentLocationBtn);
						return;
					}
					// GPS_MODE 2 is stored before the attempt; startRouteFrom overwrites it with
					// 121120 when it stops early.
					instance.putInt("GPS_MODE", 2);
					startRouteFrom(location);
					break;
				case R.id.locateOnMapTR:
					// With a null mode the tap does nothing and the dialog stays open.
					if (mode != null) {
						switch (mode) {
							case POI_DETAIL:
								if (endPlace != null) {
									// Zoom is the box's minZoom plus one, or -1 with city -1 when
									// the box has not loaded; the dialog is dismissed even when
									// endPlace is null.
									Navigator.locateOnMap(getParentFragment(), getActivity(), endPlace.getLatitude(), endPlace.getLongitude(), trip != null?trip.minZoom + 1: -1, endLocationId, trip != null?trip.cityId:-1, LocationSource.FOR_ROUTAGE_POI_DETAIL);
								}
								dismiss();
								break;
							case TRIP:
								// Example: a box with minZoom 13 opens the map at zoom 14; a
								// missing box or an end place outside it falls through to the
								// confirm dialog.
								if (trip != null) {
									boolean inTrip = trip.containsPoint(endPlace);
									if (inTrip) {
										Navigator.locateOnMap(getParentFragment(), getActivity(), endPlace.getLatitude(), endPlace.getLongitude(), trip.minZoom + 1, endPlace.poiId, trip.cityId, LocationSource.FOR_ROUTAGE_TRIP);
										dismiss();
										break;
									}
								}
								ConfirmDialogFragment.showDialog(getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.OK), getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries), getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__), R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries);
								break;
							default:
								break;
						}
					}
					break;
				case R.id.previousPoiBtn:
					if (previousLocationId > 0) {
						// An in-app route is opened only when both places lie inside the box;
						// otherwise the confirm carries request code 1001.
						if (trip != null && trip.containsPoint(previousPlace) && trip.containsPoint(endPlace)) {
							Navigator.openRouteBetween(this.endLocationId, this.previousLocationId, RouteType.ROUTAGE, getActivity());
							dismiss();
						} else {
							ConfirmDialogFragment.showDialog(getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.OK), getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries), getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__), 1001);
						}
					}
					break;
				case R.id.yourAccoBtn:
					// With both points inside the box the route opens in the app; otherwise the
					// confirm uses request code 100.
					if (trip.containsPoint(accoPlace) && trip.containsPoint(endPlace)) {
						dismiss();
						Navigator.openRouteBetween(this.endLocationId, accoPlace.poiId, RouteType.ROUTAGE, getActivity());
					} else {
						ConfirmDialogFragment.showDialog(getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.OK), getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries), getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__), 100);
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e,false);
		}
	}

	/**
	 * Steps run in order: onLocationChosen returning true stops with GPS_MODE 121120; a false
	 * arrival check stops the same way; otherwise the route opens in the app when the destination
	 * is inside the box, or the outside-map confirm is shown.
	 */
	private void startRouteFrom(Location loc) {
		if (gpsDone)
			return;
		boolean locationObfuscationAllowed = ((BaseMtripActivity) getActivity()).onLocationChosen(loc);
		if(locationObfuscationAllowed ) {
			AppPreferences.getInstance(getContext()).putInt("GPS_MODE", 121120);
			return;
		}
		boolean result = ((BaseMtripActivity) getActivity()).checkArrivedAtDestination(loc, TripDao.getInstance(getContext()), true);
		if (!result) {
			AppPreferences.getInstance(getContext()).putInt("GPS_MODE", 121120);
			return;
		}
		gpsDone = false;
		if (trip.containsPoint(endPlace)) {
			dismiss();
			// The arrival check result passed here is always true, since false returned earlier.
			Navigator.openRouteTo(endLocationId, new org.mapsforge.geo.GeoCoordinate(loc), RouteType.ROUTAGE, getActivity(), result);
		} else {
			ConfirmDialogFragment.showDialog(getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.OK), getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries), getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__), R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries);
		}
	}
}
