/*
 * Shows the user's current trip as a scrolling list and keeps it in step with background sync and
 * download work. A loader queries the destination rows and reads the voyage on a background
 * thread, then onLoadFinished builds or updates the TripRecordLoader adapter. Two local broadcast
 * receivers run only between onResume and onPause: one turns status codes into loading-state
 * changes and loader restarts, and the other shows download errors and passes each result to the
 * visible rows. Dialog and fragment callbacks mostly end in refreshVoyage or reload, which restart
 * the loader. The flags dismissedByUser, reloadNeeded and dialogShown decide when the scroll
 * position is saved and when rows may be updated.
 */
package com.velbevik.view.travel;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.google.android.gms.location.LocationServices;
import com.velbevik.Navigator;
import com.velbevik.core.MapActions;
import com.velbevik.core.VoyageImporter;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.Currency2;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageInfo;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.waiting.DotProgressView;
import com.velbevik.view.fragment.accommodation.AccommodationEditFragment;
import com.velbevik.view.fragment.accommodation.ChildFragmentLauncher;
import com.velbevik.view.fragment.accommodation.ItemDialogs;
import com.velbevik.view.fragment.accommodation.ParentCallbacks;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.BookingTypeDialog;
import com.velbevik.view.fragment.flight.FlightDialogs;
import com.velbevik.view.fragment.journal.NoteEditDialog;
import com.velbevik.view.fragment.map.CruiseRouteMapDialog;
import com.velbevik.view.fragment.menu.VoyageMenuDialog;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.velbevik.view.fragment.setting.MoreDialogFragment;
import com.velbevik.view.fragment.travel.DestinationPickerDialog;
import com.velbevik.view.fragment.travel.TransportOptionDialog;
import com.velbevik.view.fragment.travel.create.CreateTravelDialog;
import com.velbevik.view.fragment.travel.create.CreateTravelFragment;
import com.velbevik.view.loader.VoyageLoader;
import com.velbevik.view.menu.MenuItemHandler;
import com.velbevik.view.travel.pager.TripRecordLoader;
import com.velbevik.view.travel.pager.holder.DownloadItemViewHolder;
import com.velbevik.view.travel.tracking.TrackingCallback;
import com.velbevik.view.travel.tracking.TrackingDialog;
import com.velbevik.view.weather.WeatherDialogFragment;
import com.nightonke.boommenu.BoomMenuButton;

import java.io.File;
import java.text.NumberFormat;

/**
 * The many listener interfaces let dialogs and fragments opened from this screen call back into
 * it. The loader callbacks use the raw Loader type, so onLoadFinished has to cast its result.
 */
