/*
 * Displays a sectioned, single-column list of points of interest read from the local database,
 * with a search field, a city filter and location updates, while subclasses supply the adapter and
 * header through createAdapter and setupHeader. onActivityCreated starts an AsyncTask:
 * onPreExecute wires the views on the main thread, the background step reads settings, the subject
 * config, the last location and the main trip, and the progress step restores the saved search
 * state and attaches the adapter. When that task succeeds, reloadData restarts loader 0, whose
 * query uses categoryId, currentLocation and searchText, and onLoadFinished swaps the resulting
 * cursor into the adapter. Search visibility is tracked by the searchOpen and searchHidden pair,
 * and state is kept in the settings helper under keys built from the activity class name and the
 * lowercase app name.
 */
package com.velbevik.view.fragment.browse;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.OperationHour;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.ArticleInfo;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.adapter.decorator.SpacingDecoration;
import com.velbevik.view.adapter.decorator.StickyHeaderDecoration;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.sections.SectionedCursorAdapter;
import com.velbevik.view.fragment.BaseLocationFragment;
import com.velbevik.view.fragment.BaseMtripFragment.Callback2;
import com.velbevik.view.fragment.browse.tag.BrowseListFragment.ListCallback;
import com.velbevik.view.fragment.browse.tag.CityFilterDialogFragment;
import com.velbevik.view.fragment.browse.tag.CityFilterDialogFragment.CityFilterListener;
import com.velbevik.view.fragment.dialog.BaseDialogFragment.LocationListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the LoaderCallbacks for loader 0, the click listener for the clean icon, cancel button
 * and add-POI views, and the city filter and location listener.
 */
