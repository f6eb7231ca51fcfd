/*
 * Shows a sectioned, sortable list of guide entries for one municipality through cursor loader 0,
 * and stores its sort, date range, city, scroll position and selection under per-subclass keys
 * through helper. onActivityCreated starts a background task that wires up the list and adapter,
 * reads the municipality id and its filter config, and resolves the sort option. Two progress
 * steps then restore saved state and call applyFilter. applyFilter, applySelection(String, ...),
 * refresh and onCitySelected update fields and restart loader 0, whose query reads those fields.
 * onLoadFinished swaps the cursor in and scrolls. Subclasses supply the adapter, the query builder
 * and the reaction to a selection.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.constants.ActionType;
import com.velbevik.core.CursorQuery;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.ArticleInfo;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.sections.SectionedCursorAdapter;
import com.velbevik.view.fragment.BaseLocationFragment;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.browse.tag.BrowseListFragment;
import com.velbevik.view.fragment.browse.tag.BrowseListFragment2;
import com.velbevik.view.fragment.browse.tag.CityFilterDialogFragment;
import com.velbevik.view.loader.AsyncCursorLoader;

import java.util.Date;

/**
 * Fields set here feed the loader query in onCreateLoader, so a field must be updated before
 * reloadData runs for the change to show.
 */
public abstract class BaseBrowserListFragment2 extends BaseLocationFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, BrowseListFragment.ListCallback, CityFilterDialogFragment.CityFilterListener, BrowseListFragment2.SelectionHost, BaseMtripFragment.Callback2, ArticleInfo {

    protected int scrollState;
    public SectionedCursorAdapter adapter;
    protected StickyListHeadersRecyclerGridView listView;
    protected Location location;
    protected String sortOption;
    protected View topBanner;
    protected LayoutInflater inflater;
    protected int municipalityId;
    /**
     * When true, onPause does not save the first visible position.
     */
    protected boolean keepSelection = false;
    /**
     * Starts true; onLoadFinished clears it on the first non-null cursor so the banner is revealed
     * once.
     */
    protected boolean showBanner = true;
    protected FilterCriteria filter;
    protected String municipalityName;
    protected boolean sortAscending;
    private Date startDate;
    private Date endDate;
    private SparseBooleanArray checkedItems = new SparseBooleanArray();
    /**
     * Guards the progress step 2 restore so saved state is read at most once for this instance.
     */
    private boolean restored = false;
    /**
     * Row to scroll to after the next load finishes; -1 means none, in which case the list goes to
     * the top.
     */
    private int pendingScrollPosition = -1;
    private TextView municipalityLabel;
    protected int firstVisibleItem;
    protected int visibleItemCount;
    private boolean scrolling = true;
    /**
     * Main trip loaded in the background task; used to resolve the sort option and to fill in
     * missing dates.
     */
    private Trip dateRange;

