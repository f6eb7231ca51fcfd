/*
 * Shows the main trip one day per page in a swipeable pager, lets the user switch days, reorder
 * the itinerary and react to visit and period dialogs. The trip is read synchronously once at
 * start-up, then refreshed through background loads whose results replace the shared trip field
 * and update the map icon and date labels. When a swipe settles, the page-change listener writes
 * the chosen day back to storage. Reordering either opens a manual-order dialog or runs a
 * location-based rebuild, showing a progress dialog first and dismissing it when the rebuild ends.
 */
package com.velbevik.view.trip;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.location.LocationProvider;
import com.velbevik.metro.ItineraryBuilder;
import com.velbevik.model.Trip;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.tools.UserSettings;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.fragment.dialog.ConfirmDialogFragment;
import com.velbevik.view.fragment.trip.TripDayFragment;
import com.velbevik.view.trip.switchdialog.SwitchDayDialog;
import com.velbevik.view.trip.switchdialog.SwitchOrderDialog;
import com.velbevik.view.trip.switchdialog.SwitchPoiDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The overridden callbacks below let the dialogs opened from this screen drive page rebuilds and
 * trip reloads.
 */
public class TripActivitySwitchActivity extends BaseLocationActivity implements SwitchPoiDialog.Callback2 {

    /**
     * Filled from the provider's last known location in onReorderClicked and read by the
     * background reorder task; while it is null, no itinerary builder is created.
     */
    public Location currentLocation;

    private ViewPager viewPager;
    private TextView dateView;
    private TextView dayNumberView;
    private Trip trip;
    private View mapIconView;

    /**
     * Posted to the UI thread on every location-update outcome that does not start a reorder.
     */
    private final Runnable refreshRunnable = new HideProgressRunnable(this);
    /**
     * Stays null if creating the formats throws, which makes updateDateLabels return without
     * touching the views.
     */
    private SimpleDateFormat dayNumberFormat = null;
    private SimpleDateFormat dayNameFormat = null;

    @Override
    public final void handleDelayedEvent(int type, String param, Object param2) {
        super.handleDelayedEvent(type, param, param2);
        // Event 1048 carries a page number as text; a blank value becomes -1, which
        // onPeriodSelected clamps: -1 - 1 = -2, min(-2, count) = -2, max(0, -2) = page 0.
        if (type == 1048) {
            onPeriodSelected(AppUtils.isBlank(param) ? -1 : Integer.valueOf(param));
        } else if (type == 1049) {
            reloadPages(false, false);
        }
    }

    @Override
    protected final void initServices(Bundle savedInstanceState) {
        super.initServices(savedInstanceState);
        AnalyticsLogger.logActivityView("Switch itinerary");
        configureToolbar(true, false);
        // Loaded synchronously so the adapter count and currentDay exist before the first page
        // build; the final setCurrentItem reads trip.currentDay, so this must yield a trip.
        trip = Trip.loadMainTrip(TripDao.getInstance(getApplicationContext()));
        setContentView(R.layout.trip_activity_switch_activity);
        org.mapsforge.b.a.a_2.c().a(true);
        mapIconView = findViewById(R.id.mapIcon1);
        mapIconView.setVisibility(trip != null && trip.hasVisitInCd ? View.VISIBLE : View.GONE);
        mapIconView.setOnClickListener(new MapIconClickListener(this));
        try {
            // "dd" gives a two-digit day and "EEE" a short weekday name in the app locale, e.g. a
            // Tuesday the 5th shows "05" and "Tue" in English.
            this.dayNumberFormat = new SimpleDateFormat("dd", AppPreferences.getCurrentLocale(getApplicationContext()));
            this.dayNameFormat = new SimpleDateFormat("EEE", AppPreferences.getCurrentLocale(getApplicationContext()));
        } catch (Exception ignored) {
        }
        this.dateView = (TextView) findViewById(R.id.dateTV);
        this.dayNumberView = (TextView) findViewById(R.id.dayNumberTV);
        this.dateView.setTextColor(AndroidUtils.getColorCompat(getApplicationContext(),R.color.darkGreyColor));
        this.dayNumberView.setTextColor(AndroidUtils.getColorCompat(getApplicationContext(),R.color.mainColor));
        this.viewPager = (ViewPager) findViewById(R.id.viewpager);
        this.viewPager.setPageMargin(10);
        this.viewPager.setPageMarginDrawable(R.drawable.bkg_row_items);
        // skipLoad true builds the pages and fills the labels from the trip just loaded, without a
        // second background load.
        reloadPages(true, true);
        // Removing first keeps the same listener from being registered twice.
        this.viewPager.removeOnPageChangeListener(pageChangeListener);
        this.viewPager.addOnPageChangeListener(this.pageChangeListener);
        findViewById(R.id.orderReorderLL).setOnClickListener(new ReorderClickListener(this));
        findViewById(R.id.switchDayLL).setOnClickListener(new SwitchDayClickListener(this));
        // currentDay is 1-based while pages are 0-based: day 3 opens page 2.
        viewPager.setCurrentItem(trip.currentDay - 1);
    }

