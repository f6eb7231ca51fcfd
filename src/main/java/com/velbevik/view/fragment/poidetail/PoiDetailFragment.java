/*
 * Abstract base for POI detail pages that keeps the header views (address, separator, compass
 * circle, title, subtitle) in step with the loaded poi. onMessage switches colour sets and
 * visibility, and passes azimuth updates to updateCompass, which turns the last known location
 * into a compass heading. onClick sends button taps to dialogs and to short AsyncTasks. These
 * tasks read the database off the main thread and act in onPostExecute only if the activity is not
 * finishing. onImportFinished swaps in a newly imported picture, and onDestroy drops the view
 * references.
 */
package com.velbevik.view.fragment.poidetail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import android.location.Location;
import com.velbevik.location.LocationProvider;
import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.MapActions;
import com.velbevik.core.TravelCheckTask;
import com.velbevik.model.Currency2;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.overlay.CompassView;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.types.ListType;
import com.velbevik.types.RouteType;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.RoundedBkgLinearLayout;
import com.velbevik.view.fragment.poi.ReportPoiErrorFragment;
import com.velbevik.view.fragment.nearby.PlaceSubjectDialogFragment;
import com.velbevik.view.fragment.poireview2.PoiReviewDialog;
import com.velbevik.view.fragment.poireview2.PoiReviewListDialog;
import com.velbevik.view.web.PoiDescriptionFragment;

public abstract class PoiDetailFragment extends BasePoiFragment {
	protected TextView addressView;
	protected View separatorView;
	protected RoundedBkgLinearLayout roundedLayout;
	protected TextView titleView;
	protected TextView subtitleView;
	/**
	 * Gates the distance text and the route and map buttons; when false those actions do nothing.
	 */
	protected boolean locatable;
	protected CompassView compassView;