    /**
     * Takes the new cursor unless the activity is finishing, then scrolls to the pending row or to
     * row 0 and resets the pending row to -1, so a later reload goes to the top unless something
     * sets it again.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        boolean finishing = isActivityFinishing();
        if (!finishing) {
            adapter.swapCursor(cursor);
            if (cursor != null && !isActivityFinishing() && listView != null) {
                if (pendingScrollPosition < 0) {
                    listView.setSelection(0);
                } else {
                    listView.setSelection(pendingScrollPosition);
                }
                pendingScrollPosition = -1;
                // Runs once: reveals the top banner and clears the stored search-open flag.
                if (showBanner) {
                    showBanner = false;
                    topBanner.setVisibility(View.VISIBLE);
                    helper.removeKey(searchOpenKey());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_browser_coupon_list_activity_new, container, false);
    }

    /**
     * The task's onPreExecute runs on the UI thread before doInBackground, so listView, adapter,
     * topBanner and municipalityLabel exist before any progress step touches them.
     */
    @Override
    public void onActivityCreated(Bundle addInfo) {
        super.onActivityCreated(addInfo);
        new AsyncTask<Void, Object, Boolean>() {
            @Override
            protected final Boolean doInBackground(Void... params) {
                // A finishing activity yields false; onPostExecute checks again before acting.
                if (BaseBrowserListFragment2.this.isActivityFinishing()) {
                    return false;
                }
                // Must come first: it sets municipalityId, which optionsKey, startDateKey,
                // endDateKey and getCaption embed.
                BaseBrowserListFragment2.this.refreshPreferences();
                // The list opens only with a filter config and either a positive municipality id
                // or an active filter; otherwise the task returns false and onPostExecute goes
                // back.
                if (BaseBrowserListFragment2.this.filter != null && (BaseBrowserListFragment2.this.municipalityId > 0 || BaseBrowserListFragment2.this.filter.isActive())) {
                    // Step 2 runs on the UI thread, restoring state and attaching the adapter
                    // while the trip and sort option are still being loaded here.
                    publishProgress(2);
                    BaseBrowserListFragment2.this.dateRange = Trip.loadMainTrip(BaseBrowserListFragment2.this.getDatabase());
                    BaseBrowserListFragment2 baseBrowserListFragment = BaseBrowserListFragment2.this;
                    // Chooses the sort option from the municipality id, the filter's default sort,
                    // the main trip and the value stored under optionsKey.
                    baseBrowserListFragment.sortOption = UiHelper.resolveDateFormat(baseBrowserListFragment.municipalityId, BaseBrowserListFragment2.this.filter.getDefaultSort(), BaseBrowserListFragment2.this.dateRange, BaseBrowserListFragment2.this.optionsKey(), BaseBrowserListFragment2.this.getDatabase());
                    BoundingBox.loadSelected(BaseBrowserListFragment2.this.getDatabase());
                    // Step 3 applies the sort option resolved above, which also starts the first
                    // load.
                    publishProgress(3);
                    return true;
                }
                return false;
            }

            @Override
            protected final void onPreExecute() {
                BaseBrowserListFragment2.this.showPage(95);
                BaseBrowserListFragment2.this.listView = (StickyListHeadersRecyclerGridView) getView().findViewById(R.id.recyclerViewList);
                UtilsRecyclerView.setupSpeedyList(BaseBrowserListFragment2.this.listView, getActivity().getApplicationContext(), false, 1);
                // Keeps an existing adapter so its contents survive a repeated onActivityCreated.
                if (BaseBrowserListFragment2.this.adapter == null) {
                    BaseBrowserListFragment2.this.adapter = createAdapter();
                }
                topBanner = getView().findViewById(R.id.TopBanner);
                municipalityLabel = (TextView) getView().findViewById(R.id.textDisplayMuniBtnTV);
            }

            // True shows the page dialog with id 95, the same id onPreExecute passed to showPage;
            // false asks the activity to handle a back press, leaving the screen.
            @Override
            protected final void onPostExecute(Boolean doRPoi) {
                if (!BaseBrowserListFragment2.this.isActivityFinishing()) {
                    if (doRPoi) {
                        showDialog(95);
                    } else {
                        ((BaseMtripActivity) getActivity()).handleBackPressed();
                    }
                }
            }

            // 2: restore saved state and attach the adapter, 3: apply the resolved sort option
            @Override
            protected final void onProgressUpdate(Object... indexIgnore) {
                boolean finishing = BaseBrowserListFragment2.this.isActivityFinishing();
                // Ignores updates when the activity is finishing or when the first argument is
                // missing.
                if (finishing || indexIgnore == null || indexIgnore.length <= 0 || indexIgnore[0] == null) {
                    return;
                }
                try {
                    // The step number arrives as an Object and is parsed from its string form; a
                    // parse failure lands in the catch below.
                    int m = Integer.valueOf(indexIgnore[0].toString());
                    if (m == 2) {
                        // pendingScrollPosition takes the row saved in onPause, municipalityName
                        // takes the stored city or "", and the message key is blanked.
                        if (!restored) {
                            restored = true;
                            pendingScrollPosition = helper.getIntValue(selectionKey());
                            municipalityName = helper.getStringOr(getCaption(), "");
                            helper.putString(messageKey(), "");
                        }
                        // The footer is off for municipality id 900001 and otherwise follows
                        // isFooterShown.
                        adapter.setFooterEnabled(BaseBrowserListFragment2.this.municipalityId != 900001 && isFooterShown());
                        listView.setAdapter(adapter);
                    } else if (m == 3) {
                        // Only the "trip_dates" and "ac_date" sorts need dates; any other sort is
                        // applied with null dates.
                        if (!"trip_dates".equalsIgnoreCase(BaseBrowserListFragment2.this.sortOption) && !"ac_date".equalsIgnoreCase(BaseBrowserListFragment2.this.sortOption)) {
                            applyFilter(BaseBrowserListFragment2.this.sortOption, null, null, BaseBrowserListFragment2.this.sortAscending);
                            return;
                        }
                        // Both times default to -1 when nothing is stored; TripUtils.getDateRange
                        // receives them together with the main trip and returns the start and end
                        // as a two-element array.
                        long startTime = helper.getLong(startDateKey(), -1L);
                        long endTime = helper.getLong(endDateKey(), -1L);
                        Trip tDateRange = BaseBrowserListFragment2.this.dateRange;
                        if (BaseBrowserListFragment2.this.filter != null) {
                            BaseBrowserListFragment2.this.filter.getDefaultSort();
                        }
                        Date[] dateRange = TripUtils.getDateRange(startTime, endTime, tDateRange);
                        applyFilter(BaseBrowserListFragment2.this.sortOption, dateRange[0], dateRange[1], BaseBrowserListFragment2.this.sortAscending);
                    }
                } catch (Exception e) {
                    AndroidUtils.reportException(e, finishing);
                }
            }
        }.execute();
    }

