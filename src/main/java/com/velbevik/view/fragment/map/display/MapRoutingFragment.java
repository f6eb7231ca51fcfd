/*
 * Shows a route on a map from an origin to a destination point of interest, with a swipeable
 * banner of turn-by-turn instructions below it. loadSettings copies stored preferences into
 * fields, and centerMap uses the map mode to center on a location or a single item, or to load the
 * start and end markers in the background and then call startRouteTask. RouteTask computes the
 * route off the UI thread through the RouteCalculator kept in routeRequest and draws it. It then
 * restarts loader 0 with the route's task id, so the loader reads the instructions from routeDao
 * and feeds them to DirectionsAdapter. Swiping the banner stores the selected step and re-zooms
 * the map on it, and clearRoute cancels the calculation and hides the routing widgets.
 */
package com.velbevik.view.fragment.map.display;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.types.RouteType;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.TripDatabase;
import com.velbevik.location.LocationProvider;
import com.velbevik.map.MapView2;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.StreetQueries;
import com.velbevik.osm.airport.AirportGate;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.osm.views.mapview.RouteMapView;
import com.velbevik.osm.views.overlay.MapOverlay;
import com.velbevik.routing.directions.Instruction;
import com.velbevik.routing.directions.RouteCalculator;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.fragment.dialog.ProgressDialogFragment;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;
import com.velbevik.view.fragment.route.TransportModeFragment;
import com.velbevik.view.fragment.route.TransportModeMapFragment;

import org.mapsforge.geo.GeoCoordinate;
import org.mapsforge.android.maps.c.f;

import java.util.ArrayList;
import java.util.List;