	@Override
	protected final void onDataLoaded() {
		if (addressView != null) {
			boolean iaf = isActivityFinishing();
			if (!iaf) {
				// The distance is shown only for a locatable POI with distance text; otherwise the
				// view is INVISIBLE and keeps its space in the layout.
				if (poi.distanceText != null && locatable) {
					addressView.setVisibility(iaf ? View.GONE : View.VISIBLE);
					addressView.setText(poi.distanceText);
				} else {
					addressView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onMessage(Message msg) {
		try {
			boolean iaf = isActivityFinishing();
			if (iaf) {
				return;
			}
			if (msg != null) {
				// Codes: 3 and 5 restore the normal colour set, 2 switches to the grey set and
				// hides the image while keeping its space, 1 and 0 hide or show the separator, and
				// 4 passes a Float azimuth in msg.obj to the compass.
				switch (msg.what) {
				case 3:
					if (imageView != null) {
						imageView.setVisibility(iaf ? View.GONE : View.VISIBLE);
					}
					if (roundedLayout != null) {
						roundedLayout.setBackgroundColor(compassCircleColor);
					}
					compassView.setTextColor(initialState);
					addressView.setTextColor(initialState);
					break;
				case 2:
					if (imageView != null) {
						imageView.setVisibility(View.INVISIBLE);
					}
					if (roundedLayout != null) {
						roundedLayout.setBackgroundColor(compassCircleColorNoPicture);
					}
					compassView.setTextColor(darkGreyColor);
					addressView.setTextColor(darkGreyColor);
					if (separatorView != null) {
						separatorView.setBackgroundResource(R.drawable._bkg_button_suggested);
					}
					if (titleView != null) {
						titleView.setTextColor(lightGreyColor);
					}
					if (subtitleView != null) {
						subtitleView.setTextColor(lightGreyColor);
					}
					break;
				case 1:
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					break;
				case 0:
					if (separatorView != null) {
						separatorView.setVisibility(iaf ? View.GONE : View.VISIBLE);
					}
					break;
				case 5:
					if (imageView != null) {
						imageView.setVisibility(iaf ? View.GONE : View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setBackgroundResource(iaf ? View.GONE : View.VISIBLE);
					}
					if (roundedLayout != null) {
						roundedLayout.setBackgroundColor(compassCircleColor);
					}
					ColorStateList csl = AndroidUtils.getColorStateListCompat(getContext(), R.drawable._txt_icon_white_color);
					if (titleView != null) {
						titleView.setTextColor(csl);
					}
					if (subtitleView != null) {
						subtitleView.setTextColor(csl);
					}
					compassView.setTextColor(initialState);
					addressView.setTextColor(initialState);
					break;
				case 4:
					// msg.obj carries the device azimuth
					if (poi != null) {
						updateCompass(poi.getLatitude(), poi.getLongitude(), (Float)msg.obj);
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		subtitleView = null;
		separatorView = null;
		titleView = null;
		compassView = null;
		addressView = null;
		roundedLayout = null;
	}

	/**
	 * location0 and location1 are the POI latitude and longitude. Nothing changes while the
	 * activity is finishing, while either compass view is missing, or when shouldSkipUpdate says
	 * so.
	 */
	protected final void updateCompass(double location0, double location1, float azimuth) {
		try {
			boolean iaf = isActivityFinishing();
			if (iaf) {
				return;
			}
			if (roundedLayout != null && compassView != null && !shouldSkipUpdate()) {
	
				float heading = computeNorthAngle(location0, location1, azimuth);
				// The circle shows only for valid coordinates with a real distance text; a blank
				// one or the literal "..." hides it, while the compass view itself is made
				// visible.
				boolean vlc = MapUtils.isValidCoordinate(location0, location1) && !AppUtils.isBlank(poi.distanceText) && !poi.distanceText.equalsIgnoreCase("...");
				
				roundedLayout.setVisibility(vlc ? View.VISIBLE : View.GONE);
				compassView.setVisibility(iaf ? View.GONE : View.VISIBLE);
				compassView.setNorthOrientation(heading);
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	/** The compass heading towards the POI from the last location, against the device azimuth. */
	private static float computeNorthAngle(double latitude, double longitude, float azimuth) {
		final Location here = LocationProvider.getInstance().getLastLocation();
		if (here == null) {
			return -azimuth;
		}
		// The target is a copy of the last location with only its coordinates changed. bearingTo
		// gives degrees east of true north, so a bearing of 90 with azimuth 30 yields 60, and with
		// no fix azimuth 30 yields -30.
		final Location target = new Location(here);
		target.setLatitude(latitude);
		target.setLongitude(longitude);
		return here.bearingTo(target) - azimuth;
	}

	@Override
	public boolean shouldSkipUpdate() {
		// A missing compass always skips; otherwise the base class decides.
		return compassView==null ? true : super.shouldSkipUpdate();
	}
	
	@Override
	public void onImportFinished(Integer tag, Integer result, String url) {
		boolean iaf = isActivityFinishing();
		if (iaf) {
			return;
		}
		// Tag 248 is ignored, and a finishing activity gets no update.
		if (tag == 248) {
			return;
		}
		// Result -110 shows the separator and hides the image while keeping its space. Any other
		// result loads the new image, with the loader overload chosen by whether the page is in
		// the foreground. The URL is then stored as poi.picture, so later check tasks use it.
		if (result == -110) {
			separatorView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.INVISIBLE);
		} else {
			separatorView.setVisibility(View.GONE);
			
			if (!isInForeground()) {
				ImageLoader.load(url, imageView, iaf);
			} else {
				ImageLoader.load(url, null, imageView);
			}
			
			poi.picture = url;
		}
		((BaseMtripActivity) getActivity()).showProgress(93);
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void onClick(View v) {
		if (v==null) {
			return;
		}
		try {
			switch (v.getId()) {
			case R.id.descriptionInc:
			case R.id.chevronTV:
				// Newlines become <br/> for HTML display; this dialog uses poi.code as its title.
				String desc = poi.description != null? poi.description.replaceAll("\n","<br/>") : "";
				PoiDescriptionFragment.showDescription(getChildFragmentManager(), desc, poi.code, poi.poiId);
				break;
			case R.id.rateItPoiDetailBtn:
				PoiReviewListDialog.show(getChildFragmentManager(), poi.poiId, true);
				break;
			case R.id.numberOfVotesTV:
				PoiReviewDialog.show(getChildFragmentManager(), poi.poiId);
				break;
			case R.id.pictureAttractionDescription:
			case R.id.suggestedBtn:
				TravelCheckTask.runCheckTask(this, poi.picture, poi.poiId, getDatabase());
				break;
			case R.id.routeBtn:
				if (!locatable) {
					return;
				}
				((BaseMtripActivity) getActivity()).getApplicationContext();
				// The route dialog needs to know whether a trip is underway, read off the main
				// thread: a current POI id above zero means travelling, and a failure counts as
				// not travelling.
				AsyncTask<Void, Integer, Boolean> bookingOptionsTask = new AsyncTask<Void, Integer, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							int currentPoiId = Trip.findCurrentPoiId(getDatabase());
							boolean isTraveling = currentPoiId > 0;
							return isTraveling;
						} catch (Exception e) {
							AndroidUtils.reportException(e, false);
							return Boolean.FALSE;
						}
					}
		
					@Override
					protected void onPostExecute(Boolean isTraveling) {
						super.onPostExecute(isTraveling);
						boolean iaf = isActivityFinishing();
						if (!iaf && poi != null) {
							Navigator.showRouteDialog(poi.poiId, -1, poi.subjectId, getActivity(), isTraveling, iaf, ListType.POI_DETAIL, getChildFragmentManager());
						}
					}
				};
				bookingOptionsTask.execute();
				break;
			case R.id.locateOnMapBtn:
				if (!locatable) {
					return;
				}
				// In the foreground the map view opens directly; otherwise the bounding-box check
				// runs in the background first.
				if (isInForeground()) {
					Navigator.openMapView(getActivity(), locatable, null);
					return;
				}
				AsyncTask<Void, Void, Boolean> expensiveTask = new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							AppSettings.getInstance(getActivity().getApplicationContext());
							String appNameLower = AppSettings.getAppNameLower();
							// For the app named ghost_city, compared case-insensitively, every
							// point counts as inside; otherwise the selected bounding box decides,
							// and an exception yields FALSE.
							if ("ghost_city".equalsIgnoreCase(appNameLower)) {
								return Boolean.TRUE;
							}
							BoundingBox b = BoundingBox.loadSelected(getDatabase());
							return b.containsPoint(poi);
						} catch (Exception e) {
							AndroidUtils.reportException(e, false);
						}
						return Boolean.FALSE;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						boolean iaf = isActivityFinishing();
						if (iaf || result==null) {
							return;
						}
						boolean boundingBoxContainsPoint = result.booleanValue();
						try {					
							if (boundingBoxContainsPoint) {
								FragmentActivity activity = getActivity();
								((BaseMtripActivity) getActivity()).getClass();
								Context context = activity.getApplicationContext();
								// Within this branch the flag passed with the saved coordinates is
								// always 1.
								AppPreferences.setMapLatitude(poi.getLatitude(), boundingBoxContainsPoint ? 1 : 0, context);
								AppPreferences.setMapLongitude(poi.getLongitude(), boundingBoxContainsPoint ? 1 : 0, context);
								Navigator.showMapRouteDialog(activity, poi.poiId, -1, RouteType.LOCATE_POI, iaf, -1);
							} else {
								// Points outside the box get a confirm dialog, shown through the
								// child fragment manager when the parent is a PoiPagerFragment and
								// through the activity's manager otherwise.
								if (getParentFragment() instanceof PoiPagerFragment) {
									Navigator.showConfirmDialog(
											getChildFragmentManager(),
											getString(R.string.This_location_is_outside_the_map_boundaries),
											getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
											R.string.Do_you_want_to_show_this_location_in_the_Maps_application__,
											getActivity().getApplicationContext());
								} else {
									FragmentActivity activity = getActivity();
									String title = getString(R.string.This_location_is_outside_the_map_boundaries);
									String msg = getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__);
									Context context = activity.getApplicationContext();
									Navigator.showConfirmDialog(activity.getSupportFragmentManager(), title, msg, R.string.Do_you_want_to_show_this_location_in_the_Maps_application__, context);
								}
							}
						} catch (Exception e) {
							AndroidUtils.reportException(e, iaf);
						}
					}
				};
				expensiveTask.execute();
				break;
			case R.id.reportErrorBtn:
				ReportPoiErrorFragment.show(getChildFragmentManager());
				break;
			case R.id.nearByInc:
				PlaceSubjectDialogFragment.showPlaceSubject(getChildFragmentManager(), poi.poiId, poi.subjectId);
				break;
			case R.id.editPoiBtn:
				Navigator.showAddPoiDialog(poi.poiId, poi.categoryId, poi.subjectId, R.string.Public_Place, getChildFragmentManager(), false);
				break;
			case R.id.bookInfoBtn:
				MapActions.openContactInfo(this, poi.mtripId, poi.name, poi.bookingUrl);
				break;
			case R.id.bookNowBarBtn2:
			case R.id.bookNowBarBtn:
				// The booking URL is built in the background and opened only when non-blank, after
				// an analytics event is sent.
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						return buildBookingUrl();
					}

					@Override
					protected void onPostExecute(String bookingUrl) {
						super.onPostExecute(bookingUrl);
						boolean iaf = isActivityFinishing();
						if (iaf || poi==null || AppUtils.isBlank(bookingUrl)) {
							return;
						}
						((BaseMtripActivity) getActivity()).sendAnalyticsEvent("Booking", "book", poi.name, true);
						Navigator.openBookingDate(getActivity(), poi.code, bookingUrl);
					}

					private String buildBookingUrl() {
						try {
								String currencySymbol = "";
								Currency2 detais = getCachedDetails();				
								if (detais != null && detais.symbol != null) {
									currencySymbol = detais.symbol;
								}
								String tplUrl = poi.homepage != null ? poi.homepage.replaceFirst("www", "m") : "m.booking.com";
									
								// The booking id fills %d, the language is normalised from the
								// current locale, and the currency symbol comes from cached
								// details or stays empty; a URL that fails validation, or any
								// exception, returns null.
								String bookingUrl = String.format("%s?aid=%s&hotel_id=%d&stage=0&hostname=www.booking.com&test=0&lang=%s&selected_currency=%s",
										tplUrl,
										"",
										poi.bookingId,
										AppPreferences.normalizeLanguage(AppPreferences.getCurrentLocale(getActivity().getApplicationContext()).getLanguage()),
										currencySymbol
										);
								if (AndroidUtils.isUrlValid(bookingUrl)) {
									return bookingUrl;
								}
						} catch (Exception e) {
							AndroidUtils.reportException(e, false);
						}
						return null;
					}
				}.execute();
				break;
			case R.id.contactInfo:
				// Dials the POI's phone URI.
				AndroidUtils.dialNumber(v.getContext(), poi.getPhoneUri());
				break;
			default:
				break;
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}
}