    /**
     * Called from the background task; reads the last known location, the municipality id stored
     * under getAddress, and that municipality's filter config.
     */
    public final void refreshPreferences() {
        this.location = LocationProvider.getInstance().getLastLocation();
        getClass().getName();
        new Diagnostics();
        // getAddress has no municipality id in it because it is the key the id is read from.
        this.municipalityId = helper.getIntValue(getAddress());
        this.filter = GuideSubject.loadSubjectConfig(getDatabase(), this.municipalityId);
    }

    /**
     * Sets the sort and dates, restarts the loader, then stores the sort option and direction; the
     * dates are stored only when both are non-null, so a call with null dates leaves earlier
     * stored dates in place.
     */
    public final void applyFilter(String format, Date fromDate, Date toDate, boolean sortAscending) {
        this.sortOption = format;
        this.sortAscending = sortAscending;
        this.startDate = fromDate;
        this.endDate = toDate;
        reloadData();
        helper.putString(optionsKey(), this.sortOption);
        helper.putBoolean(secondaryOptionsKey(), sortAscending);
        if (fromDate != null && toDate != null) {
            helper.putLong(startDateKey(), fromDate.getTime());
            helper.putLong(endDateKey(), toDate.getTime());
        }
    }

    /**
     * Keys combine a prefix, the runtime class name and the lower-case app name, so each subclass
     * keeps its own values.
     */
    @Override
    public String getAddress() {
        String className = getClassName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + className + "_" + AppSettings.getAppNameLower();
    }

    public String searchOpenKey() {
        String className = getClassName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "is_search_open_" + className + "_" + AppSettings.getAppNameLower();
    }

    public String messageKey() {
        String className = getClassName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "mess_" + className + "_" + AppSettings.getAppNameLower();
    }

    /**
     * Keys that also embed municipalityId, such as this one, keep a separate value per
     * municipality; for class C, id 12 and app name n the start-date key is
     * "optComp_new_startdate_C_12_n".
     */
    public String startDateKey() {
        String className = getClassName();
        int id = this.municipalityId;
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "optComp_new_startdate_" + className + "_" + id + "_" + AppSettings.getAppNameLower();
    }

    public String endDateKey() {
        String className = getClassName();
        int id = this.municipalityId;
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "optComp_new_enddate_" + className + "_" + id + "_" + AppSettings.getAppNameLower();
    }

    public String optionsKey() {
        String className = getClassName();
        int id = this.municipalityId;
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "optComp_new_" + className + "_" + id + "_" + AppSettings.getAppNameLower();
    }