public class GuideVoyageActivity extends BaseLocationActivity implements LoaderManager.LoaderCallbacks,
        ScrollViewParallaxAnim.OnScrollChangedListener, ChildFragmentLauncher.Listener,
        AccommodationEditFragment.Listener, ParentCallbacks, BookingTypeDialog.OnBookingTypeSelectedListener,
        AlertDialogFragment.AlertDialogListener, FlightDialogs.Listener, NoteEditDialog.NoteSavedListener,
        CruiseRouteMapDialog.DismissListener, GeneralSettingsFragment.OnSettingsChangedListener, CreateTravelFragment.TravelCreateListener,
        DestinationPickerDialog.SelectionListener, TrackingCallback, TrackingDialog.Listener,
        com.nightonke.boommenu.e {

	/**
	 * Hidden by stopLoading, or at the end of a load that has data (see the finally block in
	 * onLoadFinished).
	 */
	private DotProgressView loadingProgress;

	private TripRecordLoader.EmptyStateHolder placeholderHolder;

	/**
	 * Set to null in onDestroy, so every later use checks it for null first.
	 */
	StickyListHeadersRecyclerGridView recyclerView;

	private SwipeRefreshLayout swipeRefresh;

	private TextView uploadGuideText;

	private TextView myTripTitle;

	private TextView settingText;

	private View headerLayout;
	private View myTripLayout;
	private BoomMenuButton boomMenu;

	private ColorStateList textColorDefault;
	private ColorStateList textColorAlt;

	/**
	 * Created from the first non-null load result and updated in place by later loads. releaseTrip
	 * and onDestroy release it and set it to null, and getVoyage reads the voyage through it.
	 */
	private TripRecordLoader voyageAdapter;

	SwitchButton rememberShipSwitch;
	private View rememberShipLayout;
	private View directionToShipButton;
	private View rememberShipButton;

	/**
	 * The red, green and blue parts of the top-bar color are kept apart so onScrolled can rebuild
	 * the color with any alpha. topBarColor is the same color at full opacity.
	 */
	private int topBarRed;
	private int topBarGreen;
	private int topBarBlue;
	private int topBarColor;
	private int darkGreyColor;
	private int lightGreyColor;
	private int greyTextColor;
	/**
	 * These three are written on the loader's background thread before its result is delivered.
	 * They reach the adapter only when its constructor runs, which is on the first non-null load.
	 */
	private Currency2 portInfo;
	private Currency2 secondaryPortInfo;
	private NumberFormat numberFormat;

	/**
	 * These state sets pair index by index with the color arrays built in onScrolled: pressed,
	 * disabled, then the empty set as the catch-all. ColorStateList uses the first set that
	 * matches, so the empty set must stay last.
	 */
	private final int[][] colorStates = new int[][]
	{
		new int[]{android.R.attr.state_pressed},
		new int[]{-android.R.attr.state_enabled},
		new int[0]
	};

	/**
	 * Set when the user leaves on purpose. onPause then skips saving the scroll position, so the
	 * next visit does not restore it.
	 */
	private boolean dismissedByUser = false;

	/**
	 * commandReceiver listens on this action and downloadResultReceiver on the one below. Both are
	 * registered in onResume and unregistered in onPause.
	 */
	private IntentFilter downloadFilterV6 = new IntentFilter("com.velbevik.dl6");

	private IntentFilter downloadFilter = new IntentFilter("com.velbevik.dl");

	// set while the voyage is being loaded, stops the row updates of the download receiver
	private boolean reloadNeeded = true;

	/**
	 * Reads the status code from the "fbMode" extra and handles at most one branch. A missing
	 * extra gives -1, which matches no branch.
	 */
	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {

			if(isFinishing()) {
				return;
			}

			int fbMode = intent.getIntExtra("fbMode", -1);

			new Diagnostics((byte) 0);

			// Code 1616 marks the close as deliberate and finishes the activity, so onPause does
			// not store a scroll position.
			if(fbMode == 1616) {
				dismissedByUser = true;

				finish();

				return;
			}

			if(fbMode == 124) {
				setRefreshing(true);

				return;
			}

			// Code 121121 shows the not-connected dialog with delayed-event code 7, stops every
			// loading indicator and restarts loader 5.
			if(fbMode == 121121) {
				GuideVoyageActivity.this.sendSettingsMessageDialogDelay(UiHelper.getCancelLabel(context),
						getString(R.string.try_again),
						getString(R.string.You_are_not_connected_to_the_Internet),
						7);

				stopLoading();
				reload(5);

				return;
			}

			// The generic error notice appears only when ensureConnected returns true. In both
			// cases loading stops and loader 5 restarts.
			if(fbMode == 121) {
				if(ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
					TripUtils.showErrorResource(GuideVoyageActivity.this,
							R.string.An_error_has_occured__please_try_later);
				}

				stopLoading();
				reload(5);

				return;
			}

			if(fbMode == 122) {
				stopLoadingAndReload(5);

				return;
			}

			// Code 554 restarts loader 2 when the "voy_id1" extra is true and loader 3 otherwise.
			// onLoadFinished treats both ids specially.
			if(fbMode == 554) {
				onPublishStateChanged(intent.getBooleanExtra("voy_id1", false));

				return;
			}

			if(fbMode == 502) {
				saveScrollAndReload();

				return;
			}

			// Unlike the codes around it, 501 restarts loader 4 without stopping the progress
			// indicators.
			if(fbMode == 501) {
				getSupportLoaderManager().restartLoader(4, null, GuideVoyageActivity.this);

				return;
			}

			if(fbMode == 500) {
				stopLoadingAndReload(1);
			}
		}
	};

	/**
	 * Handles the download result codes and then always passes the intent to updateVisibleRows,
	 * also for codes with no branch here. The outer try reports any exception, so a bad broadcast
	 * cannot break the receiver.
	 */
	private BroadcastReceiver downloadResultReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			try {
				if(isFinishing()) {
					return;
				}

				int fbMode = intent.getIntExtra("fbMode", -1);

				// Code 121 re-enables the my-trip row and asks the user to retry. The dialog's
				// request code 2110 is handled in handleDelayedEvent, which restarts the download
				// and a forced guide sync.
				if(fbMode == 121) {
					if(myTripLayout != null) {
						myTripLayout.setEnabled(true);
					}

					String errorMsg;
					// If reading the info extra throws, the exception is reported and the message
					// goes on without the extra detail.
					try {
						errorMsg = intent.getStringExtra("BRODCAST_INFO_INTENT") + "\n";
					}
					catch(Exception ex) {
						AndroidUtils.reportException(ex, false);
						errorMsg = "";
					}

					Navigator.showConfirmDialog(getSupportFragmentManager(),
							getString(R.string.Contact_us),
							getString(R.string.try_again),
							getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,
									intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"),
									"developer@support.example") + "\n" + errorMsg,
							2110,
							intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"));
				}
				else if(fbMode == 126 || fbMode == 126126126) {
					// These two codes only re-enable the my-trip row so it can be tapped again.
					if(myTripLayout != null) {
						myTripLayout.setEnabled(true);
					}
				}
				else if(fbMode == 133) {
					// Code 133 reuses the message's own string resource id as the dialog's request
					// code.
					Navigator.showMessageDialog(getSupportFragmentManager(),
							getString(R.string.OK),
							getString(R.string.You_have_reached_the_maximum_number_of_destination_data_downloads) +
							"\n" + getString(R.string.Please_contact_your_agency),
							R.string.You_have_reached_the_maximum_number_of_destination_data_downloads);
				}
				else if(fbMode == 121121) {
					// Same not-connected dialog as in commandReceiver, but here loading is not
					// stopped and no loader restarts.
					GuideVoyageActivity.this.sendSettingsMessageDialogDelay(UiHelper.getCancelLabel(getApplicationContext()),
							getString(R.string.try_again),
							getString(R.string.You_are_not_connected_to_the_Internet),
							7);
				}
				else if(fbMode == 130) {
					if(myTripLayout != null) {
						myTripLayout.setEnabled(true);
					}

					Navigator.showOkMessageDialog(GuideVoyageActivity.this, intent.getStringExtra("BRODCAST_INFO_INTENT"));
				}
				else if(fbMode == 131) {
					if(myTripLayout != null) {
						myTripLayout.setEnabled(true);
					}

					showDownloadError(intent);
				}

				// Runs after every branch, so rows see results even for codes handled only above.
				updateVisibleRows(intent);
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}
		}
	};

	/**
	 * Callbacks from the adapter. Most pass the activity to TravelNavigator or Navigator, and only
	 * a few touch the activity's own state.
	 */
	private TripRecordLoader.VoyageAdapterListener voyageMenuListener = new TripRecordLoader.VoyageAdapterListener() {
		@Override
		public void onMenuItemClicked(VoyageMenuItem gi) {
			// Booking-option items run VoyageImporter.stubSetup() first. Every item, of either
			// kind, then goes to MenuItemHandler.
			if(gi.isBookingOptions()) {
				VoyageImporter.stubSetup();
			}

			MenuItemHandler.handleMenuItem(GuideVoyageActivity.this, gi);
		}

		@Override
		public void onVoyageMenuRequested(int dragIndex) {
			if(isFinishing() || voyageAdapter == null || voyageAdapter.getVoyage() == null) {
				return;
			}

			VoyageMenuDialog.showVoyageMenu(getSupportFragmentManager(), dragIndex, voyageAdapter.getVoyage().getMenuItems());
		}

		@Override
		public void onAbortRequested() {
			Navigator.openLoadVoyage(GuideVoyageActivity.this, false);
		}

		@Override
		public void onTripItemClicked(View imageView, TripRecordLoader.TripItem ti, int guideDownloadedCounter) {
			TravelNavigator.onTripItemClicked(imageView, ti, guideDownloadedCounter, GuideVoyageActivity.this);
		}

		@Override
		public void onVoyageItemClicked(View imageView, TripRecordLoader.VoyageItem vi) {
			TravelNavigator.onVoyageItemClicked(imageView, vi, GuideVoyageActivity.this);
		}

		@Override
		public void onCoordinateClicked(org.mapsforge.geo.GeoCoordinate coordinate) {
			// Invalid coordinates are ignored. The weather dialog is tagged by
			// "latitude_longitude", so 12.5 and -3.25 give the tag "12.5_-3.25".
			if(!coordinate.isValid()) return;

			WeatherDialogFragment.show(getSupportFragmentManager(), coordinate.getLatitude(), coordinate.getLongitude(),
					coordinate.getLatitude() + "_" + coordinate.getLongitude());
		}

		@Override
		public void onSatisfactionRequested() {
			TravelNavigator.showSatisfactionSurvey(GuideVoyageActivity.this);
		}

		@Override
		public void onGuideDownloadRequested(int increment, int requestCode, int guideItemId, int guideId, int poiId,
		                                     boolean syncData, int itemId, String userSelected) {
			TravelNavigator.openGuideWithDownload(increment, requestCode, guideItemId, guideId, poiId, syncData, itemId, userSelected,
					GuideVoyageActivity.this);
		}

		@Override
		public void onGuideRequested(int guideDownloadId) {
			TravelNavigator.showGuideFragment(GuideVoyageActivity.this, guideDownloadId);
		}

		@Override
		public void onTransportOptionRequested(int voyageItemId) {
			TransportOptionDialog.show(getSupportFragmentManager(), voyageItemId);
		}

		@Override
		public void onGhostItemClicked(View imageView, TripRecordLoader.GhostItem gi) {
			TravelNavigator.onGhostItemClicked(imageView, gi, GuideVoyageActivity.this);
		}

		@Override
		public void onTripIdClicked(String destinationValues, int destinationImage) {
			TravelNavigator.openGuideByTripId(GuideVoyageActivity.this, destinationValues, destinationImage);
		}

		@Override
		public int getHeaderHeight() {
			// Returns 1 instead of a measured height once onDestroy has set the header to null.
			return headerLayout == null ? 1 : headerLayout.getMeasuredHeight();
		}

		@Override
		public void onColorsChanged(ColorStateList cl) {
			// These views are null after onDestroy, so colors arriving late are dropped.
			if(isFinishing() || myTripTitle == null ||
				uploadGuideText == null ||
				settingText == null) {

				return;
			}

			myTripTitle.setTextColor(cl);
			uploadGuideText.setTextColor(cl);
			settingText.setTextColor(cl);
		}

		@Override
		public void onAmenitiesRequested(String destinationValues, String destinationPortId, int destinationImage) {
			TravelNavigator.showAmenitiesPage(GuideVoyageActivity.this, destinationValues, destinationPortId, destinationImage);
		}

		@Override
		public void onTransportRequested(String destinationValues, int destinationImage) {
			TravelNavigator.loadTransportAndOpen(GuideVoyageActivity.this, getSupportFragmentManager(), destinationValues,
					destinationImage);
		}

		@Override
		public void onCruiseRequested(int destinationImage) {
			// The trip is torn down before the itinerary opens: the loader, the adapter and the
			// map fragment.
			releaseTrip();
			Navigator.openCruiseItinerary(GuideVoyageActivity.this, destinationImage);
		}

		@Override
		public void onOfflineMapRequested(int dataOfflineUpdateTime, String dataOfflineUrlObject) {
			TravelNavigator.showWebPage(GuideVoyageActivity.this, dataOfflineUpdateTime, dataOfflineUrlObject);
		}
	};

	/**
	 * Applies a finished load. It sets the boom menu's visibility, fills or creates the adapter,
	 * restores any saved scroll position, and runs the follow-up step tied to the loader id. The
	 * finally block decides on the progress dots and the ship-location row.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object result) {
		VoyageLoader.LoaderResult<VoyageInfo> data = (VoyageLoader.LoaderResult<VoyageInfo>) result;

		new Diagnostics((byte) 0);

		try {
			// Returns early while finishing, or after onDestroy has set swipeRefresh to null. The
			// finally block still runs on this return and on every other one.
			if (isFinishing() || swipeRefresh == null) {
				return;
			}

			// The add/edit menu is shown only for an enabled voyage whose sortIndex equals the
			// current user id.
			if (boomMenu != null) {
				if (data != null && data.data != null && data.data.enabled
						&& data.data.sortIndex == AppPreferences.getUserId(getApplicationContext())) {
					boomMenu.setVisibility(View.VISIBLE);
				}
				else {
					boomMenu.setVisibility(View.GONE);
				}
			}

			// Clearing this flag lets the download receiver update rows again. loadVoyage set it
			// when the load began.
			reloadNeeded = false;

			// A null result comes from an empty or missing destination cursor or from a failed
			// load. The list is cleared to its empty state.
			if (data == null) {
				if (voyageAdapter != null) {
					voyageAdapter.swapCursor(null);
				}

				if (placeholderHolder != null) {
					placeholderHolder.reset();
				}

				return;
			}

			if (voyageAdapter == null) {
				voyageAdapter = new TripRecordLoader(data.cursor, data.data,
						getApplicationContext(), voyageMenuListener, portInfo, secondaryPortInfo, numberFormat);

				recyclerView.setAdapter(voyageAdapter);
			} else {
				voyageAdapter.updateResult(data);
			}

			// Restores the position onPause saved, and does it once only. For example, a saved 7
			// smooth-scrolls to 7, a runnable retries 100 ms later, and the key is removed so
			// later reloads do not jump.
			int scrollPosition = preferences.getIntValue("KY_KEY_SCROLL_STATE_TRAVEL");
			if(scrollPosition > 0 && data.getCount() > 0) {
				recyclerView.smoothScrollToPosition(scrollPosition);
				recyclerView.postDelayed(new GuideVoyageDelayedRunnable(this, scrollPosition), 100L);
				preferences.removeKey("KY_KEY_SCROLL_STATE_TRAVEL");
			}

			// Loaders 2 and 3 are the ones the publish-state broadcast starts.
			if(loader.getId() == 3 || loader.getId() == 2) {
				TravelNavigator.showVoyageLoader(this);
			}

			if(loader.getId() == 2 && data.data != null) {
				try {
					VoyageImporter.stubSetup();
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}
			}

			// Apart from the existing condition, the dialog waits until no pull-to-refresh or
			// download is running and the cursor has fewer than 2 rows. showIfNotShown keeps it
			// from stacking.
			if(loader.getId() == 5 && data.data != null) {
				// offer the booking types for an own, almost empty trip
				if(data.data.enabled && data.data.sortIndex == AppPreferences.getUserId(getApplicationContext())
						&& !swipeRefresh.isRefreshing()
						&& !DownloadManadgerCTIntentService.isDownloading(getApplicationContext())
						&& data.getCount() < 2) {
					BookingTypeDialog.showIfNotShown(getSupportFragmentManager());
				}
			}
		}
		finally {
			// The dots are hidden only for loader 5, or when there are rows and column 0 of the
			// cursor's current row is greater than 0. Otherwise they keep spinning until
			// stopLoading runs.
			if(data != null && data.data != null &&
				(
				(data.getCount() > 0 && data.cursor != null && data.cursor.getInt(0) > 0 ) || loader.getId() == 5
				)
			) {
				if(loadingProgress != null) {
					loadingProgress.hide();
				}
			}

			// The ship-location row stays hidden unless the loaded voyage has mapsEnabled set.
			updateShipLocationViews(data != null && data.data != null && data.data.mapsEnabled);
		}
	}

	/**
	 * Detaches the trip from the screen: it hides the ship row, destroys loader 0 and releases the
	 * adapter. Setting dialogShown stops updateVisibleRows from touching rows. rememberShipLayout
	 * is used without a null check, so this must run after initServices and before onDestroy.
	 */
	public final void releaseTrip() {
		rememberShipLayout.setVisibility(View.GONE);
		getSupportLoaderManager().destroyLoader(0);
		dialogShown = true;

		if(recyclerView != null) {
			recyclerView.setAdapter(null);
		}

		if(voyageAdapter != null) {
			voyageAdapter.release();
			voyageAdapter = null;
		}

		Fragment f = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP_CRUISE");
		if(f != null) {
			getSupportFragmentManager().beginTransaction().remove(f)
			.commit();
		}
	}

	public final void onItemSelected(int position, long id) {
		TravelNavigator.openItem(this, position);
	}

	/**
	 * Fades the header from clear to opaque over four header heights of scrolling, then recolors
	 * the header texts. For example, a 50 px header gives value 200, and scrollY 100 gives alpha
	 * 100/200*255 = 127. Any scrollY above 200 uses the opaque topBarColor.
	 */
	@Override
	public final void onScrolled(int scrollY) {
		if(headerLayout == null) {
			return;
		}

		// keep the top bar in place while the list scrolls.
		headerLayout.setTranslationY(recyclerView.getScrollY());

		int value = headerLayout.getHeight()*4;
		if(scrollY > value) {
			headerLayout.setBackgroundColor(topBarColor);
		}
		else {
			int alphaTb = (int) ((float) Math.min(Math.max(scrollY, 0), value) / value * 255.0F);

			headerLayout.setBackgroundColor(Color.argb(alphaTb, topBarRed, topBarGreen,
					topBarBlue));
		}

		// In pinned mode the background still fades, but the text colors stay as they are.
		if(voyageAdapter != null &&
				voyageAdapter.isPinned()) {

			// no fade away in pinned mode.
			return;
		}

		// An alpha below 127 (scrolled less than half of value) keeps dark-grey text. From 127 up
		// the text turns white.
		int alpha = Math.max(0, Math.min(255, (int) ((float) Math.min(scrollY, value) / value * 255.0F)));

		int halfValue = value / 2;
		float fadeLimit = halfValue;
		// Grey strength falls as scrollY goes from 60 up to halfValue. With value 200, scrollY 0
		// is clamped to 60 and gives 255-153 = 102, while scrollY 80 gives 255-204 = 51. A floor
		// of 35 keeps the text faintly visible.
		int alphaNoColorReverse = Math.max(0, Math.min(255,
				255 - (int) (Math.min(Math.max(scrollY, 60), halfValue) / fadeLimit * 255.0F)));

		ColorStateList cl;

		// fade to white or to grey on top.
		if(alpha < 127) {
			cl = new ColorStateList(
					colorStates,
					new int[]
							{
									darkGreyColor,
									lightGreyColor,
									Color.argb(Math.max(35, alphaNoColorReverse),
											Color.red(darkGreyColor),
											Color.green(darkGreyColor),
											Color.blue(darkGreyColor)
											)
							}
					);
		}
		else {
			// White strength grows as the distance left, value - scrollY, shrinks toward 60. With
			// value 200, scrollY 110 gives 90/100*255 = 229, then 255-229 = 26, which is raised to
			// the floor of 30. scrollY 150 or more gives 102.
			int alphaNoColor = 255 - Math.max(0, Math.min(255,
					(int) (Math.min(Math.max(value - scrollY, 60), halfValue) / fadeLimit * 255.0F)));

			cl = new ColorStateList(
					colorStates,
					new int[]
							{
									darkGreyColor,
									lightGreyColor,
									Color.argb(Math.max(30, alphaNoColor),
											Color.red(Color.WHITE),
											Color.green(Color.WHITE),
											Color.blue(Color.WHITE)
											)
							}
					);
		}

		if(myTripTitle != null) {
			myTripTitle.setTextColor(cl);
		}

		uploadGuideText.setTextColor(cl);
		settingText.setTextColor(cl);
	}

	@Override
	public final void onLocationUpdate(int requestCode, int resultCode, Location loc) {
		// Acts only when resultCode equals the layout id R.layout.voyage_menu_item_layout, and
		// only for a valid location, whose coordinates start a content download.
		if(resultCode == R.layout.voyage_menu_item_layout &&
				!isFinishing() && MapUtils.isValidLocation(loc)) {

			MenuItemHandler.downloadTravelContent(this,
					TripDao.getInstance(getApplicationContext()), loc.getLatitude(), loc.getLongitude());
		}
	}

	/**
	 * Releases the loader and the adapter, then sets views, receivers and helpers to null. The
	 * null checks elsewhere rely on this so that late callbacks return early. Setting dialogShown
	 * also stops row updates.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getSupportLoaderManager().destroyLoader(0);
		dialogShown = true;

		if(recyclerView != null) {
			recyclerView.setAdapter(null);
			recyclerView = null;
		}

		if(voyageAdapter != null) {
			voyageAdapter.release();
			voyageAdapter = null;
		}

		swipeRefresh = null;
		downloadFilter = null;
		downloadFilterV6 = null;
		downloadResultReceiver = null;

		uploadGuideText = null;
		loadingProgress = null;
		myTripTitle = null;
		settingText = null;
		myTripLayout = null;

		placeholderHolder = null;
		headerLayout = null;

		voyageMenuListener = null;
		rememberShipSwitch = null;
		directionToShipButton = null;
		rememberShipLayout = null;
		rememberShipButton = null;

		portInfo = null;
		secondaryPortInfo = null;
		numberFormat = null;

		textColorDefault = null;
		textColorAlt = null;

		boomMenu = null;
	}

	/** Called when the activity is returning */
	@Override
	protected void onResume() {
		super.onResume();

		// Clearing dialogShown lets updateVisibleRows change rows again. The receivers registered
		// here are removed in onPause.
		dialogShown = false;

		LocalBroadcastManager lbm = LocalBroadcastManager
		.getInstance(getApplicationContext());

		lbm.registerReceiver(commandReceiver, downloadFilterV6);
		lbm.registerReceiver(downloadResultReceiver, downloadFilter);
	}

	/** Called when leaving the activity */
	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager lbm = LocalBroadcastManager
		.getInstance(getApplicationContext());

		lbm.unregisterReceiver(downloadResultReceiver);
		lbm.unregisterReceiver(commandReceiver);

		// The first visible position is stored only when the user did not leave on purpose.
		// onLoadFinished reads it back and removes it.
		if(!dismissedByUser &&
				recyclerView != null) {

			preferences.putInt("KY_KEY_SCROLL_STATE_TRAVEL", recyclerView.getFirstVisiblePosition());
		}
	}

	@Override
	public final void onVoyageAdded(int datasetId) {
		// A non-positive id leaves the trip for the splash screen. Positive ids go to
		// MapActions.removeVoyage.
		if(datasetId <= 0) {
			exitTrip();
			return;
		}

		MapActions.removeVoyage(datasetId, this);
	}

	@Override
	public final void onVoyageUpdated(int voyageId) {
		if(voyageId <= 0) {
			exitTrip();
			return;
		}

		// Starts a sync first, then restarts loader 20 to show local changes at once.
		startSync();
		refreshVoyage();
	}

	/** The voyage was deleted from its edit form: back to home. */
	@Override
	public final void onFinished() {
		exitTrip();
	}

	/**
	 * Marks the exit as deliberate before the splash screen opens, so no scroll position is saved.
	 */
	public final void exitTrip() {
		dismissedByUser = true;

		Navigator.openSplashScreenAndFinish(this);
	}

	@Override
	public final void a(com.nightonke.boommenu.b.a_2 button) {
		int id = button.getId();
		if(id == R.string.Add) {
			BookingTypeDialog.show(getSupportFragmentManager());
			return;
		}

		if(id == R.string.Edit) {
			CreateTravelDialog.show(getSupportFragmentManager(), false);
		}
	}

	@Override
	public final void handleBackPressed() {
		dismissedByUser = true;

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 115 asks for a location whatever the result was.
		if(requestCode == 115) {
			LocationService.requestLocationForActivity(this, true, 3992);
			return;
		}

		Context ctx = getApplicationContext();

		if (requestCode == 81) {
			// picture picked from the gallery
			if (resultCode == -1 && data != null) {
				AppPreferences.getInstance(ctx).putBoolean("PREF_IS_NEW_JOURNAL", true);

				TravelNavigator.loadTripFromUri(this, data.getData());
			}
		}
		else if (requestCode == 84 && resultCode == RESULT_OK) {
			// picture taken with the camera
			AppPreferences.getInstance(ctx).putBoolean("PREF_IS_NEW_JOURNAL", true);

			// The camera's file path comes from the "C_IMAGE_FILE_NAME_" preference and is wrapped
			// in a FileProvider uri before loading.
			TravelNavigator.loadTripFromUri(this, AndroidUtils.getFileProviderUri(
					ctx, new File(
							preferences.getString("C_IMAGE_FILE_NAME_"))));
		}
	}

	public final void setLeaving() {
		dismissedByUser = true;
	}

	@Override
	public final void handleEvent(int ac, String m, Object params) {
		if(ac == R.string.Do_you_want_to_proceed_now__) {
			AppPreferences.getInstance(getApplicationContext()).putLong("LAST_TIM_POPUP",
					System.currentTimeMillis());

			return;
		}

		if(ac == R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__) {
			preferences.putInt("UTA", 2);

			return;
		}

		super.handleEvent(ac, m, params);
	}

	@Override
	public final void handleDelayedEvent(int ac, String m, Object params) {
		if(ac == R.string.Do_you_want_to_proceed_now__) {
			if(ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
				VoyageImporter.startSyncService(this, false);

				refreshVoyage();
			}

			return;
		}

		if(ac == R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__) {
			preferences.putInt("UTA", 3);

			LocationService.requestLocationForActivity(this,
					true, 3992);

			return;
		}

		if(ac == 2110) {
			if(DownloadManadgerCTIntentService.isDownloading(getApplicationContext())) {
				DownloadLauncher.startDownloadWithState(
						getApplicationContext());
			}

			SyncLauncher.startForcedGuideSync(getApplicationContext(), false, false, false);
			return;
		}

		super.handleDelayedEvent(ac, m, params);
	}

	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first grant result is checked, and 0 is PERMISSION_GRANTED. Request 12 is the
		// camera, 553 opens nearby content, and 51 or 5151 request a location.
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == 0) {
			if(requestCode == 12) {
				Navigator.takePicture(this);
				return;
			}

			if(requestCode == 553) {
				MenuItemHandler.openNearbyContent(this);
				return;
			}

			if(requestCode == 51 || requestCode == 5151) {
				LocationService.requestLocationForActivity(this, true, 3992);
			}

			return;
		}

		// A camera denial offers the settings screen through request 1446. Other denials do
		// nothing here.
		if(requestCode == 12) {
			sendSettingsMessageDialogDelay(getString(R.string.Cancel),
					getString(R.string.Settings),
					getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__,
							getString(R.string.app_icone_name)),
					1446);
		}
	}

	/**
	 * Refreshes the adapter, then restarts loader 20, the same id initServices starts, so a load
	 * that is under way is replaced.
	 */
	private void refreshVoyage() {
		if(voyageAdapter != null) {
			voyageAdapter.refresh();
		}

		getSupportLoaderManager().restartLoader(20, null,
				this);
	}

	@Override
	public final void initServices(Bundle savedInstanceState) {

		super.initServices(savedInstanceState);
		AnalyticsLogger.logActivityView("Travel");

		setContentView(R.layout.guide_voyage_activity);
		Context context = getApplicationContext();

		headerLayout = findViewById(R.id.headerLL);
		darkGreyColor = AndroidUtils.getColorCompat(context, R.color.darkGreyColor);
		greyTextColor = AndroidUtils.getColorCompat(context, R.color.darkGreyColor);
		lightGreyColor = AndroidUtils.getColorCompat(context, R.color.ultraLightGreyColor);

		int tempBarColor = AndroidUtils.getColorCompat(context, R.color.TGTopBarBkgColor);
		// Unpacks the red, green and blue parts of the color. For example, 0xFF3366CC gives 0x33,
		// 0x66 and 0xCC. The alpha is dropped, and topBarColor is rebuilt at 255.
		topBarRed = (tempBarColor >> 16) & 0xFF;
		topBarGreen = (tempBarColor >> 8) & 0xFF;
		topBarBlue = (tempBarColor >> 0) & 0xFF;
		topBarColor = Color.argb(255, topBarRed, topBarGreen, topBarBlue);

		loadingProgress = (DotProgressView) findViewById(R.id.loadingViewProgress);

		setLocale(AppPreferences.getCurrentLocale(context));

		settingText = (TextView) findViewById(R.id.settingTv);
		settingText.setOnClickListener(new GuideVoyageFirstClickListener(this));

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		// The refresh spinner sits 24 dp below the top, converted to pixels for this display.
		swipeRefresh.setProgressViewOffset(false, 0,
				AndroidUtils.toPixels(24, getResources().getDisplayMetrics()));

		swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.light_light_gray);
		swipeRefresh.setColorSchemeResources(R.color.mainColor);

		swipeRefresh.setOnRefreshListener(new GuideVoyageRefreshListener(this));
		swipeRefresh.setDistanceToTriggerSync(preferences.iconSize150);

		recyclerView = (StickyListHeadersRecyclerGridView) findViewById(R.id.recyclerViewList);

		// Allows pull-to-refresh only when the first item is fully visible. Elsewhere it stays
		// enabled only while a refresh is running, so scrolling does not cut off a spinner that is
		// showing. The cast assumes a LinearLayoutManager.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

				LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

				boolean ok = llm.findFirstCompletelyVisibleItemPosition() == 0;

				// Enable the SwipeRefreshLayout at the top or while refreshing, disable otherwise.
				swipeRefresh.setEnabled((!ok) ? swipeRefresh.isRefreshing() : ok);
			}
		});

		// A second listener drives the sticky view, with this activity registered as its parallax
		// host.
		recyclerView.addOnScrollListener(new StickyListHeadersRecyclerGridView.StickyScrollListener(findViewById(R.id.poinOfInterestVP)).setParallaxHost(this));
		recyclerView.setNestedScrollingEnabled(false);
		UtilsRecyclerView.setupSpeedyList(recyclerView, context, false, 3);

		uploadGuideText = (TextView) findViewById(R.id.uploadGuideBtn);
		myTripTitle = (TextView) findViewById(R.id.myTripTitleTv);
		myTripLayout = findViewById(R.id.myTripLL);
		myTripLayout.setOnClickListener(new GuideVoyageSecondClickListener(this));
		myTripLayout.setEnabled(true);

		rememberShipLayout = findViewById(R.id.remenber_ship_location_ll);
		rememberShipButton = findViewById(R.id.remenberShipBtn);
		rememberShipButton.setOnClickListener(new GuideVoyageThirdClickListener(this));
		rememberShipSwitch = (SwitchButton) findViewById(R.id.remenberShipLocationSB);
		rememberShipSwitch.setOnClickListener(new GuideVoyageFourthClickListener(this));
		directionToShipButton = findViewById(R.id.directionToShipBtn);
		directionToShipButton.setOnClickListener(new GuideVoyageFifthClickListener(this));

		// The menu may be missing from the layout, hence the null checks. It starts hidden, and
		// onLoadFinished shows it only for a voyage the user owns. Devices not rated
		// high-performance get 40 frames.
		boomMenu = (BoomMenuButton) findViewById(R.id.bmb);

		if(boomMenu != null) {
			boomMenu.setVisibility(View.GONE);

			if(!AndroidUtils.isHighPerformanceDevice()) {
				boomMenu.setFrames(40);
			}

			boomMenu.setOnBoomListener(this);
			boomMenu.setPiecePlaceEnum(com.nightonke.boommenu.c.d.DOT_2_1);
			boomMenu.setButtonPlaceEnum(com.nightonke.boommenu.b.e.SC_2_1);

			Context ctx = getApplicationContext();
			Typeface tf = FontCache.getMtripFont(ctx);
			int colorNormal = AndroidUtils.getColorCompat(ctx, R.color.mainColor);
			int colorPressed = AndroidUtils.getColorCompat(ctx, R.color.mainColor_pressed);

			boomMenu.b();
			// The two builders receive R.string.Add and R.string.Edit, the values the click
			// handler a(...) compares button ids against. The first button shows ":" in the custom
			// font and the second shows the edit icon string.
			boomMenu.a(((com.nightonke.boommenu.b.l.a_2) ((com.nightonke.boommenu.b.l.a_2) new com.nightonke.boommenu.b.l.a_2()
					.a(":").a(tf).c(colorNormal).d(colorPressed)
					.e(R.string.Add)).b(R.string.Add)).b());

			boomMenu.a(((com.nightonke.boommenu.b.l.a_2) ((com.nightonke.boommenu.b.l.a_2) new com.nightonke.boommenu.b.l.a_2()
					.a(getString(R.string.edit_icon)).a(tf).c(colorNormal).d(colorPressed)
					.e(R.string.Edit)).b(R.string.Edit)).b());
		}

		// The ship row stays hidden until a load reports mapsEnabled.
		updateShipLocationViews(false);

		getSupportLoaderManager().restartLoader(20,
				null, this);

		EventIntentService.enqueue(context, 11);
	}

	@Override
	public final VoyageInfo getVoyage() {
		// Null before the first load and after releaseTrip or onDestroy.
		return voyageAdapter == null ? null : voyageAdapter.getVoyage();
	}

	/**
	 * Resets every loading indicator and makes the my-trip row tappable again. The null checks
	 * make it harmless after onDestroy.
	 */
	public final void stopLoading() {
		if(loadingProgress != null) {
			loadingProgress.hide();
		}

		if(myTripLayout != null) {
			myTripLayout.setEnabled(true);
		}

		setRefreshing(false);
	}

	public final void stopLoadingAndReload(int loaderId) {
		stopLoading();
		reload(loaderId);
	}

	@SuppressLint("StaticFieldLeak")
	@Override
	public Loader<VoyageLoader.LoaderResult<VoyageInfo>> onCreateLoader(int id, Bundle args) {
		return new VoyageLoader(getApplicationContext()) {

			@Override
			public final Object loadInBackground() {
				return loadVoyage();
			}

			private VoyageLoader.LoaderResult<VoyageInfo> loadVoyage() {
				// Runs on the loader thread and blocks row updates until onLoadFinished clears the
				// flag.
				GuideVoyageActivity.this.reloadNeeded = true;

				new Diagnostics();

				try {
					TripDao edao = TripDao.getInstance(GuideVoyageActivity.this.getApplicationContext());
					Cursor cursor = DestinationQueries.queryDestinationList(edao);
					// An absent or empty destination cursor gives a null result, which
					// onLoadFinished shows as an empty trip.
					if(cursor == null || !cursor.moveToFirst()) {
						return null;
					}

					GuideVoyageActivity.this.portInfo = Currency2.getSelected(
							TripDao.getInstance(GuideVoyageActivity.this.getApplicationContext()));
					if(GuideVoyageActivity.this.portInfo != null) {
						// The number format follows the selected currency's name. It is null when
						// no currency is selected.
						GuideVoyageActivity.this.numberFormat = TripUtils.getCurrencyFormatForCode(GuideVoyageActivity.this.portInfo.name,
								TripDao.getInstance(GuideVoyageActivity.this.getApplicationContext()).context);
					}
					else {
						GuideVoyageActivity.this.numberFormat = null;
					}

					GuideVoyageActivity.this.secondaryPortInfo = Currency2.getDefault(
							TripDao.getInstance(GuideVoyageActivity.this.getApplicationContext()));

					VoyageInfo voyage = VoyageQueries.readVoyage(edao.context, cursor);
					// The result pairs the cursor, left on its first row, with the voyage read
					// from it.
					return new VoyageLoader.LoaderResult<>(cursor, voyage);
				} catch (Exception e) {
					// Failures are reported and turned into a null result, not thrown.
					AndroidUtils.reportException(e, false);
				}

				return null;
			}

			@Override
			protected final void onStartLoading() {
				// forceLoad on every start means the query runs again each time the loader starts,
				// even if it already has a result.
				forceLoad();
				super.onStartLoading();
			}
		};
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// While finishing the adapter is left alone, otherwise its cursor is dropped.
		if(isFinishing()) {
			return;
		}

		if(voyageAdapter != null) {
			voyageAdapter.swapCursor(null);
		}

		if(placeholderHolder != null) {
			placeholderHolder.reset();
		}
	}

	@Override
	public final void onBookingTypeSelected(String itemName) {
		// Every booking type needs a connection. The names are matched without regard to case.
		// Flights need no loaded voyage, while accommodation and other non-empty names need one.
		if (!ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
			return;
		}

		if("Plane".equalsIgnoreCase(itemName)) {
			FlightDialogs.show(getSupportFragmentManager());
		}
		else if("accommodation".equalsIgnoreCase(itemName)) {
			if(getVoyage() != null) {
				ChildFragmentLauncher.show(getSupportFragmentManager());
			}
		}
		else if(!AppUtils.isEmpty(itemName) && getVoyage() != null) {
			ItemDialogs.show(getSupportFragmentManager(),
					-1, itemName, null);
		}
	}

	@Override
	public final void onFlightCreated() {
		// Like the create, update, save and delete callbacks below, this shows a notice and then
		// restarts loader 20 through refreshVoyage.
		TripUtils.showNotice(this, getString(R.string.The_flight_has_been_created));
		refreshVoyage();
	}

	@Override
	public final void onFlightUpdated() {
		TripUtils.showNotice(this, getString(R.string.The_flight_has_been_updated));
		refreshVoyage();
	}

	@Override
	public final void onAccommodationCreated() {
		TripUtils.showNotice(this, getString(R.string.The_accommodation_has_been_created));
		refreshVoyage();
	}

	@Override
	public final void onAccommodationUpdated(int imGalleryDownloadResponseCode) {
		TripUtils.showNotice(this, getString(R.string.The_accommodation_has_been_updated));
		refreshVoyage();
	}

	@Override
	public final void onRefreshRequested() {
		refreshVoyage();
	}

	@Override
	public final void onTripSaved() {
		TripUtils.showNotice(this, getString(R.string.Done));
		refreshVoyage();
	}

	@Override
	public final void onDismissRequested() {
		TripUtils.showNotice(this, getString(R.string.Done));
		refreshVoyage();
	}

	@Override
	public final void onNoteSaved(int localId, long date) {
		refreshVoyage();
	}

	@Override
	public final void onTripDeleted() {
		TripUtils.showNotice(this, getString(R.string.Done));
		refreshVoyage();
	}

	@Override
	public final void onCloseRequested() {
		ChildFragmentLauncher.dismiss(getSupportFragmentManager(),
				ChildFragmentLauncher.class.toString());
	}

	@Override
	public final void onDialogAction(int requestCode, int which) {
		// Only request 1044 is handled: note editor, gallery pick or camera.
		if(requestCode == 1044) {
			switch(which) {
				case 12111112:
					NoteEditDialog.showNoteEditor(getSupportFragmentManager());
					break;

				case 12111113:
					Navigator.pickImageFromGallery(this);
					return;

				case 12111114:
					Navigator.takePicture(this);
					break;

				default:
					break;
			}
		}
	}

	@Override
	public final void onSettingsChanged() {
		// Resets the title text, then syncs and reloads so the changed settings take effect.
		if(myTripTitle != null) {
			myTripTitle.setText(R.string.My_Trips);
		}

		startSync();
		refreshVoyage();
	}

	@Override
	public final void onDestinationSelected(int destId, String currency, boolean madpSupported,
	                                        int offlineMapSize, int itineraryCount, int destinationSize,
	                                        int decimalPlaces, String vatToUse) {
		TravelNavigator.openTripWithDownload(this, destId, currency, madpSupported, offlineMapSize, itineraryCount,
				destinationSize, decimalPlaces, vatToUse);
	}

	@Override
	public final void onLoadingShown(boolean shown) {
		// While true, updateVisibleRows leaves the rows unchanged.
		this.dialogShown = shown;
	}

	@Override
	public final void onDismissed() {
		// After the route map closes, loader 5 restarts so the ship row reflects any change.
		reload(5);
	}

	@Override
	protected void onStart() {
		super.onStart();

		boolean capturing = DownloadManadgerCTIntentService.isDownloading(getApplicationContext());

		// The sync starts only when no download is running, and capturing is false there, so all
		// three flags are false.
		if (!capturing) {
			SyncLauncher.startForcedGuideSync(getApplicationContext(), capturing, capturing, capturing);
		}
	}

	final void startSync() {
		// Without a connection, only the refresh spinner stops. With one, the forced sync runs
		// with all three flags true.
		boolean capturing = ensureConnected(R.string.No_network_is_detected);
		if(!capturing) {
			setRefreshing(capturing);

			return;
		}

		SyncLauncher.startForcedGuideSync(getApplicationContext(), capturing, capturing, capturing);
	}

	private void setRefreshing(boolean capturing) {
		if(swipeRefresh != null) {
			swipeRefresh.setRefreshing(capturing);
		}
	}

	final void locateShip() {
		// Stops on permission results 1140 and 1148. On 1149 it offers the settings screen through
		// request 1445. It also stops when checkGpsEnabled returns true.
		int checkSettings = requestLocationPermission(true, 52);
		if(checkSettings == 1140 || checkSettings == 1148) {
			return;
		}

		if(checkSettings == 1149) {
			Context ctx = getApplicationContext();
			Navigator.showConfirmDialog(getSupportFragmentManager(), ctx.getString(R.string.Cancel),
					ctx.getString(R.string.Settings),
					ctx.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
							ctx.getString(R.string.app_icone_name)), 1445, null);

			return;
		}

		if (checkGpsEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings))
			return;

		// Tracking flag 95 stays on until onLastLocation turns it off.
		setLocationTracking(95, true);

		LocationServices.getFusedLocationProviderClient(getApplicationContext()).getLastLocation()
				.addOnSuccessListener(this, new GuideVoyageLocationListener(this));

		// The route map opens at once with coordinates of -500.0, outside any valid latitude or
		// longitude.
		CruiseRouteMapDialog.showRouteMap(getSupportFragmentManager(), -500.0, -500.0, -1L);
	}

	final void reload(int loaderId) {
		// restartLoader replaces any earlier loader with the same id, so its result is never
		// delivered.
		getSupportLoaderManager().restartLoader(loaderId, null,
				this);
	}

	/**
	 * False hides the whole row. True shows it, and the switch and the directions button follow
	 * whether the voyage has a map. rememberShipSwitch and the views here must already be set up
	 * by initServices.
	 */
	private void updateShipLocationViews(boolean locCloseToItenerary) {
		if(!locCloseToItenerary) {
			rememberShipLayout.setVisibility(View.GONE);
			return;
		}

		rememberShipLayout.setVisibility(View.VISIBLE);

		if(getVoyage() != null &&
				getVoyage().isMapAvailable()){
			rememberShipSwitch.setChecked(locCloseToItenerary);
			directionToShipButton.setVisibility(View.VISIBLE);
			return;
		}

		rememberShipSwitch.setChecked(false);
		directionToShipButton.setVisibility(View.GONE);
	}

	private void onPublishStateChanged(boolean isDonePublishing) {
		stopLoading();
		// True restarts loader 2 and false loader 3.
		reload(isDonePublishing ? 2 : 3);
	}

	private void saveScrollAndReload() {
		StickyListHeadersRecyclerGridView lv = recyclerView;
		if(lv != null) {
			// keep the scroll state for the reload
			int visibleTopPosition = lv.getFirstVisiblePosition();

			// A position is stored only when the list has scrolled and none is stored yet, so an
			// earlier saved position wins. A first visible 12 with nothing stored saves 12.
			if(visibleTopPosition > 0 && preferences.getIntValue("KY_KEY_SCROLL_STATE_TRAVEL") <= 0) {
				preferences.putInt("KY_KEY_SCROLL_STATE_TRAVEL", visibleTopPosition);
			}
		}

		stopLoading();
		reload(5);
	}

	// forwards the download result to the visible rows
	private void updateVisibleRows(Intent intent) {
		// Rows are left alone while finishing, while a dialog or loading flag is set, and after
		// onDestroy.
		if(isFinishing() || dialogShown || recyclerView == null) {
			return;
		}

		// These are adapter positions, and the loop turns each one into a child index relative to
		// the first visible row.
		int viewPosStart = recyclerView.getFirstVisiblePosition();
		int viewPortStart = recyclerView.getLastVisiblePosition();

		// take care of last item potentially still visible.
		if(viewPortStart + 1 < recyclerView.getChildCount()) {
			viewPortStart++;
		}

		for(int position = viewPosStart; !isFinishing() && position <= viewPortStart; position++) {
			int actualPosition = position - viewPosStart;
			// The loop stops at the last child, or as soon as a reload starts or a dialog opens
			// partway through.
			if(actualPosition >= recyclerView.getChildCount() || reloadNeeded || dialogShown) {
				break;
			}

			View rowContainer = recyclerView.getChildAt(actualPosition);
			if(rowContainer != null) {
				Object item = rowContainer.getTag();
				// Only rows tagged with a DownloadItemViewHolder receive the result.
				if(item instanceof DownloadItemViewHolder) {
					((DownloadItemViewHolder) item).handleResult(intent);
				}
			}
		}

		// Code 122 also forces the whole list to redraw.
		if(intent.getIntExtra("fbMode", -1) == 122) {
			recyclerView.postInvalidate();
		}
	}

	final void openSettings() {
		MoreDialogFragment.showMoreDialog(getSupportFragmentManager());
	}

	final void onSwipeRefresh() {
		// A running download blocks a manual sync, and the spinner is stopped instead.
		if(!DownloadManadgerCTIntentService.isDownloading(getApplicationContext())) {
			startSync();
			return;
		}

		setRefreshing(false);
	}

	final void openMyTrips() {
		// Closes any voyage menu dialog that is open before the download check.
		BaseDialogFragment.removeExistingDialog(getSupportFragmentManager(), VoyageMenuDialog.class.toString());
		TravelNavigator.checkInternetAndDownload(this);
	}

	final void showShipLocation() {
		// Does nothing unless the switch is on. A stored map coordinate opens the map with its
		// saved time, otherwise the device is located.
		if(rememberShipSwitch.isChecked()) {
			VoyageInfo voyage = getVoyage();
			if(voyage != null && voyage.isMapAvailable()) {
				org.mapsforge.geo.GeoCoordinate location = voyage.mapFile;
				CruiseRouteMapDialog.showRouteMap(getSupportFragmentManager(), location.getLatitude(),
						location.getLongitude(), preferences.getLongPref("key.SAVE_TIME"));
			}
			else {
				locateShip();
			}
		}
	}

	final void toggleShipLocation() {
		VoyageInfo voyage = getVoyage();
		// With a stored stop, it clears the stop, cancels the cruise receiver, and restarts loader
		// 5, which then unchecks the switch. Otherwise it starts locating the ship.
		if(voyage != null && voyage.isMapAvailable()) {
			VoyageQueries.clearShipStop(TripDao.getInstance(getApplicationContext()));
			CruiseReceiver.cancelCruise(getApplicationContext());
			reload(5);
			return;
		}

		locateShip();
	}

	final void showDirectionsToShip() {
		VoyageInfo voyage = getVoyage();
		if(voyage != null) {
			MapActions.fetchLastLocation(this, voyage.mapFile);
		}
	}

	final void scrollToPosition(int position) {
		// Exceptions from setSelection are reported, not thrown.
		try {
			if(!isFinishing() && recyclerView != null) {
				recyclerView.setSelection(position);
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	final void onLastLocation(Location location) {
		// Turns off tracking flag 95, which locateShip set. An invalid location shows an error
		// instead of the map.
		setLocationTracking(95, false);

		if(MapUtils.isValidLocation(location)) {
			CruiseRouteMapDialog.showRouteMap(getSupportFragmentManager(), location.getLatitude(),
					location.getLongitude(), preferences.getLongPref("key.SAVE_TIME"));
			return;
		}

		TripUtils.showErrorMessage(this, getString(R.string.We_are_unable_to_find_your_location));
	}

	/**
	 * Cross-fades pages in place rather than sliding them. For example, position 0.25 moves the
	 * page back by a quarter width and sets alpha to 0.75, while positions at or beyond ±1 are
	 * fully transparent.
	 */
	public static final class FadePageTransformer implements ViewPager.PageTransformer {

		@Override
		public final void transformPage(View page, float position) {

			if (position <= -1.0F || position >= 1.0F) {
				page.setTranslationX(page.getWidth() * position);
				page.setAlpha(0.0F);
			}
			else if( position == 0.0F ) {
				page.setTranslationX(page.getWidth() * position);
				page.setAlpha(1.0F);
			}
			else {
				 page.setTranslationX(page.getWidth() * -position);
				 page.setAlpha(1.0F - Math.abs(position));
			}
		}
	}
}