    /**
     * Installs a fresh adapter so every day fragment is recreated, restoring the saved index so
     * the user stays on the same day.
     */
    private void reloadPages(boolean skipLoad, boolean updateLabels) {
        int currentPage = viewPager.getCurrentItem();
        viewPager.setAdapter(new TripPagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(currentPage);
        // skipLoad false reloads the trip in the background and updates labels afterwards only if
        // asked; otherwise labels come from the trip already held.
        if (!skipLoad) {
            loadTrip(updateLabels);
        } else if (updateLabels) {
            updateDateLabels();
        }
    }

    /**
     * show reorder progress
     */
    final void showReorderProgress() {
        Navigator.showMessageDialog(getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Please_wait_while_we_re_order_your_trip_itinerary), R.string.Please_wait_while_we_re_order_your_trip_itinerary);
    }

    /**
     * re order itinerary
     */
    final void reorderItinerary() {
        // Builds the itinerary off the UI thread from a freshly loaded trip and the current
        // location, then logs the event and removes the progress dialog only while the activity is
        // still alive.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected final void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (!TripActivitySwitchActivity.this.isFinishing()) {
                    sendAnalyticsEvent("Itinerary", "Order", "", true);
                    ConfirmDialogFragment.removeExistingDialog(getSupportFragmentManager(), ConfirmDialogFragment.class.toString());
                }
            }

            @Override
            protected final Boolean doInBackground(Void... params) {
                // Without a location no builder is created, yet the task still returns true and
                // the dialog is still dismissed.
                if (TripActivitySwitchActivity.this.currentLocation != null) {
                    new ItineraryBuilder(getApplicationContext(), Trip.loadMainTrip(TripDao.getInstance(getApplicationContext())), TripDao.getInstance(getApplicationContext()), new org.mapsforge.geo.GeoCoordinate(TripActivitySwitchActivity.this.currentLocation));
                }
                return true;
            }

        }.execute();
    }

    public final void loadTrip(final boolean updateLabels) {
        new AsyncTask<Void, Void, Trip>() {

            @Override
            protected final Trip doInBackground(Void... params) {
                // A load failure is reported and yields null, which leaves the held trip and views
                // unchanged.
                try {
                    return Trip.getMainTrip(TripDao.getInstance(getApplicationContext()), false);
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
                return null;
            }

            @Override
            protected final void onPostExecute(Trip trip) {
                super.onPostExecute(trip);
                if (trip != null && !isFinishing()) {
                    TripActivitySwitchActivity.this.trip = trip;
                    if (mapIconView != null) {
                        mapIconView.setVisibility(trip.hasVisitInCd ? View.VISIBLE : View.GONE);
                    }
                    if (updateLabels) {
                        updateDateLabels();
                    }
                }
            }
        }.execute();
    }

    private void updateDateLabels() {
        // Skips silently if the formats failed, the views were released in onDestroy or no trip is
        // held.
        if (this.dayNumberFormat == null || this.dayNameFormat == null || this.dateView == null || this.dayNumberView == null || trip == null) {
            return;
        }
        Date currentViewDate = trip.getCurrentDayDate();
        if (currentViewDate == null) {
            return;
        }
        this.dateView.setText(this.dayNameFormat.format(currentViewDate));
        this.dayNumberView.setText(this.dayNumberFormat.format(currentViewDate));
    }

    @Override
    public final void onLocationUpdate(int locationStatus, int actionId, Location newLocation) {
        // Only responses to the request made in onReorderClicked, tagged with the reorder button
        // id, are handled.
        if (R.id.orderReorderLL == actionId) {
            try {
                // An arrival check that passes starts the rebuild; any other outcome, including an
                // exception from the check, posts refreshRunnable instead.
                if (checkArrivedAtDestination(newLocation, TripDao.getInstance(getApplicationContext()), true)) {
                    reorderItinerary();
                } else {
                    if (newLocation == null) {
                        // A null location additionally triggers a session check before the
                        // runnable is posted.
                        isSessionValid();
                        runOnUiThread(refreshRunnable);
                    } else {
                        runOnUiThread(refreshRunnable);
                    }
                }
            } catch (Exception e) {
                runOnUiThread(refreshRunnable);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released so late background results find nothing to update; loadTrip also checks
        // isFinishing and mapIconView for null.
        this.currentLocation = null;
        this.trip = null;
        this.viewPager = null;
        this.dateView = null;
        this.dayNumberView = null;
        this.dayNumberFormat = null;
        this.dayNameFormat = null;
        this.mapIconView = null;
    }

    @Override
    public final void handleBackPressed() {
        // Back always returns to the trip screen through Navigator.
        Navigator.openTrip(this);
    }

    @Override
    public final void onVisitRemoved() {
        // A removed visit changes day contents, so all pages are rebuilt and the trip reloaded.
        reloadPages(false, false);
    }

    @Override
    public final void onCancelled() {
        loadTrip(false);
    }

    @Override
    public final void onVisitUpdated() {
        // Labels are refreshed because the update may change the current day's date.
        loadTrip(true);
        TripUtils.showNoticeResource(TripActivitySwitchActivity.this, R.string.Removed_from_your_itinerary);
    }

    @Override
    public final void onPeriodSelected(int selectedPeriod) {
        viewPager.setAdapter(new TripPagerAdapter(getSupportFragmentManager()));
        if (viewPager.getAdapter() != null) {
            // Period numbers are 1-based: period 3 opens page 2; 0 or -1 opens page 0.
            viewPager.setCurrentItem(Math.max(0, Math.min(selectedPeriod - 1, viewPager.getAdapter().getCount())));
        }
        loadTrip(true);
    }

    public final Trip getTrip() {
        return trip;
    }

    /**
     * dismiss the reorder progress dialog while the screen is still active
     */
    final void hideProgress() {
        if (!isFinishing()) {
            ConfirmDialogFragment.removeExistingDialog(getSupportFragmentManager(), ConfirmDialogFragment.class.toString());
        }
    }

    final void openMap() {
        Navigator.openMap(this);
    }

    /**
     * reorder by the current location, or let the user choose the order
     */
    final void onReorderClicked() {
        // With manual ordering the user picks the order in a dialog; otherwise the order follows
        // the user's location.
        boolean manualOrder = UserSettings.getInstance(getApplicationContext()).manualOrder;
        if (!manualOrder) {
            // A location cached from an earlier click is reused before asking the provider for its
            // last fix.
            if (currentLocation == null) {
                currentLocation = LocationProvider.getInstance().getLastLocation();
            }
            Location location = currentLocation;
            // A known location that passes the arrival check reorders at once; otherwise progress
            // is shown and a fresh location is requested, continuing in onLocationUpdate with this
            // button's id.
            if (location != null && checkArrivedAtDestination(location, TripDao.getInstance(getApplicationContext()), manualOrder)) {
                showReorderProgress();
                reorderItinerary();
                return;
            }
            showReorderProgress();
            LocationService.requestLocationForActivity(this, true, R.id.orderReorderLL);
            return;
        }
        SwitchOrderDialog.show(getSupportFragmentManager());
    }

    final void showSwitchDayDialog() {
        SwitchDayDialog.show(getSupportFragmentManager());
    }

    public final class TripPagerAdapter extends FragmentStatePagerAdapter {
        public TripPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // One page per trip day; with no trip the pager shows no pages.
            return trip != null ? (int) trip.computeDays() : 0;
        }

        @Override
        public final Fragment getItem(int position) {
            TripDayFragment fragment = new TripDayFragment();
            Bundle args = new Bundle();
            // "num" carries the 0-based page index, i.e. the day number minus one.
            args.putInt("num", position);
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public final int getItemPosition(Object object) {
            // Marks every existing fragment as stale, so a data change recreates them instead of
            // reusing old day content.
            return POSITION_NONE;
        }
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        int scrollPosition = -1;
        boolean movingForward;
        int selectedPage = 0;

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (scrollPosition != position && scrollPosition != -1) {
                scrollPosition = position;
            } else {
                scrollPosition = -1;
            }
            if (position > scrollPosition) {
                movingForward = true;
            } else if (position < scrollPosition) {
                movingForward = false;
            }
        }

        @Override
        public final void onPageSelected(int position) {
            // Only recorded here; the day is persisted once scrolling stops.
            selectedPage = position;
        }

        @Override
        public final void onPageScrollStateChanged(int s) {
            // State 0 is the idle state, reached when a swipe has settled; selected page 4 becomes
            // day 5, which is saved with the trip's ids and followed by a reload that refreshes
            // the date labels.
            boolean flag = s != 0;
            if (!flag) {
                trip.currentDay = selectedPage + 1;
                Trip.updateDayNumber(TripDao.getInstance(getApplicationContext()), trip.currentDay, trip.dbId, trip.shareId);
                loadTrip(true);
            }
        }
    };
}
