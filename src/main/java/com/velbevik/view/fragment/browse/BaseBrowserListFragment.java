/*
 * Base of the guide's browse lists: it loads one subject's list of points of interest, shows it in
 * a sectioned recycler list, and reloads it whenever search, sort, city, tag or date choices
 * change. onActivityCreated starts ListLoadTask, which reads stored keys and binds views on the UI
 * thread, then loads the subject config, main trip and sort key in the background and sends
 * numbered steps (2, 3, 6, then 5 and 4 in guide mode) back to the UI thread. Step 6 restarts
 * loader 0, whose query result goes to the adapter. State lives in fields and in the helper
 * key-value store, under keys built by key(). Subclasses supply the data source, adapter, row
 * action and top and bottom buttons.
 */
package com.velbevik.view.fragment.browse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import android.os.AsyncTask;
import com.velbevik.core.AppPaths;
import android.widget.ImageView;
import android.text.Editable;
import android.text.TextWatcher;
import com.velbevik.model.SubjectPage;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.constants.ActionType;
import com.velbevik.constants.DayPart;
import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.TripClauses;
import com.velbevik.model.Currency2;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.OperationHour;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.TagSelector;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;
import com.velbevik.core.CursorQuery;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.TripUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.ArticleInfo;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.SpacingDecoration;
import com.velbevik.view.adapter.decorator.StickyHeaderDecoration;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PriceIconTextView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.sections.SectionedCursorAdapter;
import com.velbevik.view.fragment.BaseLocationFragment;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.browse.holder.BrowseRowBase;
import com.velbevik.view.fragment.browse.holder.HeaderRowHolder;
import com.velbevik.view.fragment.browse.holder.RowDetails;
import com.velbevik.view.fragment.browse.tag.BrowseListFragment;
import com.velbevik.view.fragment.browse.tag.BrowseListFragment2;
import com.velbevik.view.fragment.browse.tag.CityFilterDialogFragment;
import com.velbevik.view.fragment.browse.tag.LoadSaveDialogFragment;
import com.velbevik.view.fragment.browse.tag.TagFilterFragment;
import com.velbevik.view.fragment.dialog.AddDialog;
import com.velbevik.view.fragment.dialog.AddPoiDialog;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.DateSelector;
import com.velbevik.view.fragment.subject.DisplayAllSubjectsDialog;
import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.velbevik.view.fragment.login.LoginSelectionFragment;
import com.velbevik.view.fragment.preview.PreviewFooterFragment;
import com.velbevik.view.loader.AsyncCursorLoader;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class BaseBrowserListFragment extends BaseLocationFragment
        implements LoaderManager.LoaderCallbacks, View.OnClickListener, BrowseListFragment.ListCallback,
        CityFilterDialogFragment.CityFilterListener, BrowseListFragment2.SelectionHost, BrowseRowBase.RowListener,
        BaseMtripFragment.Callback2,
        AddDialog.DialogCallback,
        AddPoiDialog.PoiDialogListener, DateSelector.CurrencySelectionListener, DisplayAllSubjectsDialog.SubjectsChangedListener,
        BaseDialogFragment.LocationListener,
        AlertDialogFragment.AlertDialogListener, LoginSelectionFragment.LoginResultListener, ArticleInfo {

    protected ActionType category;
    /**
     * Subject config loaded once by loadMunicipality; null makes the load task return false, which
     * leaves the screen through handleBackPressed. Its flags decide pictures, ratings, the filter
     * button, the overview and date sorting.
     */
    public FilterCriteria municipality;
    /**
     * Stays -1 until initFromArguments reads it. Keys built with withSubject embed its current
     * value, so those keys must only be used after it is set.
     */
    public int subjectId = -1;
    protected int poiId = -1;
    /**
     * Tag filter passed to the query and to TagFilterFragment; -1 when no tag key is stored.
     */
    protected int poiTagId = -1;
    /**
     * searchText reaches the query only while this is true, so closed-search text never filters
     * the list.
     */
    public boolean isSearchOpen;
    public String searchText = "";
    /**
     * Filled in the background by UiHelper.resolveDateFormat. "trip_dates" and "ac_date" switch
     * the sort header to a date range, and "distance" marks the sort button selected.
     */
    public String sortField;
    public boolean sortAscending = true;
    /**
     * Stays true until the first non-null result is shown. onPause only stores the scroll position
     * after that, so a pause before the first load cannot overwrite the saved position.
     */
    protected boolean restoreSelection = true;
    protected boolean isTourMode;
    protected boolean isTablet;
    protected Location currentLocation;
    /**
     * City filter passed to the query; blank means all cities, which the label shows as the
     * All_cities string.
     */
    protected String municipalityKeyValue = "";
    /**
     * Created in setupList and set to null in onDestroy; onLoadFinished drops results once it is
     * null.
     */
    public SectionedCursorAdapter adapter;
    protected StickyListHeadersRecyclerGridView recyclerView;
    /**
     * tripName, tripCity and tripId are copied from the main trip during the background load.
     */
    String tripName;
    String tripCity;
    /** The preferences the list keeps its session keys in. */
    AppPreferences sessionPrefs;
    int tripId;
    /**
     * The view fields below are bound in initViews and set to null in onDestroy. onPostExecute
     * treats a null sortButton as a sign the views are gone.
     */
    View sortButton;
    View displayButtonLayout;
    View addPoiButton;
    View mapButton;
    View overViewSubjectLayout;
    View tourContainerView;
    TextView iconSubjectView;
    TextView sortTextView;
    /**
     * Set by progress steps 4 and 5, which first reset them to false and set them to true only
     * when the overview or tour banner is actually shown.
     */
    boolean showTourOverview;
    boolean showTourContainer;
    /**
     * Date range used by date sorts. Step 3, applySelection and onDateSelected set it; only
     * applySelection persists it.
     */
    private Date startDate;
    private Date endDate;
    private EditText searchEditText;
    private TextView municipalityLabel;
    private LayoutInflater inflater;
    /**
     * Started in onActivityCreated and cancelled with interruption in onDestroy, so a running load
     * stops posting UI steps.
     */
    private ListLoadTask loadTask;

    /** The list's source: its CursorQuery over the POI database. */
    public abstract CursorQuery getDataSource();

    /**
     * Called once, from setupList, while adapter is null. The adapter is attached to the recycler
     * later, in progress step 2.
     */
    abstract SectionedCursorAdapter createAdapter();

    /** A row was picked: its POI, its position, the list's sort key and the row's ZA_ZIDMTRIP. */
    abstract void showFilterDialog(int poiId, int position, String tag, int section);

    /** The top button (done, confirm): its text, visibility and listener. */
    abstract void bindHeaderView(View header);

    /** The bottom button (the list on the map): its visibility and listener. */
    abstract void bindFooterView(View footer);

    /** Keys of this list's saved state are built from this class name. */
    public String getClassName() {
        // getClass() returns the concrete subclass, so each list type gets its own set of keys.
        return getClass().getName();
    }

    /**
     * Builds prefix, class name, optional subject id and lower-case app name, joined by
     * underscores. For a class com.x.Foo with subjectId 12, key("optComp_new", true) gives
     * "optComp_new_com.x.Foo_12_" followed by the app name. With withSubject false the id part is
     * left out. The getInstance result is discarded; the call runs before the static
     * getAppNameLower is read.
     */
    private String key(final String prefix, final boolean withSubject) {
        AppSettings.getInstance(getActivity().getApplicationContext());
        return prefix + "_" + getClassName() + (withSubject ? "_" + subjectId : "") + "_" + AppSettings.getAppNameLower();
    }

    @Override
    public String getAddress() {
        // Holds the subject id itself, so it cannot depend on subjectId and is shared by every
        // subject of this list type.
        return key("KY_CURRENT_SUBJECT", false);
    }

    /**
     * The search keys are not subject-scoped, so an open search is restored for any subject of the
     * same list type.
     */
    public String getSearchOpenKey() {
        return key("is_search_open", false);
    }

    public String getMessKey() {
        return key("mess", false);
    }

    public String getStartDateKey() {
        // Start and end dates are stored as epoch milliseconds by applySelection and read back
        // with a -1 default in the load task's date-sort path.
        return key("optComp_new_startdate", true);
    }

    public String getEndDateKey() {
        return key("optComp_new_enddate", true);
    }

    public String getOptionsKeyPrefix() {
        // Holds the chosen sort key and is passed to UiHelper.resolveDateFormat when the load task
        // resolves sortField.
        return key("optComp_new", true);
    }

    @Override
    public String getSubtitle() {
        // Holds a list of ints, parsed by AppUtils.parseIntList, that becomes the query's first
        // argument. saveState(false) removes it.
        return key("current_category_key", true);
    }

    public String getSelectionKey() {
        // Stores the first visible position from onPause; onLoadFinishedImpl restores it once.
        return key("current_selection", false);
    }

    public String getPoiIdKey() {
        // Last picked POI id, written by onItemAction and compared by isPoiSelected.
        return key("id_poi_key_of_br", false);
    }

    @Override
    public String getLocation() {
        return key("CURRENT_POSITION_POI", false);
    }

    public String getTagKey() {
        return key("KY_KEY_TAG", false);
    }

    @Override
    public String getCaption() {
        // Subject-scoped city filter written by onCitySelected and read into municipalityKeyValue.
        return key("current_municipality_key", true);
    }

    /**
     * 1 gives a linear list through UtilsRecyclerView; a value above 1 gives a vertical staggered
     * grid with that many columns.
     */
    protected int getSpanCount() {
        return 1;
    }

    /** The guide's own lists show the subject's tours and overview. */
    protected boolean isGuideMode() {
        return true;
    }

    /**
     * Drives the add button's visibility in onTripToggle: shown only for a loaded, active config.
     */
    protected boolean shouldShowAddButton() {
        return municipality != null && municipality.isActive();
    }

    public boolean isFooterEnabled() {
        // Even when a subclass returns true, step 2 keeps the footer off for subject 900001.
        return false;
    }

    /** The extra argument of getDataSource's query. */
    protected Object getExtraParam() {
        return null;
    }

    /** Reads what to list from the keys that Navigator wrote. */
    public void initFromArguments() {
        currentLocation = LocationProvider.getInstance().getLastLocation();
        // subjectId is read first because getCaption, used below, embeds it in its key.
        subjectId = helper.getIntValue(getAddress());
        poiTagId = helper.getInt(getTagKey(), -1);
        municipalityKeyValue = helper.getStringOr(getCaption(), "");
        isSearchOpen = helper.getBoolean(getSearchOpenKey(), false);
        searchText = helper.getStringOr(getMessKey(), "");
    }

    /** true keeps the search for a later return; false drops it with the city and category keys. */
    protected void saveState(final boolean restoreMode) {
        // true writes the search state and subject id. false removes search state, the category
        // list and the city, but leaves the stored subject id.
        if (restoreMode) {
            helper.putBoolean(getSearchOpenKey(), isSearchOpen);
            helper.putString(getMessKey(), searchText);
            helper.putInt(getAddress(), subjectId);
        } else {
            helper.removeKeys(getSearchOpenKey(), getMessKey(), getSubtitle(), getCaption());
        }
    }

    protected void setupBackButton() {
        getView().findViewById(R.id.backBtn).setOnClickListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_browser_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // execute runs onPreExecute on the UI thread right away, so initCategory and initViews
        // finish before any background work starts.
        super.onActivityCreated(savedInstanceState);
        loadTask = new ListLoadTask(this);
        loadTask.execute();
    }

    @Override
    public void onPause() {
        // Skipped while restoreSelection is still true, so a pending restore keeps the stored
        // position.
        if (recyclerView != null && !restoreSelection) {
            helper.putInt(getSelectionKey(), recyclerView.getFirstVisiblePosition());
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the task and destroying loader 0 stops late results; the nulled fields make
        // onPostExecute, onProgressUpdate and onLoadFinished skip UI work.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        getLoaderManager().destroyLoader(0);
        adapter = null;
        recyclerView = null;
        searchEditText = null;
        municipalityLabel = null;
        sortButton = displayButtonLayout = addPoiButton = mapButton = overViewSubjectLayout = tourContainerView = null;
        iconSubjectView = sortTextView = null;
        inflater = null;
    }

    public final LayoutInflater getInflater() {
        // Created lazily from the activity and dropped in onDestroy, so the next use after
        // re-creation gets a fresh inflater.
        if (inflater == null) {
            inflater = LayoutInflater.from(getActivity());
        }
        return inflater;
    }

    public final TripDao getDao() {
        return getDatabase();
    }

    /** The session's action decides what a row does; GUIDE without one. */
    final void initCategory() {
        // Reads the session's current action before the stored keys are loaded.
        category = AppSession.getInstance().currentAction;
        if (category == null) {
            category = ActionType.GUIDE;
        }
        initFromArguments();
    }

    final void initViews() {
        final View view = getView();
        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        sortButton = view.findViewById(R.id.sortBtn);
        displayButtonLayout = view.findViewById(R.id.displayBtnLL);
        iconSubjectView = (TextView) view.findViewById(R.id.iconSubjectTV);
        sortTextView = (TextView) view.findViewById(R.id.sortTV);
        addPoiButton = view.findViewById(R.id.searchAddPoiBtn);
        mapButton = view.findViewById(R.id.mapBtn);
        overViewSubjectLayout = view.findViewById(R.id.overviewSubjectLL);
        tourContainerView = view.findViewById(R.id.tourContainerFL);
        municipalityLabel = (TextView) view.findViewById(R.id.textDisplayMuniBtnTV);
        sortButton.setOnClickListener(this);
        displayButtonLayout.setOnClickListener(this);
        addPoiButton.setOnClickListener(this);
        view.findViewById(R.id.municipalityBtnLL).setOnClickListener(this);
        searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        final View cancelSearchButton = view.findViewById(R.id.cancelSearchBtn);
        // The stored text is restored only when the search was open. It is set before the watcher
        // is added, so the restore neither opens the search nor reloads.
        searchEditText.setText(isSearchOpen ? searchText : "");
        searchEditText.addTextChangedListener(new SearchWatcher(this, cancelSearchButton));
        searchEditText.setOnTouchListener(new BrowseTouchListenerFragment(this));
        view.findViewById(R.id.searchITV).setOnClickListener(new BrowseClickListener(this));
        cancelSearchButton.setOnClickListener(new BrowseSecondClickListener(this));
    }

    /** Step 2 of the load: the adapter, the grid and the top and bottom buttons. */
    final void setupList() {
        // An existing adapter is reused, so a second setupList keeps the same adapter and its
        // cursor.
        if (adapter == null) {
            adapter = createAdapter();
        }
        // More than one span gives a vertical staggered grid; otherwise setupSpeedyList sets up a
        // single-column list.
        if (getSpanCount() > 1) {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(getSpanCount(), StaggeredGridLayoutManager.VERTICAL));
        } else {
            UtilsRecyclerView.setupSpeedyList(recyclerView, getActivity().getApplicationContext(), false, 1);
        }
        // The subclass wires doneBtn here; the back button gets this fragment as click listener.
        bindHeaderView(getView().findViewById(R.id.doneBtn));
        setupBackButton();
    }

    /** The favourites list starts from a clean search. */
    final void clearTripState() {
        // Clears search fields and removes the search, category and city keys, so the next query
        // has no text or city filter.
        isSearchOpen = false;
        searchText = "";
        saveState(false);
    }

    final void loadMunicipality() {
        // Runs on the background thread and loads only while the field is null, so a config
        // already set is kept.
        if (municipality == null) {
            municipality = GuideSubject.loadSubjectConfig(getDao(), subjectId);
        }
    }

    final String getHeaderTitle() {
        // Becomes values[2] of step 6. A null translatedName is not a String there, so
        // updateToolbar hides the add button instead of setting a title.
        return municipality != null ? municipality.translatedName : "";
    }

    /** Runs the list query off the main thread: whether the list has rows. */
    final boolean loadData(final TripDao dao) {
        // Only tells whether the query returns rows. The rows shown come from the loader that step
        // 6 starts. The cursor is closed in finally even if getCount throws.
        final Cursor cursor = queryList(dao);
        try {
            return cursor != null && cursor.getCount() > 0;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    private Cursor queryList(final TripDao dao) {
        // The main trip supplies the current day and its database id. Search text is passed only
        // while the search is open, and the stored category list is parsed from the getSubtitle
        // key.
        final Trip trip = Trip.loadMainTrip(dao);
        return getDataSource().query(AppUtils.parseIntList(helper.getStringOr(getSubtitle(), ""), null), subjectId, sortField,
                startDate, endDate, dao, 0, isSearchOpen ? searchText : "", trip.currentDay, getExtraParam(), poiTagId,
                municipalityKeyValue, municipality, trip.dbId, false);
    }

    /** The row of the saved selection. */
    final boolean isPoiSelected(final int poiId) {
        return helper.getInt(getPoiIdKey(), -1) == poiId;
    }

    final void onTripToggle(final View button) {
        // Shown only when shouldShowAddButton holds; otherwise GONE, so it takes no space.
        button.setVisibility(shouldShowAddButton() ? View.VISIBLE : View.GONE);
    }

    final void showMapButton(final View button) {
        bindFooterView(button);
    }

    final void selectDistanceSort(final boolean distance) {
        // Selected state marks a distance sort.
        sortButton.setSelected(distance);
    }

    /**
     * Sets fields and the label only; nothing is persisted here, unlike applySelection.
     */
    final void updateSortHeader(final String field, final Date start, final Date end, final String label, final boolean ascending) {
        sortField = field;
        startDate = start;
        endDate = end;
        sortAscending = ascending;
        sortTextView.setText(label);
    }

    /** [6, filter shown, title or add button shown, list has rows]: the tool bar, then the rows. */
    final void updateToolbar(final Object[] values) {
        // values[1] true shows the filter button. A String in values[2] sets the title; anything
        // else sets the add button's visibility.
        displayButtonLayout.setVisibility(Boolean.TRUE.equals(values[1]) ? View.VISIBLE : View.GONE);
        if (values[2] instanceof String) {
            ((TextView) getView().findViewById(R.id.titleTV)).setText((String) values[2]);
        } else {
            addPoiButton.setVisibility(Boolean.TRUE.equals(values[2]) ? View.VISIBLE : View.GONE);
        }
        if (municipalityLabel != null) {
            municipalityLabel.setText(AppUtils.isBlank(municipalityKeyValue) ? getString(R.string.All_cities) : municipalityKeyValue);
        }
        // When the row check found rows, the loader is restarted to fetch and show them; otherwise
        // the adapter's cursor is cleared and the list shows nothing.
        if (Boolean.TRUE.equals(values[3])) {
            reloadData();
        } else if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /** The city filter's label: the main colour while the list has rows. */
    final void setDisplayColor(final boolean hasRows) {
        if (municipalityLabel != null) {
            // Dark grey while the list has rows, ultra-light grey when it has none.
            municipalityLabel.setTextColor(AndroidUtils.getColorCompat(getActivity().getApplicationContext(),
                    hasRows ? R.color.TGDarkGreyColor : R.color.ultraLightGreyColor));
        }
    }

    public final void reloadData() {
        // Restarting loader 0 discards any pending result of the old query and runs queryList
        // again with the current fields. Search typing, city, sort, date, POI and dialog callbacks
        // all end here.
        getLoaderManager().restartLoader(0, null, this);
    }

    final void openSearch() {
        // Takes whatever is already typed as the search text, then focuses the box and shows the
        // keyboard. It does not reload by itself.
        isSearchOpen = true;
        searchText = searchEditText.getText().toString();
        searchEditText.requestFocus();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchEditText, 0);
    }

    /** Search closes; reload re-lists everything when the search had text. */
    protected final void closeSearch(final boolean reload) {
        // isSearchOpen is cleared before the box is emptied, so the watcher sees a closed search
        // with empty text and neither reopens the search nor reloads.
        isSearchOpen = false;
        // Read before searchText is cleared. Closing a search over "caf" with reload true reloads
        // the full list; closing one with empty text skips the reload because the list was never
        // filtered.
        final boolean hadText = !AppUtils.isBlank(searchText);
        searchText = "";
        helper.removeKeys(getSearchOpenKey(), getMessKey());
        if (searchEditText != null) {
            searchEditText.setText("");
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        if (reload && hadText) {
            reloadData();
        }
    }

    static void performClick(final BaseBrowserListFragment fragment) {
        // Opens the search only when closed, so repeated clicks keep the current text.
        if (!fragment.isSearchOpen) {
            fragment.openSearch();
        }
    }

    static void performSecondClick(final BaseBrowserListFragment fragment) {
        fragment.closeSearch(true);
    }

    static boolean handleTouchEvent(final BaseBrowserListFragment fragment, final MotionEvent event) {
        // Opens the search when the finger lifts. Returning false leaves the touch unconsumed, so
        // the EditText still moves the cursor and takes focus.
        if (event.getAction() == MotionEvent.ACTION_UP && !fragment.isSearchOpen) {
            fragment.openSearch();
        }
        return false;
    }

    @Override
    public void onClick(final View v) {
        // Sort, tag filter, city and load/save choices open as child dialogs, whose callbacks
        // below reload the list. loadFavoriteBtn only gets this listener in the favourites case of
        // step 2.
        switch (v.getId()) {
            case R.id.backBtn:
                ((BaseMtripActivity) getActivity()).handleBackPressed();
                break;
            case R.id.sortBtn:
                BrowseListFragment2.showForSubject(getChildFragmentManager(), subjectId);
                break;
            case R.id.displayBtnLL:
                TagFilterFragment.show(getChildFragmentManager(), subjectId, false, poiTagId);
                break;
            case R.id.municipalityBtnLL:
                CityFilterDialogFragment.showCityDialog(getChildFragmentManager(), subjectId);
                break;
            case R.id.searchAddPoiBtn:
                onAddPoi();
                break;
            case R.id.loadFavoriteBtn:
                LoadSaveDialogFragment.showLoadSaveDialog(getChildFragmentManager());
                break;
            default:
                break;
        }
    }

    /** A row: its POI opens in the list's order (or is added, by the list's action) and becomes the saved selection. */
    @Override
    public void onItemAction(final int poiId, final int position, final int zidMtrip) {
        // The POI id and row position are stored before the subclass acts, so isPoiSelected and a
        // later return see this row. sortField is passed as the tag argument.
        helper.putInt(getPoiIdKey(), poiId);
        helper.putInt(getLocation(), position);
        showFilterDialog(poiId, position, sortField, zidMtrip);
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        return new AsyncCursorLoader(getActivity()) {
            @Override
            protected void onStartLoading() {
                // Forcing a load on each start means a restarted or re-started loader always
                // queries again instead of keeping an older cursor.
                forceLoad();
                super.onStartLoading();
            }

            @Override
            public Object loadInBackground() {
                // Runs queryList on the loader's worker thread and passes the cursor through
                // resetCursorPosition before delivery.
                return AndroidUtils.resetCursorPosition(queryList(getDao()));
            }
        };
    }

    @Override
    public final void onLoadFinished(final Loader loader, final Object data) {
        // Results that arrive while the activity is finishing, or after onDestroy has nulled the
        // adapter, are dropped.
        if (!isActivityFinishing() && adapter != null) {
            onLoadFinishedImpl(loader, (Cursor) data);
        }
    }

    /** The rows are shown, at the saved row when one is to be restored. */
    public void onLoadFinishedImpl(final Loader<Cursor> loader, final Cursor data) {
        // The adapter's swapCursor also re-reads the column indices for this cursor.
        adapter.swapCursor(data);
        if (restoreSelection && recyclerView != null && data != null) {
            // The restore happens once, on the first non-null result. A stored position of 0 or
            // one outside the item count is ignored: 15 with 10 items leaves the list at the top,
            // and the flag is still cleared.
            restoreSelection = false;
            final int position = helper.getInt(getSelectionKey(), 0);
            if (position > 0 && position < adapter.getItemCount()) {
                recyclerView.setSelection(position);
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // Clears the adapter's cursor when the loader resets; nothing is done once the adapter is
        // gone.
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onLocationReceived(final int requestId, final int resultCode, final Location location) {
        // Only a non-null location that differs from the current one replaces it. The list is not
        // reloaded here.
        if (location != null && !MapUtils.isSameLocation(currentLocation, location)) {
            currentLocation = location;
        }
    }

    @Override
    public final void refresh() {
        // Starts LoadItemsTask with the current header title.
        new LoadItemsTask(this, getHeaderTitle()).execute();
    }

    @Override
    public final String getSelectedCity() {
        return municipalityKeyValue;
    }

    @Override
    public final void onCitySelected(final String city) {
        // The city is stored under the subject-scoped caption key, so the next initFromArguments
        // for this subject restores it.
        municipalityKeyValue = city;
        helper.putString(getCaption(), city);
        reloadData();
        new DisplayColorTask(this).execute();
        if (municipalityLabel != null) {
            municipalityLabel.setText(AppUtils.isBlank(city) ? getString(R.string.All_cities) : city);
        }
    }

    @Override
    public final Date getStartDate() {
        return startDate;
    }

    @Override
    public final Date getEndDate() {
        return endDate;
    }

    @Override
    public final String getSubjectKey() {
        return sortField;
    }

    /** A sort key: stored with its order and dates, then the list reloads. */
    @Override
    public final void applySelection(final String key, final Date start, final Date end, final boolean ascending) {
        // A blank key changes nothing and does not reload.
        if (AppUtils.isBlank(key)) {
            return;
        }
        sortField = key;
        startDate = start;
        endDate = end;
        sortAscending = ascending;
        helper.putString(getOptionsKeyPrefix(), key);
        // Dates are written only when both are given; otherwise the previously stored dates stay
        // in place.
        if (start != null && end != null) {
            helper.putLong(getStartDateKey(), start.getTime());
            helper.putLong(getEndDateKey(), end.getTime());
        }
        // A "distance" key, in any letter case, marks the sort button selected.
        selectDistanceSort("distance".equalsIgnoreCase(key));
        reloadData();
    }

    @Override
    public boolean isDismissed() {
        return false;
    }

    @Override
    public final void onPoiSaved(final int savedId, final boolean startsASequnce) {
        reloadData();
    }

    @Override
    public final void onPoiDeleted() {
        reloadData();
    }

    @Override
    public final void onDateSelected(final long time, final boolean firstDay) {
        // firstDay sets the start, otherwise the end. Unlike applySelection the date is not
        // stored, so it lasts only for this fragment.
        if (firstDay) {
            startDate = new Date(time);
        } else {
            endDate = new Date(time);
        }
        reloadData();
    }

    @Override
    public final void onSubjectsChanged() {
        reloadData();
    }

    @Override
    public final void onDialogAction(final int requestCode, final int selectedId) {
        reloadData();
    }

    @Override
    public final void onLoginResult(final int mode, final int facebookSessionMode) {
        reloadData();
    }

    /**
     * The row adapter of the browse lists: a POI row per cursor row (title, picture, rating,
     * favourite, in-trip mark, price), section headers from the category.
     */
    class BrowserListAdapter extends SectionedCursorAdapter<RecyclerView.ViewHolder> {

        /**
         * Column indices of the current cursor, -1 when a column is absent, which hides or blanks
         * the matching part of a row. The POI id is always read from column 0.
         */
        protected int poiIdColumn = -1, titleColumn = -1, defaultTextColumn = -1, imageColumn = -1, imageModeColumn = -1,
                ratingColumn = -1, favoriteColumn = -1, useInTripColumn = -1, featuredColumn = -1, priceColumn = -1,
                conversionColumn = -1, columnIndex = -1, cityAreaColumn = -1;
        /**
         * Resolved once from the application context when the adapter is created.
         */
        protected final int mainColor;
        protected final int lightGreyColor;
        /**
         * Set on each non-null cursor swap from the currency that Currency2.findByCurrentId
         * returns; convertPrices is false when that lookup fails.
         */
        protected boolean convertPrices;
        protected Currency2 fromCurrency;
        protected Currency2 toCurrency;
        protected final NumberFormat priceFormat = NumberFormat.getIntegerInstance();

        BrowserListAdapter(final int spanCount) {
            // Starts with no cursor; rows appear once the loader's result is swapped in.
            super(null, spanCount);
            final Context context = getActivity().getApplicationContext();
            mainColor = AndroidUtils.getColorCompat(context, R.color.TGDarkGreyColor);
            lightGreyColor = AndroidUtils.getColorCompat(context, R.color.ultraLightGreyColor);
        }

        @Override
        public Cursor swapCursor(final Cursor cursor) {
            // Indices are re-read for every new cursor because the subclass's query can return a
            // different set of columns. A null cursor keeps the old indices.
            if (cursor != null) {
                poiIdColumn = 0;
                titleColumn = cursor.getColumnIndex("ZA_ZNAME");
                defaultTextColumn = cursor.getColumnIndex("ZSYMBOL");
                imageColumn = cursor.getColumnIndex("ZA_ZPICTURE");
                imageModeColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
                ratingColumn = cursor.getColumnIndex("ZA_ZRATING");
                favoriteColumn = cursor.getColumnIndex("ZA_ZFAVORITE");
                useInTripColumn = cursor.getColumnIndex("ZA_ZUSEDINTRIP");
                featuredColumn = cursor.getColumnIndex("ZA_ZFEATURED");
                priceColumn = cursor.getColumnIndex("ZA_ZPRICERANGE");
                conversionColumn = cursor.getColumnIndex("ZA_ZCONVERTPRICE");
                columnIndex = cursor.getColumnIndex("ZCATEGORY_ZNAME");
                cityAreaColumn = cursor.getColumnIndex("ZCITYAREA_ZNAME");
                toCurrency = getCachedCurrency();
                fromCurrency = toCurrency;
                convertPrices = toCurrency != null;
            }
            return super.swapCursor(cursor);
        }

        @Override
        protected long getCursorId(final Cursor c) {
            // Rows with the same category name get the same id, from its hash code. A null name or
            // missing column gives 0.
            return columnIndex != -1 ? c.getString(columnIndex) != null ? c.getString(columnIndex).hashCode() : 0 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // View type 0 is a section header; every other type is a POI row that reports to this
            // fragment as its RowListener.
            if (viewType == 0) {
                return onCreateHeaderViewHolder(parent);
            }
            return new BrowseRowBase(getInflater().inflate(R.layout.guide_browser_list_activity_tour_item_row_new, parent, false), BaseBrowserListFragment.this);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(final ViewGroup parent) {
            return new HeaderRowHolder(getInflater().inflate(R.layout.guide_browser_list_activity_row_header, parent, false));
        }

        @Override
        public void onBindHeaderViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final Cursor cursor = (Cursor) getItem(position);
            // A blank category name shows the Others string.
            if (holder instanceof HeaderRowHolder && cursor != null && columnIndex != -1) {
                ((HeaderRowHolder) holder).titleView.setText(AppUtils.defaultIfBlank(cursor.getString(columnIndex), getString(R.string.Others)));
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder view, final Cursor cursor, final int position) {
            // toCursorPosition turns an adapter position, which counts headers, into a cursor row.
            // If that move fails, the holder keeps its old content.
            if (!(view instanceof BrowseRowBase) || cursor == null || !cursor.moveToPosition(toCursorPosition(position))) {
                return;
            }
            final BrowseRowBase row = (BrowseRowBase) view;
            // The row's details carry POI id, cursor position and ZA_ZIDMTRIP, which onItemAction
            // receives when the row is used.
            row.details.poiId = cursor.getInt(poiIdColumn);
            row.details.position = cursor.getPosition();
            // Unlike the other columns, this index is looked up on every bind; -1 is stored when
            // the column is missing.
            final int zidColumn = cursor.getColumnIndex("ZA_ZIDMTRIP");
            row.details.zidMtrip = zidColumn != -1 ? cursor.getInt(zidColumn) : -1;
            row.titleView.setText(titleColumn != -1 ? cursor.getString(titleColumn) : "");
            row.featuredView.setVisibility(featuredColumn != -1 && cursor.getInt(featuredColumn) == 1 ? View.VISIBLE : View.GONE);
            final String image = imageColumn != -1 ? cursor.getString(imageColumn) : null;
            // A thumbnail needs both the config's showPicture flag and a non-blank image;
            // otherwise the thumb area is GONE and takes no space.
            if (municipality != null && municipality.showPicture && !AppUtils.isBlank(image)) {
                row.thumbLayout.setVisibility(View.VISIBLE);
                if (defaultTextColumn != -1) {
                    row.photoView.defaultText = cursor.getString(defaultTextColumn);
                }
                ImageLoader.load(row.photoView, image, imageModeColumn != -1 ? cursor.getInt(imageModeColumn) : -1);
            } else {
                row.thumbLayout.setVisibility(View.GONE);
            }
            // The rating is INVISIBLE rather than GONE when off, so row layout stays aligned.
            final boolean rated = municipality != null && municipality.showRating && ratingColumn != -1;
            row.ratingView.setVisibility(rated ? View.VISIBLE : View.INVISIBLE);
            if (rated) {
                row.ratingView.setRating(cursor.getFloat(ratingColumn));
            }
            // The favourite flag is read as a float and must equal 1 exactly.
            row.favoriteView.setVisibility(favoriteColumn != -1 && cursor.getFloat(favoriteColumn) == 1F ? View.VISIBLE : View.INVISIBLE);
            row.useInTripView.setVisibility(useInTripColumn != -1 && cursor.getInt(useInTripColumn) == 1 ? View.VISIBLE : View.INVISIBLE);
            // Only a non-null price above 0 is shown, formatted as an integer: 12.6 shows as 13,
            // while 0 or null shows nothing.
            row.priceView.setText(priceColumn != -1 && !cursor.isNull(priceColumn) && cursor.getDouble(priceColumn) > 0
                    ? priceFormat.format(cursor.getDouble(priceColumn)) : "");
        }
    }

    private Currency2 getCachedCurrency() {
        // Any failure is reported and gives null, which turns convertPrices off for that cursor.
        try {
            return Currency2.findByCurrentId(getDao());
        } catch (final Exception e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
    }

    /**
     * Keeps a reference to the fragment and checks isCancelled and isActivityFinishing before
     * every step.
     */
    static final class ListLoadTask extends AsyncTask
    {
        final BaseBrowserListFragment fragment;

        ListLoadTask(final BaseBrowserListFragment fragment) {
            super();
            this.fragment = fragment;
        }

        protected final Object doInBackground(final Object... array) {
            return this.loadData();
        }

        /**
         * A false result closes the screen through the activity's back handling. A true result
         * only sets the distance-sort state, and both are skipped once the views are gone.
         */
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean)o;
            if (!this.fragment.isActivityFinishing() && !this.isCancelled() && this.fragment.sortButton != null) {
                if (!result) {
                    ((BaseMtripActivity)this.fragment.getActivity()).handleBackPressed();
                    return;
                }
                final BaseBrowserListFragment fragment = this.fragment;
                fragment.selectDistanceSort("distance".equalsIgnoreCase(fragment.sortField));
            }
        }

        // Loads the list data and publishes each UI step as a progress update whose first element is the step code.
        private Boolean loadData() {
            // Returns false, and so leaves the screen, when the config is missing, when a subject
            // id of 0 or less has an unavailable config, after cancellation or on any exception.
            if (!this.fragment.isActivityFinishing() && !this.isCancelled()) {
                this.getClass().getName();
                new Diagnostics();
                try {
                    this.fragment.loadMunicipality();
                    if (this.fragment.municipality == null) {
                        return Boolean.FALSE;
                    }
                    if (this.fragment.subjectId <= 0 && !this.fragment.municipality.isAvailable()) {
                        return Boolean.FALSE;
                    }
                    // Step 2 sets up the list on the UI thread while the rest of the load
                    // continues here.
                    this.publishProgress(new Object[] { 2 });
                    final TripDao dao = this.fragment.getDao();
                    final Trip trip = Trip.loadMainTrip(dao);
                    this.fragment.tripName = trip.name;
                    this.fragment.tripCity = trip.label;
                    this.fragment.tripId = trip.dbId;
                    // The sort key is resolved from subject, date filtering, trip and the stored
                    // sort option, and is written before step 3 is published so the UI thread
                    // reads the same value.
                    this.fragment.sortField = UiHelper.resolveDateFormat(this.fragment.subjectId, this.fragment.municipality.isDateFiltered(), trip, this.fragment.getOptionsKeyPrefix(), dao);
                    // When loadSelectedArea returns null, loadSelected runs as a second lookup.
                    if (BoundingBox.loadSelectedArea(dao) == null) {
                        BoundingBox.loadSelected(dao);
                    }
                    if (this.fragment.isActivityFinishing() || this.isCancelled()) {
                        return Boolean.FALSE;
                    }
                    // A non-date sort sends [3, label, ascending]; a date sort sends [3, label,
                    // start, end, ascending].
                    if (!"trip_dates".equalsIgnoreCase(this.fragment.sortField) && !"ac_date".equalsIgnoreCase(this.fragment.sortField)) {
                        this.publishProgress(new Object[] { 3, dao.getSortKeyName(this.fragment.sortField), this.fragment.sortAscending });
                    }
                    else {
                        // Stored dates default to -1 when absent; TripUtils.getDateRange resolves
                        // the range against the main trip.
                        final long start = this.fragment.helper.getLong(this.fragment.getStartDateKey(), -1L);
                        final long end = this.fragment.helper.getLong(this.fragment.getEndDateKey(), -1L);
                        if (this.fragment.municipality != null) {
                            this.fragment.municipality.isDateFiltered();
                        }
                        final Date[] dates = TripUtils.getDateRange(start, end, trip);
                        this.publishProgress(new Object[] { 3, dao.getSortKeyName(this.fragment.sortField), dates[0], dates[1], this.fragment.sortAscending });
                    }
                    if (this.fragment.isActivityFinishing() || this.isCancelled()) {
                        return Boolean.FALSE;
                    }
                    final boolean loaded = this.fragment.loadData(dao);
                    // Step 6 carries the filter flag, the header title and whether the row check
                    // found rows.
                    this.publishProgress(new Object[] { 6, this.fragment.municipality != null && this.fragment.municipality.showFilter, this.fragment.getHeaderTitle(), loaded });
                    if (this.fragment.isActivityFinishing() || this.isCancelled()) {
                        return Boolean.FALSE;
                    }
                    // Banner and overview are sent only for the GUIDE action and not inside
                    // GuideBrowserListPassTourActivity. Offline lists send a null banner and a
                    // false overview.
                    if (!(this.fragment.getActivity() instanceof GuideBrowserListPassTourActivity) && AppSession.getInstance().currentAction == ActionType.GUIDE) {
                        final boolean offline = this.fragment instanceof OfflineBrowserListFragment;
                        this.publishProgress(new Object[] { 5, offline ? null : GuideSubject.getTourBanner(dao, this.fragment.subjectId) });
                        if (this.fragment.isActivityFinishing() || this.isCancelled()) {
                            return Boolean.FALSE;
                        }
                        this.publishProgress(new Object[] { 4, !offline && this.fragment.municipality.hasOverview });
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
            // Runs on the UI thread before the background work, so stored keys are read and views
            // bound before step 2 arrives.
            this.fragment.initCategory();
            this.fragment.initViews();
        }

        protected final void onProgressUpdate(final Object... array) {
            // Updates after cancellation or finishing are ignored, as are empty ones. The step
            // code is parsed from the first element's text.
            if (!this.fragment.isActivityFinishing() && !this.isCancelled() && array != null && array.length > 0 && array[0] != null) {
                final int step;
                try {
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
                            this.fragment.setupList();
                            // This favourites case clears search and city state, hides the load
                            // button after wiring it, shows back and makes the filter button
                            // INVISIBLE.
                            if (this.fragment.subjectId == 900001 && AppSession.getInstance().currentAction == ActionType.FAVORITE_LIST) {
                                this.fragment.clearTripState();
                                final View loadFavoriteButton = this.fragment.getView().findViewById(R.id.loadFavoriteBtn);
                                loadFavoriteButton.setOnClickListener(this.fragment);
                                loadFavoriteButton.setVisibility(8);
                                this.fragment.getView().findViewById(R.id.backBtn).setVisibility(0);
                                if (this.fragment.displayButtonLayout != null) {
                                    this.fragment.displayButtonLayout.setVisibility(4);
                                }
                            }
                            // The back button is hidden for the add-to-trip actions. Otherwise it
                            // is shown for offline lists or the GUIDE action and left as laid out
                            // for the rest.
                            if (AppSession.getInstance().currentAction != ActionType.ADD_TO_MY_TRIP
                                    && AppSession.getInstance().currentAction != ActionType.ADD_TO_MY_TRIP_FROM_FAVORITE) {
                                if (this.fragment instanceof OfflineBrowserListFragment || AppSession.getInstance().currentAction == ActionType.GUIDE) {
                                    this.fragment.getView().findViewById(R.id.backBtn).setVisibility(0);
                                }
                            }
                            else {
                                this.fragment.getView().findViewById(R.id.backBtn).setVisibility(8);
                            }
                            final SectionedCursorAdapter adapter = this.fragment.adapter;
                            adapter.setFooterEnabled(this.fragment.subjectId != 900001 && this.fragment.isFooterEnabled());
                            // The recycler gets its adapter here, after the footer setting is
                            // applied.
                            this.fragment.recyclerView.setAdapter(this.fragment.adapter);
                            // Date-filtered configs relabel the sort control with the Dates
                            // string.
                            if (this.fragment.municipality != null && this.fragment.municipality.isDateFiltered()) {
                                this.fragment.iconSubjectView.setText("'");
                                this.fragment.sortTextView.setText(R.string.Dates);
                            }
                            this.fragment.onTripToggle(this.fragment.addPoiButton);
                            this.fragment.showMapButton(this.fragment.mapButton);
                        }
                        catch (final Exception e) {
                            AndroidUtils.reportException(e, false);
                        }
                        return;
                    }
                    case 3: {
                        try {
                            final String label = array[1] != null ? array[1].toString() : "";
                            // sortField was set before this step was posted, so this check chooses
                            // the same array layout the background thread used.
                            if (!"trip_dates".equalsIgnoreCase(this.fragment.sortField) && !"ac_date".equalsIgnoreCase(this.fragment.sortField)) {
                                this.fragment.updateSortHeader(this.fragment.sortField, null, null, label, ((Boolean)array[2]).booleanValue());
                                return;
                            }
                            this.fragment.updateSortHeader(this.fragment.sortField, (Date)array[2], (Date)array[3], label, ((Boolean)array[4]).booleanValue());
                        }
                        catch (final Exception e) {
                            AndroidUtils.reportException(e, false);
                        }
                        return;
                    }
                    case 4: {
                        try {
                            // Reset first so that any early return leaves the flag false.
                            this.fragment.showTourOverview = false;
                            try {
                                if (this.fragment.overViewSubjectLayout == null) {
                                    return;
                                }
                                final Object visible = array[1];
                                // Only a Boolean true in array[1] shows the overview; its click
                                // opens the subject page through performButtonClick.
                                if (visible instanceof Boolean && (Boolean)visible) {
                                    this.fragment.showTourOverview = true;
                                    this.fragment.overViewSubjectLayout.setVisibility(0);
                                    this.fragment.overViewSubjectLayout.setOnClickListener(new ButtonClickListener(this));
                                    return;
                                }
                                // Any other value, and any exception here, hides the overview
                                // layout.
                                this.fragment.overViewSubjectLayout.setVisibility(8);
                                return;
                            }
                            catch (final Exception e) {
                                this.fragment.overViewSubjectLayout.setVisibility(8);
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
                            // Reset first so an early return or a hidden banner leaves the flag
                            // false.
                            this.fragment.showTourContainer = false;
                            if (this.fragment.tourContainerView == null) {
                                return;
                            }
                            // [0] whether to show the banner, [1] photo url, [2] image parameter for the loader
                            final Object[] banner = (Object[])array[1];
                            // The banner shows only when banner[0] is true. The photo stays GONE
                            // unless the url is non-blank, and banner[2] is parsed from its text
                            // as the loader parameter.
                            if (banner != null && banner[0] instanceof Boolean && (Boolean)banner[0]) {
                                this.fragment.showTourContainer = true;
                                final ImageView photoView = (ImageView)this.fragment.tourContainerView.findViewById(R.id.photoIV);
                                photoView.setVisibility(8);
                                if (banner[1] != null) {
                                    final String photoUrl = banner[1].toString();
                                    if (!AppUtils.isBlank(photoUrl)) {
                                        photoView.setVisibility(0);
                                        ImageLoader.load(photoView, photoUrl, Integer.valueOf(banner[2].toString()).intValue());
                                    }
                                }
                                this.fragment.tourContainerView.setVisibility(0);
                                // A click on the banner opens the pass-tour list for this subject.
                                this.fragment.tourContainerView.setOnClickListener(new SecondButtonClickListener(this));
                                return;
                            }
                            this.fragment.tourContainerView.setVisibility(8);
                            return;
                        }
                        catch (final Exception e) {
                            // Any failure while showing the banner hides the whole container.
                            try {
                                this.fragment.tourContainerView.setVisibility(8);
                            }
                            catch (final Exception e2) {
                                AndroidUtils.reportException(e2, false);
                            }
                        }
                        return;
                    }
                    case 6: {
                        try {
                            this.fragment.updateToolbar(array);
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

        static void performButtonClick(final ListLoadTask task) {
            Navigator.showWebContentDialog(task.fragment.getActivity(), SubjectPage.getContent(task.fragment.getDao(), task.fragment.subjectId), "",
                    "file://" + AppPaths.getInstance(task.fragment.getActivity().getApplicationContext()).getDataDir() + "/files", -16777216);
        }

        static void performSecondButtonClick(final ListLoadTask task) {
            Navigator.openPassTourList(task.fragment.subjectId, task.fragment.getActivity());
        }
    }

    /**
     * Watches the search box and keeps searchText and the cancel button in step with it while the
     * search is open.
     */
    static final class SearchWatcher implements TextWatcher {
        final BaseBrowserListFragment fragment;
        final View cancelSearchButton;

        SearchWatcher(final BaseBrowserListFragment fragment, final View cancelSearchButton) {
            this.fragment = fragment;
            this.cancelSearchButton = cancelSearchButton;
        }

        public final void afterTextChanged(final Editable editable) {
        }

        public final void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
        }

        public final void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
            try {
                // While open, every change updates searchText and reloads the list, one query per
                // keystroke.
                if (this.fragment.isSearchOpen) {
                    this.fragment.searchText = charSequence.toString();
                    // The cancel button only shows once more than two characters are typed
                    if (this.fragment.searchText != null && this.fragment.searchText.length() > 2) {
                        this.cancelSearchButton.setVisibility(0);
                    }
                    else {
                        this.cancelSearchButton.setVisibility(4);
                    }
                    this.fragment.reloadData();
                    return;
                }
                // While closed, any non-empty text opens the search. openSearch copies the text
                // but does not reload, so the first character only filters once the next change
                // arrives.
                if (charSequence != null && charSequence.length() > 0) {
                    this.fragment.openSearch();
                }
            }
            catch (final Exception e) {
                AndroidUtils.reportException(e, false);
            }
        }
    }
}
