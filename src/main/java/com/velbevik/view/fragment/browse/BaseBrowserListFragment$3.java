package com.velbevik.view.fragment.browse;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.constants.ActionType;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.SubjectPage;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.session.AppSession;
import com.velbevik.core.AppPaths;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.UiHelper;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.sections.SectionedCursorAdapter;

import java.util.Date;

/**
 * Loads the browse list off the main thread; progress updates carry numbered UI steps (2 to 6)
 * that onProgressUpdate applies on the main thread.
 */
final class BaseBrowserListFragment$3 extends AsyncTask
{
    final BaseBrowserListFragment this$0;
    
    BaseBrowserListFragment$3(final BaseBrowserListFragment this$0) {
        super();
        this.this$0 = this$0;
    }
    
    protected final Object doInBackground(final Object... array) {
        return this.loadData();
    }
    
    protected final void onPostExecute(final Object o) {
        final Boolean result = (Boolean)o;
        // Nothing is applied once the activity is finishing, the task is cancelled, or sortButton
        // has not been set.
        if (!this.this$0.isActivityFinishing() && !this.isCancelled() && this.this$0.sortButton != null) {
            // A FALSE result from loadData closes the screen through the activity's back handling.
            if (!result) {
                ((BaseMtripActivity)this.this$0.getActivity()).handleBackPressed();
                return;
            }
            final BaseBrowserListFragment fragment = this.this$0;
            // Distance sort is selected only when sortField equals "distance", ignoring case.
            fragment.selectDistanceSort("distance".equalsIgnoreCase(fragment.sortField));
        }
    }
    