    public String selectionKey() {
        String className = getClassName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "current_selection_" + className + "_" + AppSettings.getAppNameLower();
    }

    public String poiIdKey() {
        String className = getClassName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "id_poi_key_of_br_" + className + "_" + AppSettings.getAppNameLower();
    }

    @Override
    public String getLocation() {
        String className = getClassName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "CURRENT_POSITION_POI_" + className + "_" + AppSettings.getAppNameLower();
    }

    @Override
    public String getCaption() {
        String className = getClassName();
        int id = this.municipalityId;
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "current_municipality_key_" + className + "_" + id + "_" + AppSettings.getAppNameLower();
    }

    /**
     * The runtime class name, so a subclass gets its own name here rather than this base class's.
     */
    public String getClassName() {
        return getClass().getName();
    }

    /**
     * restartLoader drops the current load and queries again with the current field values.
     */
    private void reloadData() {
        getLoaderManager().restartLoader(0, null, this);
    }

    private String secondaryOptionsKey() {
        String className = getClassName();
        int id = this.municipalityId;
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "optComp_new2_" + className + "_" + id + "_" + AppSettings.getAppNameLower();
    }

    /**
     * Stores the municipality id, then, unless the current action is ACCOMODATION_GENIUS, stores
     * selectionMode under poiIdKey and position under getLocation before the subclass reacts.
     */
    protected final void applySelection(int selectionMode, int position) {
        updatePersistence(true);
        if (AppSession.getInstance().currentAction != ActionType.ACCOMODATION_GENIUS) {
            helper.putInt(poiIdKey(), selectionMode);
            helper.putInt(getLocation(), position);
        }
        onSelectionChanged(selectionMode, position);
    }

    /**
     * true stores the current municipality id; false removes the search-open, message,
     * municipality-id and city keys, the city key being the one for the current id.
     */
    protected final void updatePersistence(boolean visibility) {
        if (visibility) {
            this.helper.putInt(getAddress(), this.municipalityId);
            return;
        }
        this.helper.removeKeys(new String[] { searchOpenKey(), messageKey(), getAddress(), getCaption() });
    }

    /**
     * Built on first use from the activity's layout inflater service and reused after that.
     */
    public final LayoutInflater getInflater() {
        if (this.inflater == null) {
            this.inflater = (LayoutInflater) getActivity().getSystemService("layout_inflater");
        }
        return this.inflater;
    }

    /**
     * Called from onPreExecute only when no adapter exists yet.
     */
    abstract SectionedCursorAdapter createAdapter();

    /** The last row is the upgrade banner, as in the check-in list. */
    protected boolean isFooterShown() {
        return isInForeground();
    }

    /**
     * Used by the loader on a background thread to run the list query.
     */
    public abstract CursorQuery getQueryBuilder();

    /**
     * Receives the two values applySelection(int, int) was given, after they have been stored.
     */
    abstract void onSelectionChanged(int i, int i2);

    /**
     * A blank value does nothing; otherwise the dates are set and the list reloads. The sort
     * option is not changed here: the current one is stored again, and selectMode goes under the
     * direction key.
     */
    @Override
    public final void applySelection(String optionChips, Date startDate, Date endDate, boolean selectMode) {
        if (AppUtils.isBlank(optionChips)) {
            return;
        }
        this.startDate = startDate;
        this.endDate = endDate;
        reloadData();
        helper.putString(optionsKey(), this.sortOption);
        helper.putBoolean(secondaryOptionsKey(), selectMode);
        if (startDate != null && endDate != null) {
            helper.putLong(startDateKey(), startDate.getTime());
            helper.putLong(endDateKey(), endDate.getTime());
        }
    }

    @Override
    public final Date getStartDate() {
        return this.startDate;
    }

    @Override
    public final Date getEndDate() {
        return this.endDate;
    }

    @Override
    public final String getSubjectKey() {
        return this.sortOption;
    }