public abstract class CheckInListFragment extends BaseLocationFragment implements LoaderCallbacks, OnClickListener, ListCallback,
        CityFilterListener, Callback2, LocationListener, ArticleInfo {

    /**
     * Constant true, so the progress step always reads the saved search text and open flag before
     * clearing the saved text.
     */
    private final boolean restorable = true;
    /**
     * When set, onPause does not store the first visible list position.
     */
    protected boolean skipScrollSave = false;
    protected boolean searchOpen = false;
    /**
     * Cleared by the first onLoadFinished that delivers a cursor, so its one-time search-state
     * handling runs once.
     */
    protected boolean firstLoad = true;
    /**
     * Guard for closeSearch and resetSearch: closeSearch acts only while it is true and
     * resetSearch only while it is false, and each flips it, so a repeated call does nothing.
     */
    boolean searchHidden = false;
    /**
     * cache of results for open hours
     */
    private SparseBooleanArray cachedResults = new SparseBooleanArray();
    /**
     * Created by the subclass in onPreExecute only if still null, attached to the list at progress
     * step 2, and nulled in onDestroy.
     */
    public SectionedCursorAdapter adapter;
    protected StickyListHeadersRecyclerGridView recyclerView;
    protected int lightColor;
    protected int mainColor;
    /**
     * True if connection is available
     */
    protected boolean hasConnection;
    /**
     * Current category id
     */
    protected int categoryId;
    protected AddRemoveButtonTextView addRemoveButton;
    /**
     * Edit for searching
     */
    protected EditText searchEditText;
    protected int regionId;
    /**
     * Current location
     */
    protected Location currentLocation;

    /**
     * Holds the tabletLayout setting, read in loadPreferences.
     */
    protected boolean locationEnabled;
    /**
     * Subject config for categoryId; a null value stops the startup task before the loader is ever
     * started.
     */
    protected FilterCriteria subject;
    /**
     * Actual date
     */
    protected Date date;
    /**
     * Filled from the main trip in the startup task, as are subjectId from currentDay and regionId
     * from dbId; this one comes from currentPeriod.
     */
    protected int countryId;
    /**
     * The current text of query
     */
    protected String searchText;
    /**
     * Label showing the selected municipality
     */
    private TextView municipalityText;
    /**
     * Current municipality
     */
    String municipality;
    protected View mapButton;
    /**
     * Main trip, loaded on the worker thread of the startup task.
     */
    private Trip municipalityInfo;
    /**
     * input method
     */
    InputMethodManager imm;

    protected View topBanner;
    protected View displayButton;
    protected View cancelSearchButton;
    private StaggeredGridLayoutManager layoutManager;
    protected View municipalityLayout;
    protected LayoutInflater layoutInflater;
    protected int subjectId;
    private View addPoiLayout;
    /**
     * Ensures the saved search state is read and the text watcher added only once, even if
     * progress 2 is published again.
     */
    private boolean stateRestored = false;
    /**
     * Callback for loading data from the local DB
     */
    @Override
    public void onLoadFinished(Loader objectLoader, Object data) {
        // The cursor may be null; then the adapter is emptied and only the display button is
        // re-enabled.
        Cursor result = (Cursor) data;
        Diagnostics timer = new Diagnostics();
        boolean finishing = isActivityFinishing();
        // While the activity is finishing the cursor is not swapped and no view is changed.
        if (!finishing) {
            adapter.swapCursor(result);
            if (result != null && !isActivityFinishing() && recyclerView != null) {
                if (!isActivityFinishing()) {
                    // Re-enables the button that the loader's onStartLoading disabled.
                    displayButton.setEnabled(true);
                }
                // The add-POI prompt shows only when an open search with at least one character
                // returned no rows; e.g. searchText "xy" with zero items shows it, while any hit
                // or an empty query hides it.
                if (addPoiLayout != null && searchOpen && searchText.length() > 0 && adapter.getItemCount() <= 0) {
                    addPoiLayout.setVisibility(View.VISIBLE);

                } else if (addPoiLayout != null) {
                    addPoiLayout.setVisibility(View.GONE);
                }
                if (firstLoad) {
                    // finishing is false inside this branch, so this clears firstLoad and the
                    // block runs only on the first delivered cursor.
                    firstLoad = finishing;
                    // On that first load an open search goes through closeSearch, which changes
                    // views only when searchHidden is set; otherwise resetSearch(false) restores
                    // the default bar without restarting the loader.
                    if (searchOpen) {
                        closeSearch();
                        return;
                    }
                    resetSearch(finishing);
                }
            } else {
                if (!isActivityFinishing()) {
                    displayButton.setEnabled(true);
                }
            }
        }
    }

    protected final void reloadData() {
        // Restarts loader 0 with no arguments, so the query rereads categoryId, currentLocation
        // and searchText as they stand at load time, replacing any running load.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public final boolean isDismissed() {
        // Always reports false after calling closeSearch.
        closeSearch();
        return false;
    }

    /**
     * Shows the search field and gives it the focus
     */
    final void closeSearch() {
        // Acts only when searchHidden is true, so an already shown search is left alone; the
        // banner and display button are then swapped for the cancel button.
        if (!searchHidden) {
            return;
        }
        displayButton.setVisibility(View.GONE);
        if (cancelSearchButton != null) {
            cancelSearchButton.setVisibility(View.VISIBLE);
        }
        topBanner.setVisibility(View.GONE);
        // requestFocusFromTouch can take focus while the device is in touch mode, where plain
        // requestFocus may be refused.
        searchEditText.requestFocusFromTouch();
        searchEditText.requestFocus();
        searchOpen = true;
        searchHidden = false;
    }

    @Override
    public final String getAddress() {
        // Key for the stored category id; loadPreferences reads categoryId from it and saveState
        // removes it.
        return "KY_CURRENT_SUBJECT_" + GuideBrowserCheckInListActivity.class.getName() + "_" + AppSettings.getInstance(getActivity().getApplicationContext()).getAppNameLower();
    }

    private String searchOpenKey() {
        // Key for whether search was open; read at progress step 2 and removed by resetSearch and
        // saveState.
        return "is_search_open_" + GuideBrowserCheckInListActivity.class.getName() + "_" + AppSettings.getInstance(getActivity().getApplicationContext()).getAppNameLower();
    }

    private String messageKey() {
        // Key for the saved search text; read at progress step 2 and then overwritten with an
        // empty string, so the text is restored once.
        return "mess_" + GuideBrowserCheckInListActivity.class.getName() + "_" + AppSettings.getInstance(getActivity().getApplicationContext()).getAppNameLower();
    }

    @Override
    public final String getSubtitle() {
        // Includes categoryId, so it must be built after loadPreferences has set that id; each
        // category gets its own key.
        return "current_category_key_" + GuideBrowserCheckInListActivity.class.getName() + "_" + this.categoryId + "_" + AppSettings.getInstance(getActivity().getApplicationContext()).getAppNameLower();
    }

    public final String selectionKey() {
        // Key under which onPause stores the first visible list position.
        return "current_selection_" + GuideBrowserCheckInListActivity.class.getName() + "_" + AppSettings.getInstance(getActivity().getApplicationContext()).getAppNameLower();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Services and colours are fetched once here, before any view exists.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        Context context = getActivity().getApplicationContext();
        lightColor = AndroidUtils.getColorCompat(context, R.color.TGLightGreyColor);
        mainColor = AndroidUtils.getColorCompat(context, R.color.mainColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.guide_browser_list_activity_check_in_mode, container, false);
    }


    @Override
    public final String getLocation() {
        // Key for the current position, scoped like the other keys by activity class and app name.
        return "CURRENT_POSITION_POI_" + GuideBrowserCheckInListActivity.class.getName() + "_" + AppSettings.getInstance(getActivity().getApplicationContext()).getAppNameLower();
    }

    @Override
    public final String getCaption() {
        // Key for the selected municipality per category; loadPreferences reads it after
        // categoryId is set and onCitySelected writes it.
        return "current_municipality_key_" + GuideBrowserCheckInListActivity.class.getName() + "_" + this.categoryId + "_" + AppSettings.getInstance(getActivity().getApplicationContext()).getAppNameLower();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Diagnostics timer = new Diagnostics();
        // The task's steps run in a fixed order: views are wired, data loads off the main thread,
        // progress 2 attaches the adapter, and onPostExecute starts the loader, so the adapter is
        // in place before the first cursor arrives.
        new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] args) {

                boolean canceled = isActivityFinishing();
                if (canceled) {
                    return false;
                }
                // Reads settings and the subject config from the database on this worker thread.
                loadPreferences();
                if (subject == null) {
                    return false;
                }

                // Continues only with a positive category id or an empty subject; e.g. categoryId
                // 0 with a non-empty subject returns false and the loader is never started.
                if (categoryId > 0 || subject.isEmpty()) {
                    // Takes the last known location so the first query has a position before
                    // onLocationReceived delivers one.
                    currentLocation = LocationProvider.getInstance().getLastLocation();
                    // Posts progress 2 to the main thread, where the search state is restored and
                    // the adapter attached, while the trip below is still loading.
                    publishProgress(2);

                    municipalityInfo = Trip.loadMainTrip(getDatabase());
                    subjectId = municipalityInfo.currentDay;
                    countryId = municipalityInfo.currentPeriod;
                    regionId = municipalityInfo.dbId;
                    BoundingBox.loadSelected(getDatabase());

                    return true;
                }
                return false;
            }


            @Override
            protected final void onPostExecute(Object result) {
                // doInBackground returns a Boolean in every path, so this unboxes to true only
                // when the data was loaded.
                boolean valid = (boolean) result;
                boolean canceled = isActivityFinishing();
                if (!canceled && valid) {
                    reloadData();
                }
            }


            @Override
            protected final void onPreExecute() {
                // Runs on the main thread; without a view the method returns early and no listener
                // or view field is set.
                View view = getView();
                if (view == null) {
                    return;
                }
                view.findViewById(R.id.doneBtn).setOnClickListener(new DialogShowListener(CheckInListFragment.this));


                recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
                recyclerView.setBackgroundColor(AndroidUtils.getColorCompat(getActivity().getApplicationContext(), R.color.light_light_gray));
                recyclerView.setHasFixedSize(false);
                // One vertical span gives a single column; the gap strategy lets items move
                // between spans to fill gaps.
                layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
                layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
                recyclerView.setLayoutManager(layoutManager);
                // A null item animator stops change animations when a new cursor is swapped in.
                recyclerView.setItemAnimator(null);

                // Keeps an adapter that survived from an earlier view instead of asking the
                // subclass for a new one.
                if (adapter == null) {
                    adapter = createAdapter();
                }
                // Both decorations take the adapter, so it must exist before they are added.
                final StickyHeaderDecoration decor = new StickyHeaderDecoration(adapter);
                recyclerView.addItemDecoration(decor);
                recyclerView.addItemDecoration(new SpacingDecoration((int) getResources().getDimension(R.dimen.md_icon_margin), adapter));
                mapButton = view.findViewById(R.id.mapBtn);

                searchEditText = (EditText) view.findViewById(R.id.searchEditText);
                displayButton = view.findViewById(R.id.displayBtnLL);
                displayButton.setOnClickListener(new DisplayClickListener(CheckInListFragment.this));
                view.findViewById(R.id.searchITV).setOnClickListener(new SearchClickListener(CheckInListFragment.this));
                topBanner = view.findViewById(R.id.TopBanner);
                cancelSearchButton = view.findViewById(R.id.cancelSearchBtn);
                if (cancelSearchButton != null) {
                    cancelSearchButton.setOnClickListener(CheckInListFragment.this);
                }
                addPoiLayout = view.findViewById(R.id.searchAddPoiInListLL);
                // The add-POI prompt starts hidden; onLoadFinished shows it only for empty search
                // results.
                addPoiLayout.setVisibility(View.GONE);
                addPoiLayout.setOnClickListener(CheckInListFragment.this);
                //click on "Add POI"
                view.findViewById(R.id.searchAddPoiBtn).setOnClickListener(CheckInListFragment.this);
                if (searchEditText != null) {
                    searchEditText.setOnTouchListener(new BrowseTouchListener(CheckInListFragment.this));
                    searchEditText.setOnKeyListener(new BrowseKeyListener(CheckInListFragment.this));
                }
                municipalityLayout = view.findViewById(R.id.municipalityBtnLL);
                municipalityText = (TextView) view.findViewById(R.id.textDisplayMuniBtnTV);
                if (municipalityLayout != null) {
                    // The municipality button stays hidden; its label is still kept for
                    // onCitySelected.
                    municipalityLayout.setVisibility(View.GONE);
                }


            }

            /**
             * Restores the saved search state and attaches the adapter once loading begins
             *
             * @param values the progress data
             */
            @Override
            protected final void onProgressUpdate(Object... values) {
                boolean finishing = isActivityFinishing();
                if (finishing) {
                    return;
                }
                // Ignores null or empty progress values; only the value 2 is handled and any other
                // number reaches default.
                if (values == null || values.length <= 0 || values[0] == null) {
                    return;
                }
                try {
                    // Parses via toString, so an Integer or its string form both work; a
                    // non-numeric value throws and is reported by the catch below.
                    int progress = Integer.valueOf(values[0].toString());
                    switch (progress) {
                        case 2://begin loading
                            if (!stateRestored) {
                                stateRestored = true;
                                if (restorable) {
                                    // finishing is false here, so the open flag defaults to false
                                    // when nothing was stored.
                                    searchText = helper.getStringOr(messageKey(), "");
                                    searchOpen = (helper.getBoolean(searchOpenKey(), finishing));
                                    searchHidden = !searchOpen;
                                }
                                helper.putString(messageKey(), "");
                                // Appended before the watcher below is added, so restoring the
                                // text does not restart the loader.
                                searchEditText.append(searchText);
                                final View view = getView().findViewById(R.id.cleanITV);
                                view.setOnClickListener(CheckInListFragment.this);
                                searchEditText.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public final void afterTextChanged(Editable arg) {
                                    }

                                    @Override
                                    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    }

                                    @Override
                                    public final void onTextChanged(CharSequence s, int start, int before, int count) {
                                        try {
                                            // Text changes are ignored while the search is not
                                            // open.
                                            if (searchOpen) {
                                                searchText = s.toString();
                                                // The clean icon shows only for three or more
                                                // characters: "ab" hides it, "abc" shows it; every
                                                // change restarts the loader with the new text.
                                                if (searchText != null && searchText.length() > 2) {
                                                    view.setVisibility(View.VISIBLE);
                                                } else {
                                                    view.setVisibility(View.INVISIBLE);
                                                }
                                                reloadData();
                                            }
                                        } catch (Exception ex) {
                                            AndroidUtils.reportException(ex, false);
                                        }
                                    }
                                });
                            }
                            // finishing is false at this point, so the expression reduces to
                            // isInForeground(): the footer is enabled only while the fragment is
                            // in the foreground.
                            adapter.setFooterEnabled(!isInForeground() ? finishing : isInForeground());
                            // Attached only now, after the restore, so the list never shows an
                            // adapter before its search state is set.
                            recyclerView.setAdapter(adapter);
                            // Lets the subclass build its header around the map button found in
                            // onPreExecute.
                            setupHeader(mapButton);
                            return;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, finishing);
                }
            }
        }.execute();
    }

    /**
     * Called from the startup task's worker thread; getCaption depends on categoryId, so the
     * category is read before the municipality.
     */
    public final void loadPreferences() {
        // date
        date = Calendar.getInstance().getTime();
        //tablet layout
        locationEnabled = SettingsManager.getInstance(getActivity().getApplicationContext()).tabletLayout;
        //online
        hasConnection = AndroidUtils.isNetworkConnected(getActivity().getApplicationContext());
        //category
        categoryId = helper.getIntValue(getAddress());
        //town
        municipality = helper.getStringOr(getCaption(), "");
        subject = GuideSubject.loadSubjectConfig(getDatabase(), this.categoryId);
    }

    @Override
    public void onPause() {
        // A first visible position of 0 is not written, so an earlier stored position stays; e.g.
        // scrolling back to the top keeps the old value.
        if (!skipScrollSave) {
            if (recyclerView != null && recyclerView.getFirstVisiblePosition() > 0) {
                helper.putInt(selectionKey(), recyclerView.getFirstVisiblePosition());
            }
        }

        super.onPause();
    }

    /**
     * Releases the views and data held by this fragment
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        date = null;
        // Runs before adapter and displayButton are nulled, because destroying the loader can call
        // onLoaderReset, which uses both.
        getLoaderManager().destroyLoader(0);
        adapter = null;
        currentLocation = null;
        if (recyclerView != null) {
            recyclerView.release();
            recyclerView = null;
        }
        addRemoveButton = null;
        searchEditText = null;
        municipalityInfo = null;
        searchText = null;
        layoutInflater = null;
        cancelSearchButton = null;
        topBanner = null;
        displayButton = null;
        mapButton = null;
        addPoiLayout = null;
        if (cachedResults != null) {
            cachedResults.clear();
            cachedResults = null;
        }
        imm = null;
        layoutManager = null;
        subject = null;
        municipality = null;
        municipalityText = null;
        municipalityLayout = null;
    }

    /**
     * Checks whether the item is open at a date; results are cached per id
     *
     * @param date    the date
     * @param db      access to database
     * @param guideId the id of the item
     * @return true if the item is open at the given date
     */
    public final boolean isDateAvailable(Date date, TripDao db, int guideId) {
        // indexOfKey tells a cached false from a missing entry, which get alone cannot; the date
        // is not part of the key, so once an id is cached later calls return that answer whatever
        // date they pass.
        if (cachedResults.indexOfKey(guideId) >= 0) {
            return cachedResults.get(guideId);
        }
        final boolean open = OperationHour.isOpenAt(date, db, guideId, this);
        cachedResults.put(guideId, open);
        return open;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncCursorLoader(getActivity()) {

            /**
             * disable the display button while the loader is running
             */
            @Override
            protected final void onStartLoading() {
                // Disabled on each start; onLoadFinished and onResume enable it again.
                displayButton.setEnabled(false);
                super.onStartLoading();
            }

            @Override
            public final Object loadInBackground() {
                // Runs off the main thread; a null location is passed when none is known, and the
                // cursor position is reset before delivery.
                return AndroidUtils.resetCursorPosition(PointOfInterest.queryPois(getDatabase(), categoryId,
                        currentLocation != null ? new org.mapsforge.geo.GeoCoordinate(currentLocation) : null, searchText));
            }
        };
    }

    @Override
    public void onLoaderReset(Loader objectLoader) {
        boolean finishing = isActivityFinishing();
        if (finishing) {
            return;
        }
        // finishing is false here, so this disables the button, and the null swap empties the
        // list.
        displayButton.setEnabled(finishing);
        adapter.swapCursor((Cursor) null);
    }

    /**
     * Reset search to default values
     */
    protected final void resetSearch(boolean reload) {
        // Acts only while searchHidden is false; it restores banner and display button, forgets
        // the open flag and clears the text.
        if (searchHidden) {
            return;
        }

        topBanner.setVisibility(View.VISIBLE);
        displayButton.setVisibility(View.VISIBLE);
        if (cancelSearchButton != null) {
            cancelSearchButton.setVisibility(View.GONE);
        }
        helper.removeKey(searchOpenKey());
        searchText = "";
        // When searchOpen is still true, clearing the text goes through the watcher, which empties
        // searchText and restarts the loader even if reload is false.
        searchEditText.setText("");
        // The soft keyboard is hidden only when loadPreferences found no network connection.
        if (!hasConnection) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        searchEditText.clearFocus();
        // Moving focus to the banner keeps the edit text from holding it.
        topBanner.requestFocus();
        if (reload) {
            reloadData();
        }
        // The flags flip last, after the text has been cleared.
        searchOpen = false;
        searchHidden = true;
    }

    /**
     * Empty; progress, failure and result events are ignored.
     */
    public final void onEventProgress(int resId) {
    }

    @Override
    public final void refresh() {
        reloadData();
    }

    public final void onEventFailed(int resId, String message, Object tag) {
    }

    @Override
    public final void onCitySelected(String city) {
        // Stored under the per-category caption key before reloading, so the city is kept until
        // saveState removes it.
        helper.putString(getCaption(), city);
        municipality = city;
        reloadData();
        if (municipalityText != null) {
            // A blank city shows the All_cities text, the _none_ string in any letter case shows
            // Others, and any other name shows as is.
            municipalityText.setText(AppUtils.isBlank(municipality) ? getString(R.string.All_cities) : municipality.equalsIgnoreCase(getString(R.string._none_)) ? getString(R.string.Others) : municipality);
        }
    }

    @Override
    public final String getSelectedCity() {
        return municipality;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Exceptions from any branch are reported, not thrown.
        try {
            switch (v.getId()) {
                case R.id.upgradeBtn:
                    Context applicationContext = getActivity().getApplicationContext();
                    AppSettings.getInstance(applicationContext);
                    showInfo(AppSettings.getAppName(applicationContext));
                    return;
                case R.id.cleanITV://delete
                    // Clearing the text goes through the watcher, which empties searchText and
                    // reloads while the search is open.
                    searchEditText.setText("");
                    break;
                case R.id.cancelSearchBtn:
                    resetSearch(true);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    /**
     * Lets the hosting activity handle the click on one of the list's buttons
     */
    void notifyActivityDone() {
        ((BaseMtripActivity) getActivity()).onDone();
    }

    /**
     * Opens the dialog for choosing the municipality
     */
    void showCityFilterDialog() {
        // Uses the child fragment manager so the dialog belongs to this fragment, and passes
        // categoryId along.
        CityFilterDialogFragment.showCityDialog(getChildFragmentManager(), categoryId);
    }

    void openSearchIfClosed() {
        // Skips closeSearch when searchOpen is already true.
        if (!searchOpen) {
            closeSearch();
        }
    }

    /**
     * Shows the search field when the edit text is touched
     */
    boolean onSearchTouch(MotionEvent event) {
        // Only the down event opens the search; returning false lets the edit text still handle
        // the touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            closeSearch();
        }
        return false;
    }

    /**
     * Shows the search field when a printable key other than back is released
     */
    boolean onSearchKey(int keyCode, KeyEvent event) {
        // Opens the search and consumes the event on the release of any non-back key that maps to
        // a character while search is closed; e.g. releasing A opens it, while a key with unicode
        // char 0 does not.
        if (KeyEvent.KEYCODE_BACK != keyCode && event.getAction() == KeyEvent.ACTION_UP && !searchOpen
                && event.getUnicodeChar() != 0
                && !TextUtils.isEmpty(Character.valueOf((char) event.getUnicodeChar()).toString())) {
            closeSearch();
            return true;
        }
        return false;
    }

    /**
     * Called at progress step 2 with the map button, after the adapter is attached.
     */
    abstract void setupHeader(View view);

    /**
     * Called only when adapter is null; the result must serve the header and spacing decorations.
     */
    abstract SectionedCursorAdapter createAdapter();

    public final LayoutInflater getInflater() {
        // Created lazily from the activity's system service and cached until onDestroy clears it.
        if (layoutInflater == null) {
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return layoutInflater;
    }


    /**
     * Save important data
     */
    protected final void saveState() {
        // Clears the five settings keys that hold this screen's state.
        helper.removeKeys(searchOpenKey(), messageKey(), getSubtitle(), getAddress(), getCaption());
    }

    public final void onEventResult(int resId, String message, Object tag) {
    }

    /**
     * Receive the location
     */
    @Override
    public final void onLocationReceived(int resultCode, int totalErrors, Location location) {

        // Null locations and ones MapUtils treats as the same place are dropped, so repeated
        // updates do not restart the query.
        if (isActivityFinishing() || location == null) {
            return;
        }
        if (MapUtils.isSameLocation(currentLocation, location)) {
            return;
        }
        // The new position is stored even during search, but the loader restarts only when search
        // is closed; an open search picks it up on the next keystroke.
        currentLocation = location;
        if (searchOpen) {
            return;
        }
        reloadData();
    }

    @Override
    public void onResume() {
        // Re-enables the display button that onStartLoading disables, whether or not a load
        // finished.
        super.onResume();
        if (displayButton != null) {
            displayButton.setEnabled(true);
        }
    }
}