public final class MapRoutingFragment extends BaseMapFragment implements LoaderManager.LoaderCallbacks<ArrayList<Instruction>>, BaseMapView.BalloonEventListener,
		TransportModeFragment.RouteModeListener
{
	/**
	 * Stored start coordinates, read in loadSettings; getOriginPoint uses them only when neither
	 * equals -500.
	 */
	private double originLatitude;
	private double originLongitude;
	/*==============================================
	 * FIELDS
	 *==============================================*/
	private boolean publicTransportOnly;
	/**
	 * Cleared after every found route and filled only when the route's total cost is below 90.
	 */
	private TextView estimatedTimeText;
	/**
	 * Opened in loadSettings and closed in onDestroy; the route calculation receives it, and the
	 * loader reads instructions from it by task id.
	 */
	private TripDatabase routeDao;
	/**
	 * Shared by computeRoute on the background thread and onPostExecute on the UI thread. It is
	 * created lazily, then released and nulled in the finally block of onPostExecute and in
	 * onDestroy, so each route run gets a new calculator.
	 */
	private RouteCalculator routeRequest;
	/**
	 * Loaded from the stored end POI id in loadSettings; getOriginPoint takes either of its
	 * branches only when this is not -1.
	 */
	private int startPoiId;
	/**
	 * Loaded from the stored start POI id; getOriginPoint and centerMap load the POI with this id
	 * as the route's origin.
	 */
	private int destinationPoiId;
	/**
	 * Step to show in the banner; onRouteModeSelected sets it to 0, and onLoadFinished overwrites
	 * it from preferences and resets it to -1.
	 */
	private int selectedIndex;
	/**
	 * Street whose node path is drawn in STREETS mode; -1 draws nothing.
	 */
	private int streetViewId;
	/**
	 * Map mode read in loadSettings; it selects the branch taken in centerMap and refreshMap, and
	 * only ROUTAGE lets getOriginPoint and getDestinationPoint return a point.
	 */
	private RouteType mode;
	
	/*==============================================
	 * WIDGETS
	 *==============================================*/
	private TextView destinationText;
	/**
	 * Container of the directions banner; hidden until a ROUTAGE destination is loaded in
	 * centerMap.
	 */
	private LinearLayout bottomBanner;
	/**
	 * Pager of instruction pages; its adapter is replaced on every loader result and set to null
	 * whenever the route is cleared.
	 */
	private BannerGallery directionBanner;
	/**
	 * Set INVISIBLE rather than GONE, so it keeps its layout space while hidden.
	 */
	private View destinationInfo;
	/**
	 * Host of TransportModeMapFragment; shown only for premium users.
	 */
	private View routeModeContainer;//states view
	/*==============================================
	 * LOADER CALLBACK
	 *==============================================*/
	@Override
	public final void onLoadFinished(final Loader<ArrayList<Instruction>> loader, final ArrayList<Instruction> instructions)
	{
		// Results arriving after the activity has started finishing are dropped, so no views are
		// touched.
		if (isActivityFinishing()) return;
		if (instructions != null && !instructions.isEmpty())
		{
			directionBanner.setAdapter(new DirectionsAdapter(instructions));
			// Restores the step saved by onPageSelected; -1 is stored by clearRoute and
			// onRouteModeSelected, so the bounds check below skips restoring.
			selectedIndex = AppPreferences.getCurrentDirection(getActivity().getApplicationContext());
			// Bounds check: with 5 instructions a stored index of 5 or -1 is skipped, while 4
			// selects the last page.
			if (instructions != null && selectedIndex >= 0 && directionBanner.getAdapter() != null && directionBanner.getAdapter().getCount() > selectedIndex)
			{
				directionBanner.setCurrentItem(selectedIndex);
				final Instruction instruction = instructions.get(selectedIndex);
				// Moves the map's location marker to the restored step.
				if (instruction != null && instruction.location != null)
				{
					((RouteMapView)mapView).updateLocation(instruction.location.asLocation());
					((RouteMapView)mapView).redraw();
				}
			}
		}
		else
		{
			// A null result, from no arguments or a failed query, and an empty list both leave the
			// banner without pages.
			directionBanner.setAdapter(null);
		}
		// Reset so that a later result restores only from preferences.
		selectedIndex = -1;
	}
	/**
	 * TRANSPORT MODE
	 */
	@Override
	public final void onRouteModeSelected(final int routeSwitchState)
	{
		// Without premium every selection is ignored, and only the public-transport flag is forced
		// to false.
		final boolean premiumActive = SettingsManager.fromContext(this.getActivity().getApplicationContext()).premiumActive;
		if (premiumActive)
		{
			// Modes 1 and 2 clear the stored step and recompute the route; mode 3 only clears the
			// flag and starts nothing.
			switch (routeSwitchState)
			{
				case 1:
					publicTransportOnly = false;
					selectedIndex = 0;
					AppPreferences.setCurrentDirection(-1, getActivity().getApplicationContext());
					startRouteTask();
					break;

				case 2:
				{
					// premiumActive is true on this branch, so the flag becomes true.
					publicTransportOnly = premiumActive;
					selectedIndex = 0;
					AppPreferences.setCurrentDirection(-1, getActivity().getApplicationContext());
					startRouteTask();
				}
					break;
				case 3:
					publicTransportOnly = false;
					break;
			}
		}
		else
		{
			// premiumActive is false here, so this always stores false.
			publicTransportOnly = premiumActive;
		}
	}

	/**
	 * Run route computing - done in back-ground.
	 */
	public final void startRouteTask()
	{
		// Each call starts a new task; doInBackground ignores the empty Uri array.
		new RouteTask().execute(new Uri[0]);
	}

	/**
	 * Its Double[] result holds the zoom level at index 0 and the route center's latitude and
	 * longitude at indexes 1 and 2, or null when no route was drawn.
	 */
	private final class RouteTask extends AsyncTask<Uri, Void, Double[]>
	{
		/*==============================================
		 * TASK
		 *==============================================*/
		@Override
		protected final Double[] doInBackground(final Uri[] files)
		{
			return computeRoute();
		}

		@Override
		protected final void onPostExecute(final Double[] routeData)
		{
			if (isActivityFinishing()) return;
			try
			{
				// Dismisses the dialog shown in onPreExecute, whatever the outcome.
				ProgressDialogFragment.dismissDialog(getActivity().getSupportFragmentManager());
				if (routeRequest != null && !routeRequest.isCancelled() && routeRequest.routeFound)
				{
					try
					{
						// At least three values are needed: index 0 becomes the zoom byte, and 1
						// and 2 give the center.
						if (routeData != null && routeData.length > 2)
						{
							((RouteMapView)mapView).getMapViewPosition().a(routeData[0].byteValue());
							((RouteMapView)mapView).getMapViewPosition().a(new GeoCoordinate(routeData[1], routeData[2]));
						}
					}
					catch (Exception e)
					{
						AndroidUtils.reportException(e, false);
					}
					estimatedTimeText.setText("");
					// Only costs below 90 are shown, truncated to an int and formatted as minutes.
					// For example, 42.7 is passed as 42 and shown with a leading " ~", while 95
					// leaves the field empty.
					if (routeRequest.totalCost < 90.0)
					{
						final String formatted = AndroidUtils.formatMinutesDuration((int)routeRequest.totalCost, getActivity().getApplicationContext(), true);
						if (!AppUtils.isBlank(formatted))
						{
							estimatedTimeText.setText(String.format(" ~%s", formatted));
						}
					}
					// The task id keys the stored instructions, and restartLoader drops any
					// previous result so that the banner shows this route's steps.
					final Bundle data = new Bundle();
					data.putString("KY_DATA", routeRequest.taskId);
					// Continue directions - loader
					getLoaderManager().restartLoader(0, data, MapRoutingFragment.this);
					// A route can be found yet still carry one of these error codes; the route is
					// then cleared and the message is shown.
					switch (routeRequest.errorCode)
					{
						case R.string.There_is_no_foot_path_between_specified_locations__:
							clearRoute();
							((BaseMtripActivity)getActivity()).showOkDialogSimple(routeRequest.errorCode);
							break;
						case R.string.No_public_transport_near_POI:
							clearRoute();
							((BaseMtripActivity)getActivity()).showOkDialogSimple(routeRequest.errorCode);
							break;
					}
					((RouteMapView)mapView).redraw();
				}
				else
				{
					// No route was found. Code 1 shows only the destination item; the two known
					// message codes also show a dialog, and any other code just clears the route.
					if (routeRequest != null)
					{
						switch (routeRequest.errorCode)
						{
							case 1:
								((RouteMapView)mapView).showSingleItem(getDestinationPoint());
								clearRoute();
								break;
							case R.string.No_public_transport_near_POI:
								clearRoute();
								((BaseMtripActivity)getActivity()).showOkDialogSimple(routeRequest.errorCode);
								break;
							case R.string.We_cannot_calculate_the_routing_between_the_specified_locations:
								clearRoute();
								((BaseMtripActivity)getActivity()).showOkDialogSimple(routeRequest.errorCode);
								break;
							default:
								clearRoute();
								break;
						}
					}
					else
					{
						// No calculator exists, for example when computeRoute skipped the
						// calculation because origin and destination were the same point, so the
						// message is chosen by the transport flag.
						clearRoute();
						if (publicTransportOnly)
						{
							((BaseMtripActivity)getActivity()).showOkDialogSimple(R.string.No_public_transport_near_POI);
						}
						else
						{
							((BaseMtripActivity)getActivity()).showOkDialogSimple(R.string.We_cannot_calculate_the_routing_between_the_specified_locations);
						}
					}
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				// Runs on every outcome, so the next startRouteTask builds a fresh calculator.
				if (routeRequest != null)
				{
					routeRequest.release();
					routeRequest = null;
				}
			}
		}

		/**
		 * Computes the route and returns the zoom level and the center of the route.
		 */
		private Double[] computeRoute()
		{
			try
			{
				System.gc();
				Location currentLocation;
				final PointOfInterest fPoi = getDestinationPoint();
				final Context context = getActivity().getApplicationContext();
				GeoCoordinate startPoint = null;
				// When geolocation is enabled and the map has a fix, that fix becomes the start.
				// It is also stored as the start latitude and longitude, which getDestinationPoint
				// checks.
				if (AppPreferences.isGeoLocEnabled(context))
				{
					currentLocation = ((RouteMapView)mapView).getLastLocation();
					if (currentLocation != null)// we have valid fix
					{
						startPoint = new GeoCoordinate(currentLocation);
						AppPreferences.setStartLat((float)startPoint.getLatitude(), context);
						AppPreferences.setStartLon((float)startPoint.getLongitude(), context);
					}
				}
				// Falls back to the stored origin, which is null outside ROUTAGE mode.
				if (startPoint == null)
				{
					startPoint = getOriginPoint();
				}
				// No calculation runs when the destination and start are the same point, and null
				// is returned.
				if (!MapUtils.isSamePoint(fPoi, startPoint))
				{
					if (!isActivityFinishing())
					{
						if (routeRequest == null)
						{
							routeRequest = new RouteCalculator(context, getDatabase());
						}
					}
					// Runs synchronously on this background thread; the route is drawn below only
					// if it was found and not cancelled.
					routeRequest.calculate(context, fPoi, startPoint, routeDao, publicTransportOnly);
					if (routeRequest != null)
					{
						if (!routeRequest.isCancelled() && routeRequest.routeFound)
						{
							final RouteMapView routeMap = (RouteMapView)mapView;
							// The values that drawRoute returns are boxed into Double objects for
							// onPostExecute.
							return AppUtils.toDoubleObjects(routeMap.drawRoute(routeDao.findRoutePoints(routeRequest.taskId), routeRequest.ready));
						}
					}
				}
			}
			catch (final OutOfMemoryError oom)
			{
				System.gc();
			}
			catch (final Exception e)
			{
				AndroidUtils.reportException(e, false);
			}
			return null;
		}

		@Override
		protected final void onPreExecute()
		{
			// The dialog is shown before the finishing check, and onPostExecute dismisses it.
			Navigator.showMessageDialog(getActivity().getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.We_are_computing_the_route_to_your_destination),
					645);
			if (isActivityFinishing()) return;
			super.onPreExecute();
		}
	}

	/*==============================================
	 * PAGE CHANGE - directions
	 *==============================================*/
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		// Stores the position so that onLoadFinished can restore it later, then moves the marker
		// and the zoom to this step.
		@Override
		public final void onPageSelected(final int position)
		{
			// store current location position restore for resume
			AppPreferences.setCurrentDirection(position, getActivity().getApplicationContext());
			// highlight location
			final DirectionsAdapter adapter = (DirectionsAdapter)directionBanner.getAdapter();
			final Instruction location = adapter.getItem(position);
			if (location != null)
			{
				// A Location with an empty provider name, built only to carry the step's
				// coordinates to updateLocation.
				final Location currentLocation = new Location("");
				currentLocation.setLatitude(location.location.getLatitude());
				currentLocation.setLongitude(location.location.getLongitude());
				((RouteMapView)mapView).updateLocation(currentLocation);
				final ArrayList<GeoCoordinate> points = new ArrayList<GeoCoordinate>();
				// The first step is zoomed to span from the origin to the step, and any later step
				// to span from the previous step to it. For example, position 3 uses steps 3 and
				// 2; only the zoom value at index 0 is applied.
				if (position == 0)
				{
					points.add(getOriginPoint());
					points.add(location.location);
				}
				else
					if (position > 0)
					{
						final int index = position - 1;
						if (index >= 0)
						{
							points.add(location.location);
							final Instruction prevAction = adapter.getItem(index);
							points.add(prevAction.location);
						}
					}
				((RouteMapView)mapView).getMapViewPosition().a((byte)MapUtils.zoomCenterForPoints(points, (BaseMapView)mapView)[0]);
			}
		}

		@Override
		public final void onPageScrolled(final int arg0, final float arg1, final int arg2)
		{
		}

		@Override
		public final void onPageScrollStateChanged(final int arg0)
		{
		}
	};

	/*==============================================
	 * DIRECTIONS ADAPTER
	 *==============================================*/
	public final class DirectionsAdapter extends PagerAdapter
	{
		/**
		 * Holds the loader's list itself, and getItem and getCount read it directly.
		 */
		final List<Instruction> items;
		LayoutInflater inflater;

		public DirectionsAdapter(final List<Instruction> items)
		{
			this.items = items;
		}

		public final Instruction getItem(final int position)
		{
			final Instruction direction = items.get(position);
			return direction;
		}

		@Override
		public final int getCount()
		{
			return items.size();
		}

		@Override
		public final Object instantiateItem(final ViewGroup container, final int position) 
		{
			// The inflater is looked up once from the container's context and reused for later
			// pages.
			if (inflater == null)
			{
				inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			final View view = inflater.inflate(R.layout.directions_banner, container, false);
			final BannerViewHolder holder = new BannerViewHolder(view);
			final Instruction instruction = items.get(position);
			//
			final AsyncTask execTask = new AsyncTask()
			{
				private final int positionTag = position;
				@Override
				protected final Object doInBackground(final Object[] params)
				{
					return loadText();
				}
				
				@Override
				protected final void onPostExecute(final Object result)
				{
					final String routeText = (String)result;
					super.onPostExecute(routeText);
					// Text is set only while the activity is alive and the page has an
					// instructions view.
					if (!isActivityFinishing() && position == positionTag && holder != null && holder.instructionsView != null)
						holder.instructionsView.setText(routeText);
				}
				
				private String loadText()
				{
					String routeText = null;
					try
					{
						routeText = instruction.getText(getActivity().getApplicationContext(), getDatabase());
						routeText = AppUtils.emptyIfNull(routeText.replaceAll("()", ""));
					}
					catch (Exception e)
					{
						AndroidUtils.reportException(e, false);
					}
					return routeText;
				}
			};
			execTask.execute();
			//
			final Context appContext = getActivity().getApplicationContext();
			String dstTxt = "";
			// Distances below 0.1 get no label. For example, 0.05 leaves dstTxt empty and the
			// distance view GONE.
			if (instruction.distance >= 0.1)
				dstTxt = MapUtils.formatDistance(appContext, instruction.distance, AppPreferences.usesMetricUnits(appContext));
			if (dstTxt != null && dstTxt.length() > 0)
			{
				holder.distanceView.setVisibility(View.VISIBLE);
				holder.distanceView.setText(dstTxt);
			}
			else
				holder.distanceView.setVisibility(View.GONE);
			// The direction view shows the instruction's icon code as text.
			holder.directionView.setText(instruction.getIconCode());
			container.addView(view);
			return view;
		}

		@Override
		public final void destroyItem(final ViewGroup container, final int position, final Object object)
		{
			// The inflated banner's root must be a LinearLayout for this cast to succeed.
			container.removeView((LinearLayout)object);
		}

		@Override
		public final boolean isViewFromObject(final View view, final Object object)
		{
			// Pages are keyed by their own view, which instantiateItem returns.
			return view == object;
		}
	}

	/**
	 * Holds the three text views of one banner page, looked up once at inflation.
	 */
	static final class BannerViewHolder
	{
		final TextView directionView;
		final TextView instructionsView;
		final TextView distanceView;

		public BannerViewHolder(final View view)
		{
			directionView = (TextView)view.findViewById(R.id.directionTV);
			instructionsView = (TextView)view.findViewById(R.id.directionsInstructionsTV);
			distanceView = (TextView)view.findViewById(R.id.distanceTV);
		}
	}

	@Override
	protected final String getScreenName()
	{
		return "Map-Routing";
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		// Destroys loader 0 so that no loader result outlives the fragment.
		getLoaderManager().destroyLoader(0);
		mode = null;
		if (routeDao != null)
		{
			// Closes the database opened in loadSettings.
			routeDao.close2();
			routeDao = null;
		}
		if (directionBanner != null)
		{
			directionBanner.setAdapter(null);
			directionBanner = null;
		}
		if (bottomBanner != null)
		{
			bottomBanner.removeAllViews();
			bottomBanner = null;
		}
		this.destinationInfo = null;
		this.routeModeContainer = null;
		this.estimatedTimeText =null;
		// Releases a calculator still held by an unfinished task.
		if (routeRequest != null)
		{
			routeRequest.release();
			routeRequest = null;
		}
		this.pageChangeListener = null;
		this.mode = null;
	}

	/*==============================================
	 * METHODS
	 *==============================================*/
	@Override
	public final boolean showPoi(final int poiId)
	{
		//draw poi by id
		final PointOfInterest poi = PointOfInterest.loadPoi(poiId, getDatabase());
		// Zooms in only when the item was shown, to two levels below the map's maximum; for
		// example, a maximum of 18 gives 16.
		final boolean result = ((RouteMapView)mapView).showSingleItem(poi);
		if (result)
		{
			((RouteMapView)mapView).getMapViewPosition().a((byte)(((RouteMapView)mapView).getZoomLevelMax() - 2));
		}
		return result;
	}

	@Override
	public final void clearRoute()
	{
		// Cancels a running calculation; computeRoute and onPostExecute both check isCancelled.
		if (routeRequest != null)
		{
			routeRequest.cancel();
		}
		bottomBanner.setVisibility(View.GONE);
		destinationInfo.setVisibility(View.INVISIBLE);
		if (routeModeContainer != null)
		{
			routeModeContainer.setVisibility(View.GONE);
		}
		((RouteMapView)mapView).resetOverlays();
		directionBanner.setAdapter(null);

		// Stores the EXPLORATION mode and a direction index of -1, so the banner will not restore
		// a step from the cleared route.
		AppPreferences.setMapModeFor(2, RouteType.EXPLORATION.id, getActivity().getApplicationContext());
		AppPreferences.setCurrentDirection(-1, getActivity().getApplicationContext());
	}

	public final PointOfInterest getDestinationPoint()
	{
		// Reads preferences on every call instead of the fields, so start coordinates saved by
		// computeRoute are seen.
		final int endPoiId = AppPreferences.getEndPoiId(getActivity().getApplicationContext());
		final int startPoiId = AppPreferences.getStartPoiId(getActivity().getApplicationContext());
		final double startLat = AppPreferences.getStartLat(getActivity().getApplicationContext());
		final double startLon = AppPreferences.getStartLon(getActivity().getApplicationContext());
		final boolean hasStartLatLon = mode == RouteType.ROUTAGE;
		// Both branches load the stored end POI and differ only in what they require. Stored start
		// coordinates other than -500 are enough, or else a stored start POI id is needed; any
		// other case returns null.
		if (hasStartLatLon && startLat != -500 && startLon != -500 && endPoiId != -1)
		{
			return PointOfInterest.loadPoi(endPoiId, getDatabase());
		}
		else
			if (hasStartLatLon && endPoiId != -1 && startPoiId != -1)
			{
				return PointOfInterest.loadPoi(endPoiId, getDatabase());
			}
		return null;
	}

	public final GeoCoordinate getOriginPoint()
	{
		GeoCoordinate point = null;
		final boolean hasStartLatLon = mode == RouteType.ROUTAGE;
		// Uses the start coordinates when both differ from -500 and startPoiId is set. Otherwise
		// it uses the POI with id destinationPoiId, which is returned as a GeoCoordinate.
		if (hasStartLatLon && originLatitude != -500 && originLongitude != -500 && startPoiId != -1)
		{
			point = new GeoCoordinate(originLatitude, originLongitude);
		}
		else
			if (hasStartLatLon && startPoiId != -1 && destinationPoiId != -1)
			{
				point = PointOfInterest.loadPoi(destinationPoiId, getDatabase());
			}
		return point;
	}

	@Override
	public final Loader<ArrayList<Instruction>> onCreateLoader(final int id, final Bundle args)
	{
		// Loads instructions for the task id passed in by RouteTask through restartLoader.
		return new AsyncTaskLoader<ArrayList<Instruction>>(getActivity())
		{
			@Override
			public final ArrayList<Instruction> loadInBackground()
			{
				return fetchInstructions();
			}

			@Override //like asynctask onPreExecute
			protected final void onStartLoading()
			{
				super.onStartLoading();
				// forceLoad is needed because an AsyncTaskLoader does not start loading by itself.
				this.forceLoad();
			}

			private ArrayList<Instruction> fetchInstructions()
			{
				try
				{
					// Missing arguments or a failed query yield null, which onLoadFinished treats
					// like an empty list.
					if (args != null)
					{
						return routeDao.getInstructions(args.getString("KY_DATA"));
					}
				}
				catch (final Exception e)
				{
					return null;
				}
				return null;
			}
		};
	}

	@Override
	public final void onLoaderReset(final Loader<ArrayList<Instruction>> loader)
	{
		// Drops the adapter so that the banner no longer holds the reset loader's list.
		if (isActivityFinishing()) return;
		directionBanner.setAdapter(null);
	}

	@Override
	protected final void onRouteCleared()
	{
	}

	@Override
	protected final BaseLoadTask createLoadTask(final BoundingBox mapBox, final boolean force)
	{
		// Its doInBackground returns null without loading anything for the requested map box.
		return new BaseLoadTask(mapBox, false, force)
		{
			@Override
			protected final Object doInBackground(final Object[] params)
			{
				return null;
			}
		};
	}

	@Override
	protected final void centerMap()
	{
		// The around-me mode only centers on the provider's last location, if there is one, and
		// never starts routing.
		if (mode == RouteType.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME) // route my POI detail
		{
			final Location lastLocation = LocationProvider.getInstance().getLastLocation();
			if (lastLocation != null)
			{
				((RouteMapView)this.mapView).getMapViewPosition().a(lastLocation.getLatitude(), lastLocation.getLongitude());
			}
			return;
		}
		// A POI id above 0 in the intent is shown as a single item, and the method returns as soon
		// as showing succeeds.
		final int idPoi = getActivity().getIntent().getIntExtra("ID_POI_KEY_TO_CENTER", -1);
		if (idPoi > 0)
		{
			if (mode == RouteType.LOCATE_POI_TRIP_JOURNAL)
			{
				// Journal mode builds the POI from a journal entry and shows it with the thumbnail
				// decoded from its name.
				final PointOfInterest poi = new PointOfInterest(getJournalDao().getEntry(idPoi), getDatabase());
				final RouteMapView routeMap = (RouteMapView)this.mapView;
				getJournalDao();
				final boolean done = routeMap.showItemWithBitmap(poi, JournalDao.decodeThumbnail(poi.name, getActivity().getApplicationContext()));
				if (done)
					return;
			}
			else
				if (((RouteMapView)this.mapView).showSingleItem(PointOfInterest.loadPoi(idPoi, getDatabase())))
					return;
		}
		// Reached only when nothing was shown above; the default accommodation and the mode's
		// overlays are loaded in the background.
		final AsyncTask<Integer, Integer, Object> execTask = new AsyncTask<Integer, Integer, Object>()
		{
			@Override
			protected final Object doInBackground(final Integer... params)
			{
				return loadRouteInBackground();
			}

			private Object loadRouteInBackground()
			{
				Object routeName = null;
				try
				{
					((RouteMapView)mapView).setAccomodation(PointOfInterest.loadDefault(getDatabase()));
					switch (mode)
					{
						case STREETS:
							if (streetViewId != -1)
							{
								((RouteMapView)mapView).setStreeViewPath(StreetQueries.loadStreetNodes(streetViewId, getDatabase()));
							}
							break;
						case ROUTAGE:
							final PointOfInterest destination = getDestinationPoint();
							final GeoCoordinate startPoint = getOriginPoint();
							// The origin marker is the POI with id destinationPoiId, and it is
							// drawn only when both the destination and a start point exist.
							final PointOfInterest origin = PointOfInterest.loadPoi(destinationPoiId, getDatabase());
							if (destination != null && startPoint != null)
							{
								((RouteMapView)mapView).setStartEndItems(origin, destination);
								routeName = destination.name;
							}
							break;
					}
				}
				catch (final Exception e)
				{
				}
				return routeName;
			}

			@Override
			protected final void onPostExecute(final Object fLocationTitle)
			{
				try
				{
					if (isActivityFinishing())
						return;
					// In ROUTAGE with a loaded title, the banner is shown and the route is
					// computed; STREETS does nothing, and any other mode clears the route.
					switch (mode)
					{
						case STREETS:
							break;
						case ROUTAGE:
							if (fLocationTitle != null)
							{
								destinationText.setText(fLocationTitle.toString());
								bottomBanner.setVisibility(View.VISIBLE);
								destinationInfo.setVisibility(View.VISIBLE);
								startRouteTask();
							}
							break;
						default:
							clearRoute();
							break;
					}
				}
				catch (final Exception e)
				{
				}
				super.onPostExecute(fLocationTitle);
			}
		};
		execTask.execute(new Integer[0]);
	}

	@Override
	protected final boolean loadSettings()
	{
		final Context context = getActivity().getApplicationContext();
		final boolean premiumActive = SettingsManager.fromContext(this.getActivity().getApplicationContext()).premiumActive;
		// Note the cross-over: the stored end POI id goes into startPoiId, and the start POI id
		// into destinationPoiId.
		startPoiId = AppPreferences.getEndPoiId(context);
		destinationPoiId = AppPreferences.getStartPoiId(context);
		originLatitude = AppPreferences.getStartLat(context);
		originLongitude = AppPreferences.getStartLon(context);
		mode = RouteType.fromId(AppPreferences.getMapMode2(context, RouteType.EXPLORATION.id));
		// For non-premium users premiumActive is false, so the flag is false.
		publicTransportOnly = premiumActive ? AppPreferences.isSecondBtnChecked(context) : premiumActive;
		streetViewId = AppPreferences.getStreetUserEntry(context);
		// Each call opens a new database helper, which onDestroy closes.
		routeDao = new TripDatabase(getActivity().getApplicationContext());
		return true;
	}

	@Override
	protected final void initViews(final View paramView)
	{
		final FragmentManager childFragmentManager = getChildFragmentManager();
		// The tag lookup adds the transport-mode fragment only once, even when views are rebuilt.
		if (childFragmentManager.findFragmentByTag("route_mode_container") == null)
		{
			childFragmentManager.beginTransaction().add(R.id.routeModeContainer, new TransportModeMapFragment(), "route_mode_container").commit();
		}
		// Both zoom buttons are hidden on this screen, though attachMapView still passes them to
		// the map.
		paramView.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
		paramView.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
		bottomBanner = (LinearLayout)paramView.findViewById(R.id.bottomBannerLL);
		bottomBanner.setVisibility(View.GONE);
		destinationInfo = paramView.findViewById(R.id.destinationInfoLL);
		destinationInfo.setVisibility(View.INVISIBLE);
		directionBanner = (BannerGallery)paramView.findViewById(R.id.directionBannerGallery1);
		estimatedTimeText = (TextView)paramView.findViewById(R.id.estimatedTime);
		destinationText = (TextView)paramView.findViewById(R.id.destinationFinalTV);
		// The listener must be set before the loader fills the banner, so that swipes are stored.
		directionBanner.setOnPageChangeListener(pageChangeListener);
		paramView.findViewById(R.id.cancelIV).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(final View v)
			{
				clearRoute();
			}
		});
	}

	@Override
	protected final void refreshMap()
	{
		super.refreshMap();
		// The map view may not exist yet after the base refresh.
		if (mapView == null) return;
		try
		{
			((RouteMapView)mapView).loadDefaultTiles();
			((RouteMapView)mapView).setAccomodation(PointOfInterest.loadDefault(getDatabase()));
			// Only STREETS mode redraws its street path after the tiles reload.
			switch (mode)
			{
				case STREETS:
					if (streetViewId != -1)
					{
						((RouteMapView)mapView).setStreeViewPath(StreetQueries.loadStreetNodes(streetViewId, getDatabase()));
					}
					break;
			}
		}
		catch (final Exception e)
		{
			AndroidUtils.reportException(e, false);
		}
	}

	@Override
	protected final void attachMapView()
	{
		((LinearLayout)getView().findViewById(R.id.mapContentView)).addView((View)mapView);
		((RouteMapView)mapView).setBaloonEvenHandler(this);
		((RouteMapView)mapView).setZoomButtons(getView().findViewById(R.id.zoomPlusIB), getView().findViewById(R.id.zoomMinusIB));
	}

	@Override
	public final MapView2 createMapView(final View paramView)
	{
		final Context applicationContext = getActivity().getApplicationContext();
		// The map view is built with the application context and the shared database.
		return new RouteMapView(applicationContext, getDatabase());
	}

	@Override
	public final void addMarker(final Location location, final String title, final int iconResId, final int colorValue, final String description, final boolean isNew,
			final int rating, final boolean hasAudio)
	{
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		final View view = getView();
		if (view == null) return;
		routeModeContainer = view.findViewById(R.id.routeModeContainer);
		if (routeModeContainer != null)
		{
			routeModeContainer.setVisibility(View.GONE);
		}
		routeModeContainer.setVisibility(SettingsManager.fromContext(this.getActivity().getApplicationContext()).premiumActive ? View.VISIBLE : View.GONE);// premium -
																																							// enable/disabled
	}

	@Override
	protected final int getLayoutId()
	{
		return R.layout.map_navigation_view;
	}

	@Override
	protected final void restoreCameraPosition()
	{
		UiHelper.restoreMapPosition((BaseMapView)mapView, this.getClass(), hasSavedPosition(), helper);
	}

	@Override
	public final void onBalloonTap(final AirportGate gate)
	{
		// Opens the activity dialog for the tapped gate's POI id and category.
		ActivityDialogFragment.show(getChildFragmentManager(), 11000, gate.poiId, gate.category, false, 0);
	}

	/**
	 * The heading is rounded to a whole number, so 12.6 becomes 13, then applied as the map's
	 * north orientation.
	 */
	@Override
	public final void onHeadingChanged(final float orientation)
	{
		((RouteMapView)mapView).setNorthOrientation(Math.round(orientation));
	}

	@Override
	public final boolean isLocationUnavailable()
	{
		// The location counts as unavailable until a map view exists and has a fix.
		return mapView == null || ((RouteMapView)mapView).getLastLocation() == null;
	}
	
	@Override
	public final void onOrientationChanged(final float orientation)
	{
		((RouteMapView)mapView).setNorthOrientation(Math.round(orientation));
	}

	@Override
	public final void onMarkerTap(final f point, final AirportGate gate, final MapOverlay overlay)
	{
		// Taps that arrive before a map view exists are ignored; otherwise the tapped overlay
		// becomes the balloon item.
		if (mapView == null) return;
		((RouteMapView)mapView).setBalloonItem(overlay);
	}

	@Override
	public final void onMarkerLongPress(final AirportGate gate)
	{
		// A long press clears the selection and repaints, if a map view exists.
		if (mapView == null) return;
		((RouteMapView)mapView).clearSelectionAndRepaint();
	}
}