    /**
     * Ignores updates while finishing or when the new location matches the held one. The first
     * location for a "distance" sort triggers a new query; any other change only rebinds the rows.
     * The first visible row is kept as the pending scroll target either way.
     */
    @Override
    public final void onLocationReceived(int i, int i2, Location loc) {
        boolean firstLocation = isActivityFinishing();
        if (firstLocation) {
            return;
        }
        // After the finishing check the flag is reused to mean that no location was held before
        // this update.
        if (this.location == null) {
            firstLocation = true;
        }
        if (MapUtils.isSameLocation(this.location, loc)) {
            return;
        }
        this.location = loc;
        if (listView != null) {
            pendingScrollPosition = listView.getFirstVisiblePosition();
        }
        if (firstLocation && "distance".equalsIgnoreCase(this.sortOption)) {
            reloadData();
            return;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves the first visible row for the next restore unless keepSelection is set; a position of
     * 0 is not written, leaving whatever value the key already holds.
     */
    @Override
    public void onPause() {
        int firstVisiblePosition;
        if (!(keepSelection || listView == null)) {
            firstVisiblePosition = listView.getFirstVisiblePosition();
            if (firstVisiblePosition > 0) {
                helper.putInt(selectionKey(), listView.getFirstVisiblePosition());
            }
        }
        super.onPause();
    }

    /**
     * Destroys loader 0 and drops references to the views, adapter, data and selection state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(0);
        this.adapter = null;
        this.listView = null;
        this.location = null;
        this.sortOption = null;
        this.dateRange = null;
        this.startDate = null;
        this.endDate = null;
        this.inflater = null;
        this.topBanner = null;
        if (this.checkedItems != null) {
            this.checkedItems.clear();
            this.checkedItems = null;
        }
        this.filter = null;
        this.municipalityName = null;
        this.municipalityLabel = null;
    }

    /**
     * Records the scroll state. In the idle state 0 the list is invalidated; while scrolling only
     * when firstVisibleItem + visibleItemCount exceeds the child count, e.g. 10 + 5 = 15 > 12
     * children invalidates.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        boolean scrollable = true;
        this.scrolling = scrollState != 0;
        this.scrollState = scrollState;
        if (this.scrollState != 0 && (listView == null || this.firstVisibleItem + this.visibleItemCount <= listView.getChildCount())) {
            scrollable = false;
        }
        if (scrollable && listView != null) {
            listView.invalidate();
        }
    }

    /**
     * Caches the visible range for onScrollStateChanged.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
    }

    /**
     * Builds loader 0; forceLoad runs the query on every start. It reads the current municipality
     * id, sort, dates, city and filter, and the cursor passes through
     * AndroidUtils.resetCursorPosition.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncCursorLoader(getActivity()) {
            @Override
            protected final void onStartLoading() {
                forceLoad();
                super.onStartLoading();
            }

            @Override
            public final Object loadInBackground() {
                return AndroidUtils.resetCursorPosition(getQueryBuilder().query(null, BaseBrowserListFragment2.this.municipalityId, sortOption, startDate, endDate, getDatabase(), 0, "", 1, null, -1, municipalityName, filter, -1, false));
            }
        };
    }

    /**
     * Detaches the old cursor from the adapter unless the activity is finishing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        if (!isActivityFinishing()) {
            this.adapter.swapCursor(null);
        }
    }

    @Override
    public final void refresh() {
        reloadData();
    }

    /**
     * Stores the city under the current municipality's caption key, reloads, and updates the
     * label: blank shows All cities, a match for the none string ignoring case shows Others,
     * anything else shows the city name.
     */
    @Override
    public final void onCitySelected(String cityName) {
        helper.putString(getCaption(), cityName);
        this.municipalityName = cityName;
        reloadData();
        if (municipalityLabel != null) {
            String label;
            if (AppUtils.isBlank(cityName)) {
                label = getString(R.string.All_cities);
            } else if (cityName.equalsIgnoreCase(getString(R.string._none_))) {
                label = getString(R.string.Others);
            } else {
                label = cityName;
            }
            municipalityLabel.setText(label);
        }
    }

    @Override
    public final String getSelectedCity() {
        return municipalityName;
    }
}