    // Loads the list data and publishes each UI step as a progress update whose first element is the step code.
    private Boolean loadData() {
        if (!this.this$0.isActivityFinishing() && !this.isCancelled()) {
            this.getClass().getName();
            new Diagnostics();
            try {
                this.this$0.loadMunicipality();
                // A null municipality ends the load as a failure, which closes the screen.
                if (this.this$0.municipality == null) {
                    return Boolean.FALSE;
                }
                // With no positive subjectId, the municipality must be available.
                if (this.this$0.subjectId <= 0 && !this.this$0.municipality.isAvailable()) {
                    return Boolean.FALSE;
                }
                // Step 2 sets up the adapter and buttons before the sort header and cursor steps
                // run.
                this.publishProgress(new Object[] { 2 });
                final TripDao dao = this.this$0.getDao();
                final Trip trip = Trip.loadMainTrip(dao);
                this.this$0.tripName = trip.name;
                this.this$0.tripCity = trip.city;
                this.this$0.tripId = trip.dbId;
                this.this$0.sortField = UiHelper.resolveDateFormat(this.this$0.subjectId, this.this$0.municipality.hasDates(), trip, this.this$0.getDefaultSort(), dao);
                // The bounding box is created only when none is stored yet.
                if (BoundingBox.loadSelectedArea(dao) == null) {
                    BoundingBox.loadSelected(dao);
                }
                // Checked between steps so a closed screen gets no further updates.
                if (this.this$0.isActivityFinishing() || this.isCancelled()) {
                    return Boolean.FALSE;
                }
                // The step 3 layout depends on the sort: [3, label, ascending] normally, and [3,
                // label, start, end, ascending] for date sorts. onProgressUpdate tests sortField
                // again to read the matching indices, so both tests must stay the same.
                if (!"trip_dates".equalsIgnoreCase(this.this$0.sortField) && !"ac_date".equalsIgnoreCase(this.this$0.sortField)) {
                    this.publishProgress(new Object[] { 3, dao.getSortLabel(this.this$0.sortField), this.this$0.sortAscending });
                }
                else {
                    // -1 is returned when no date has been saved.
                    final long start = this.this$0.preferences.getLong(this.this$0.getStartDateKey(), -1L);
                    final long end = this.this$0.preferences.getLong(this.this$0.getEndDateKey(), -1L);
                    if (this.this$0.municipality != null) {
                        this.this$0.municipality.hasDates();
                    }
                    final Date[] dates = TripUtils.getDateRange(start, end, trip);
                    this.publishProgress(new Object[] { 3, dao.getSortLabel(this.this$0.sortField), dates[0], dates[1], this.this$0.sortAscending });
                }
                if (this.this$0.isActivityFinishing() || this.isCancelled()) {
                    return Boolean.FALSE;
                }
                final boolean loaded = this.this$0.loadCursor(dao);
                // The whole array [6, showFilter, headerTitle, loaded] is passed to updateToolbar.
                this.publishProgress(new Object[] { 6, this.this$0.municipality != null && this.this$0.municipality.showFilter, this.this$0.getHeaderTitle(), loaded });
                if (this.this$0.isActivityFinishing() || this.isCancelled()) {
                    return Boolean.FALSE;
                }
                // The tour banner and overview are published only for the GUIDE action, and never
                // from the pass tour activity.
                if (!(this.this$0.getActivity() instanceof GuideBrowserListPassTourActivity) && AppSession.getInstance().currentAction == ActionType.GUIDE) {
                    final boolean offline = this.this$0 instanceof OfflineBrowserListFragment;
                    // The offline fragment sends a null banner, which makes step 5 hide the tour
                    // container.
                    this.publishProgress(new Object[] { 5, offline ? null : GuideSubject.getTourBanner(dao, this.this$0.subjectId) });
                    if (this.this$0.isActivityFinishing() || this.isCancelled()) {
                        return Boolean.FALSE;
                    }
                    this.publishProgress(new Object[] { 4, !offline && this.this$0.municipality.hasOverview });
                }
            }
            catch (final Exception e) {
                AndroidUtils.reportException(e, false);
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    
    protected final void onPreExecute() {
        this.this$0.initCategory();
        this.this$0.initViews();
    }
    
    protected final void onProgressUpdate(final Object... array) {
        // Updates with no step code, or a null step code, are ignored.
        if (!this.this$0.isActivityFinishing() && !this.isCancelled() && array != null && array.length > 0 && array[0] != null) {
            final int step;
            try {
                // The step is parsed from toString(), so an Integer or a numeric string both work.
                // Anything else is logged and dropped.
                step = Integer.valueOf(array[0].toString());
                this.getClass().getName();
                new Diagnostics((byte)0);
            }
            catch (final Exception e) {
                AndroidUtils.reportException(e, false);
                return;
            }
            switch (step) {
                case 2: {
                    try {
                        BaseBrowserListFragment.access$5800(this.this$0);
                        // The favourites setup runs only for subjectId 900001 under the
                        // FAVORITE_LIST action.
                        if (this.this$0.subjectId == 900001 && AppSession.getInstance().currentAction == ActionType.FAVORITE_LIST) {
                            this.this$0.clearTripState();
                            final View loadFavoriteButton = this.this$0.getView().findViewById(R.id.loadFavoriteBtn);
                            loadFavoriteButton.setOnClickListener(this.this$0);
                            // Visibility 8 is View.GONE, 0 is View.VISIBLE and 4 is
                            // View.INVISIBLE.
                            loadFavoriteButton.setVisibility(8);
                            this.this$0.getView().findViewById(R.id.backBtn).setVisibility(0);
                            if (this.this$0.displayButtonLayout != null) {
                                this.this$0.displayButtonLayout.setVisibility(4);
                            }
                        }
                        // The back button is hidden for both add-to-trip actions. Otherwise it is
                        // shown only for the offline fragment or the GUIDE action.
                        if (AppSession.getInstance().currentAction != ActionType.ADD_TO_MY_TRIP
                                && AppSession.getInstance().currentAction != ActionType.ADD_TO_MY_TRIP_FROM_FAVORITE) {
                            if (this.this$0 instanceof OfflineBrowserListFragment || AppSession.getInstance().currentAction == ActionType.GUIDE) {
                                this.this$0.getView().findViewById(R.id.backBtn).setVisibility(0);
                            }
                        }
                        else {
                            this.this$0.getView().findViewById(R.id.backBtn).setVisibility(8);
                        }
                        final SectionedCursorAdapter adapter = this.this$0.adapter;
                        // The footer is never enabled for subjectId 900001.
                        adapter.setFooterEnabled(this.this$0.subjectId != 900001 && this.this$0.shouldShowFilter());
                        this.this$0.recyclerView.setAdapter(this.this$0.adapter);
                        if (this.this$0.municipality != null && this.this$0.municipality.hasDates()) {
                            this.this$0.iconSubjectView.setText("'");
                            this.this$0.sortTextView.setText(R.string.Dates);
                        }
                        this.this$0.onTripToggle(this.this$0.addPoiButton);
                        this.this$0.showMapButton(this.this$0.mapButton);
                    }
                    catch (final Exception e) {
                        AndroidUtils.reportException(e, false);
                    }
                    return;
                }
                case 3: {
                    try {
                        final String label = array[1] != null ? array[1].toString() : "";
                        if (!"trip_dates".equalsIgnoreCase(this.this$0.sortField) && !"ac_date".equalsIgnoreCase(this.this$0.sortField)) {
                            this.this$0.updateSortHeader(this.this$0.sortField, null, null, label, ((Boolean)array[2]).booleanValue());
                            return;
                        }
                        this.this$0.updateSortHeader(this.this$0.sortField, (Date)array[2], (Date)array[3], label, ((Boolean)array[4]).booleanValue());
                    }
                    catch (final Exception e) {
                        AndroidUtils.reportException(e, false);
                    }
                    return;
                }
                case 4: {
                    try {
                        // The flag is reset first so that every early return leaves it false.
                        this.this$0.showTourOverview = false;
                        try {
                            if (this.this$0.overViewSubjectLayout == null) {
                                return;
                            }
                            final Object visible = array[1];
                            if (visible instanceof Boolean && (Boolean)visible) {
                                this.this$0.showTourOverview = true;
                                this.this$0.overViewSubjectLayout.setVisibility(0);
                                this.this$0.overViewSubjectLayout.setOnClickListener(new OverviewClickListener(this));
                                return;
                            }
                            this.this$0.overViewSubjectLayout.setVisibility(8);
                            return;
                        }
                        catch (final Exception e) {
                            // A failure while showing the overview leaves the layout hidden.
                            this.this$0.overViewSubjectLayout.setVisibility(8);
                            return;
                        }
                    }
                    catch (final Exception e) {
                        AndroidUtils.reportException(e, false);
                    }
                    return;
                }
                case 5: {
                    try {
                        // The flag is reset first, so a null container or a missing banner leaves
                        // it false.
                        this.this$0.showTourContainer = false;
                        if (this.this$0.tourContainerView == null) {
                            return;
                        }
                        // [0] whether to show the banner, [1] photo url, [2] image parameter for the loader
                        final Object[] banner = (Object[])array[1];
                        if (banner != null && banner[0] instanceof Boolean && (Boolean)banner[0]) {
                            this.this$0.showTourContainer = true;
                            final ImageView photoView = (ImageView)this.this$0.tourContainerView.findViewById(R.id.photoIV);
                            photoView.setVisibility(8);
                            if (banner[1] != null) {
                                final String photoUrl = banner[1].toString();
                                if (!AppUtils.isBlank(photoUrl)) {
                                    photoView.setVisibility(0);
                                    // banner[2] must parse as an int. If it does not, the
                                    // exception path hides the whole container.
                                    ImageLoader.load(photoView, photoUrl, Integer.valueOf(banner[2].toString()).intValue());
                                }
                            }
                            this.this$0.tourContainerView.setVisibility(0);
                            this.this$0.tourContainerView.setOnClickListener(new TourContainerClickListener(this));
                            return;
                        }
                        this.this$0.tourContainerView.setVisibility(8);
                        return;
                    }
                    catch (final Exception e) {
                        // A failure hides the container, and only a failure while hiding it is
                        // logged.
                        try {
                            this.this$0.tourContainerView.setVisibility(8);
                        }
                        catch (final Exception e2) {
                            AndroidUtils.reportException(e2, false);
                        }
                    }
                    return;
                }
                case 6: {
                    try {
                        this.this$0.updateToolbar(array);
                    }
                    catch (final Exception e) {
                        AndroidUtils.reportException(e, false);
                    }
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }
    
    /**
     * Opens the subject page content in a web view, with its base path set to the storage root
     * plus "/files".
     */
    static void access$4900(final BaseBrowserListFragment$3 task) {
        Navigator.showWebContentDialog(task.this$0.getActivity(), SubjectPage.getContent(task.this$0.getDao(), task.this$0.subjectId), "",
                "file://" + AppPaths.getInstance(task.this$0.getActivity().getApplicationContext()).getDataDir() + "/files", -16777216);
    }
    
    static void access$5000(final BaseBrowserListFragment$3 task) {
        Navigator.openPassTourList(task.this$0.subjectId, task.this$0.getActivity());
    }
}
