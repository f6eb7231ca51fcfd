/*
 * Searches places by name and lists them with rating, category, distance, price and trip markers.
 * Typing in the search field calls search, which stores the query and has a Handler run
 * searchRunnable 700 ms after the last change. The runnable restarts loader 0 with the query in a
 * Bundle; loadInBackground runs LocationCursorQuery on the database, and onLoadFinished swaps the
 * cursor into PoiCursorAdapter and updates the footers. The query and map mode come from the
 * arguments set by newInstance and read in onCreate. Dialog callbacks rerun the current search to
 * refresh the rows, and a row click reports the place through getSearchListener().
 */
package com.velbevik.view.fragment.search;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.LocationCursorQuery;
import com.velbevik.model.Trip;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.PriceIconTextView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.browse.BrowseActions;
import com.velbevik.view.fragment.dialog.AddDialog;
import com.velbevik.view.fragment.dialog.AddPoiDialog;
import com.velbevik.view.fragment.trip2.SubjectListDialog;
import com.velbevik.view.fragment.subject.FacebookSubjectDialog;

public final class SearchPoiFragment extends BaseMtripFragment
        implements LoaderManager.LoaderCallbacks, AddDialog.DialogCallback, AddPoiDialog.PoiDialogListener,
        SubjectListDialog.SubjectSelectionListener, SearchFragment.Refreshable
{
    /**
     * Database id of the main trip, -3 until the first background load sets it. A row is marked
     * visited only when its visit belongs to this trip.
     */
    private int selectedId = -3;
    /**
     * Set once selectedId is loaded, so later loads do not read the main trip again.
     */
    private boolean dataLoaded = false;

    View waitingView;
    EditText searchEditText;
    private View clearButton;
    private ListView listView;
    private LayoutInflater inflater;
    private PoiCursorAdapter adapter;

    /**
     * Read from the "KY_MAP_MODE" argument in onCreate; decides whether the POI footer is added
     * and managed.
     */
    private boolean mapMode;
    /**
     * Latest search text. searchRunnable reads it when it fires, so only the most recent text is
     * loaded.
     */
    String query;
    /**
     * Used by bindView for distances and passed to LocationCursorQuery; while it is null, every
     * row's distance text is empty.
     */
    private Location location;
    private boolean useMetric;

    //footer
    private View poiFooter;
    /**
     * Both footers are inflated in onViewCreated, but only the street footer is added when mapMode
     * is false.
     */
    private View streetFooter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.search_poi_fragment_new, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Read once per view and used by bindView to format distances.
        useMetric = AppPreferences.usesMetricUnits(getActivity().getApplicationContext());

        waitingView = view.findViewById(R.id.waitingPB);
        searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        clearButton = view.findViewById(R.id.cleanITV);
        clearButton.setOnClickListener(new ClearClickListener(this));
        // The clear button starts GONE; after that, onTextChanged switches it between INVISIBLE
        // and VISIBLE.
        clearButton.setVisibility(View.GONE);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if (waitingView != null) {
                    waitingView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (isActivityFinishing()) {
                    return;
                }

                // Each text change stores the text and schedules a search; an empty text hides the
                // clear button.
                boolean empty = AndroidUtils.isEmptyText(s);
                if (clearButton != null) {
                    clearButton.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
                }
                query = s.toString();
                search(query);
            }

            @Override
            public final void afterTextChanged(Editable s)
            {
                if (waitingView != null) {
                    waitingView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Setting the saved query fires the TextWatcher, which schedules the first search. A blank
        // query leaves the field and the list empty until the user types.
        if (!AppUtils.isBlank(query)) {
            searchEditText.setText(query);
        }

        listView = (ListView) view.findViewById(R.id.poinOfInterestLV);
        listView.setOnItemClickListener(new PoiItemClickListener(this));

        // The footers are inflated against listView without being attached, then added with
        // addFooterView before setAdapter is called.
        poiFooter = getInflater().inflate(R.layout.more_search_poi_list_activity_footer_view, listView, false);
        streetFooter = getInflater().inflate(R.layout.more_search_street_list_activity_footer_view, listView, false);
        if (mapMode) {
            listView.addFooterView(poiFooter);
        }
        listView.addFooterView(streetFooter);
        // The inner hackFooterToHideLL layouts start hidden. updateFooterVisibility shows the POI
        // one later, when a map-mode search returns no rows.
        streetFooter.findViewById(R.id.hackFooterToHideLL).setVisibility(View.GONE);
        poiFooter.findViewById(R.id.hackFooterToHideLL).setVisibility(View.GONE);
        poiFooter.findViewById(R.id.searchAddPoiBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                FacebookSubjectDialog.show(getChildFragmentManager());
            }
        });
        adapter = new PoiCursorAdapter();
        listView.setAdapter(adapter);

        // Only the page the user can see takes focus now; other pages get it later through
        // showKeyboard.
        if (getUserVisibleHint()) {
            UiHelper.focusEditText(searchEditText);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        AnalyticsLogger.logActivityView("Search POI");
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data)
    {
        Cursor cursor = (Cursor) data;
        // The overridden swapCursor resolves column indices before the adapter uses the new
        // cursor; setAdapter is then called again with the same adapter.
        adapter.swapCursor(cursor);
        listView.setAdapter(adapter);
        updateFooterVisibility();
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, final Bundle args)
    {
        return new AsyncCursorLoader(getActivity())
        {
            @Override
            protected final void onStartLoading()
            {
                super.onStartLoading();
            }

            @Override
            public final Object loadInBackground()
            {
                // The main trip is read on the loader's background thread, on the first load only.
                if(!dataLoaded) {
                    selectedId = Trip.loadMainTrip(SearchPoiFragment.this.getDatabase()).dbId;
                    dataLoaded = true;
                }

                String query = args.getString(getQueryKey());
                int blank = AppUtils.isBlank(query) ? 1 : 0;
                // Queries only for non-blank text that differs, ignoring case, from the
                // Search_Poi_or_street_by_name string. Otherwise it returns null, which
                // onLoadFinished swaps in as an empty list. Inside this branch blank is always 0,
                // so the last flag passed is false.
                if (blank == 0 && !query.equalsIgnoreCase(SearchPoiFragment.this.getString(R.string.Search_Poi_or_street_by_name))) {
                    return AndroidUtils.resetCursorPosition(new LocationCursorQuery(location).query(
                            null, -1, null, null, null, SearchPoiFragment.this.getDatabase(), blank, query, 1, null, -1, null, null, -1, blank != 0));
                }
                return null;
            }
        };
    }

    @Override
    public final void onLoaderReset(Loader loader)
    {
        // Drops the cursor so the list stops reading from it, then re-evaluates the footers with
        // an empty adapter.
        adapter.swapCursor(null);
        updateFooterVisibility();
    }

    /**
     * Hides the spinner. In map mode it shows the POI footer's inner layout only when the adapter
     * has no rows (0 rows gives VISIBLE, 3 rows gives GONE) and keeps the street one hidden.
     * Outside map mode the footers stay as onViewCreated left them.
     */
    private void updateFooterVisibility()
    {
        if (waitingView != null) {
            waitingView.setVisibility(View.INVISIBLE);
        }
        if (mapMode) {
            poiFooter.findViewById(R.id.hackFooterToHideLL).setVisibility(adapter != null && adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
            streetFooter.findViewById(R.id.hackFooterToHideLL).setVisibility(View.GONE);
        }
    }

    public final void search(final String query)
    {
        if (isActivityFinishing()) {
            return;
        }
        this.query = query;
        // Each call cancels the pending run and posts a new one, so typing "cafe" one letter every
        // 200 ms loads once, about 700 ms after the "e". After onDestroy both handler and
        // searchRunnable are null, and the call only stores the query.
        if (handler != null && searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
            handler.postDelayed(searchRunnable, 700);
        }
    }

    private Runnable searchRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // finishing is false past this check, so the loader id is always 0, the id that
            // onDestroy destroys.
            final boolean finishing = isActivityFinishing();
            if (finishing) {
                return;
            }
            Bundle bundle = new Bundle();
            // The query travels in the Bundle under getQueryKey(), where loadInBackground reads
            // it.
            bundle.putString(getQueryKey(), query);
            // restartLoader discards any loader still running for an older query and starts a new
            // one with these args.
            getLoaderManager().restartLoader(finishing ? 1 : 0, bundle, SearchPoiFragment.this);
        }
    };

    private Handler handler = new Handler();

    /**
     * Fetches the activity's LayoutInflater on first use and caches it until onDestroy clears it.
     */
    public final LayoutInflater getInflater()
    {
        if (inflater == null) {
            inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return inflater;
    }

    /**
     * Emptying the field fires the TextWatcher itself. The spinner is then hidden, and a search
     * for "" is scheduled, which loads no rows because blank text returns null.
     */
    static void clearSearch(SearchPoiFragment fragment)
    {
        fragment.searchEditText.setText("");
        fragment.waitingView.setVisibility(View.INVISIBLE);
        fragment.search("");
    }

    /**
     * Clicks on views without a PoiViewHolder tag are ignored. Rows built by newView always carry
     * one, and the ids reported are those last set by bindView.
     */
    static void openPoi(SearchPoiFragment fragment, View view, int position)
    {
        Object tag = view.getTag();
        if (tag != null && tag instanceof PoiViewHolder) {
            PoiViewHolder holder = (PoiViewHolder) tag;
            fragment.getSearchListener().onPoiSelected(holder.poiId, position, holder.subjectId, fragment.query);
        }
    }

    private final class PoiCursorAdapter extends ResourceCursorAdapter
    {
        /**
         * Column indices are resolved by name for each new cursor; getColumnIndex gives -1 for a
         * name the cursor lacks. All of them stay 0 until the first non-null cursor arrives.
         */
        private int distanceCol, categoryColumn, ratingColumn, latitudeColumn, longitudeColumn,
            subjectIdColumn, favoriteColumn, pictureColumn, pictureIdColumn, visitedColumn, visitTripColumn,
            usedInTripColumn, poiIdColumn, priceRangeColumn, distanceColumn, municipalityColumn,
            cityAreaColumn, nameColumn, symbolColumn, hasYelpColumn;
        /**
         * Read once from SettingsManager's notificationsEnabled and passed to
         * BrowseActions.bindCursorText for the city area text.
         */
        private final boolean showCityArea;

        public PoiCursorAdapter()
        {
            super(getActivity().getApplicationContext(), R.layout.more_search_poi_list_activity_row, null, 0);
            // Passing null resolves nothing; the cursor arrives later through swapCursor.
            resolveColumns(null);
            showCityArea = SettingsManager.fromContext(getActivity().getApplicationContext()).notificationsEnabled;
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Each row gets a PoiViewHolder tag, so bindView and openPoi can reach its views and
            // ids without lookups.
            View v = getInflater().inflate(R.layout.more_search_poi_list_activity_row, null, false);
            v.setTag(new PoiViewHolder(v));
            return v;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor)
        {
            final PoiViewHolder holder = (PoiViewHolder) view.getTag();
            // poiId is read from the index held in distanceCol, which resolveColumns sets from the
            // "_id" column.
            holder.poiId = cursor.getInt(distanceCol);
            holder.distanceText.setVisibility(View.VISIBLE);
            String poiName = cursor.getString(nameColumn);
            // A row is visited only when its visit flag is 1 and that visit's trip is the main
            // trip in selectedId; visits in other trips are not marked.
            boolean visited = cursor.getInt(visitedColumn) == 1 && selectedId == cursor.getInt(visitTripColumn);
            holder.subjectId = cursor.getInt(subjectIdColumn);

            holder.photoView.defaultText = cursor.getString(symbolColumn);
            ImageLoader.load(holder.photoView, cursor.getString(pictureColumn), cursor.getInt(pictureIdColumn));

            if (visited) {
                holder.visitedText.setVisibility(View.VISIBLE);
            } else {
                holder.visitedText.setVisibility(View.INVISIBLE);
            }

            holder.titleText.setText(poiName);
            holder.ratingView.setVisibility(View.VISIBLE);
            holder.ratingView.setRating(cursor.getFloat(ratingColumn));

            // Favorite is read as a float, and only an exact 1.0 shows the marker.
            if (cursor.getFloat(favoriteColumn) == 1.0f) {
                holder.favoriteView.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteView.setVisibility(View.INVISIBLE);
            }

            holder.useInTripView.setVisibility(cursor.getInt(usedInTripColumn) == 1 ? View.VISIBLE : View.INVISIBLE);

            holder.addressText.setText(cursor.getString(categoryColumn));
            BrowseActions.bindCursorText(holder.cityAreaText, showCityArea, cursor, municipalityColumn, cityAreaColumn);

            // distance
            if (location != null && this.distanceColumn != -1) {
                // With location set and a distance column in the cursor, the column's angular
                // value is converted to meters. When the column is missing (-1), the next branch
                // computes meters from the row's latitude and longitude against location, and
                // without a location the text is empty.
                double angular = cursor.getDouble(this.distanceColumn);
                double meters = MapUtils.angularToMeters(angular);
                String distance = MapUtils.formatDistance(context, meters, useMetric);

                holder.distanceText.setText(distance);
            } else if (location != null) {
                double poiLongitude = cursor.getDouble(longitudeColumn);
                double poiLatitude = cursor.getDouble(latitudeColumn);
                double meters = MapUtils.distanceMeters(location.getLatitude(), location.getLongitude(), poiLatitude, poiLongitude);
                String distance = MapUtils.formatDistance(context, meters, useMetric);

                holder.distanceText.setText(distance);
            } else {
                holder.distanceText.setText("");
            }

            // A price level above 0 shows the price view at that level; 0 or less hides it with
            // INVISIBLE, so it keeps its space.
            int priceRangeValue = cursor.getInt(priceRangeColumn);
            // price
            if (priceRangeValue > 0) {
                holder.priceRangeView.setLevel(priceRangeValue, false);
                holder.priceRangeView.setVisibility(View.VISIBLE);
            } else {
                holder.priceRangeView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public final void changeCursor(Cursor cursor)
        {
            // Once the activity is finishing, cursor changes are ignored and the current cursor
            // stays.
            if (isActivityFinishing()) {
                return;
            }
            resolveColumns(cursor);
            super.changeCursor(cursor);
        }

        @Override
        public final Cursor swapCursor(Cursor newCursor)
        {
            resolveColumns(newCursor);
            return super.swapCursor(newCursor);
        }

        /**
         * The previous indices are kept when the new cursor is null or the activity is finishing,
         * so swapping in null leaves them unchanged.
         */
        private void resolveColumns(Cursor cursor)
        {
            if (cursor != null && !isActivityFinishing()) {
                distanceCol = cursor.getColumnIndex("_id");
                municipalityColumn = cursor.getColumnIndex("ZA_ZMUNICIPALITY");
                pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
                nameColumn = cursor.getColumnIndex("ZA_ZNAME");
                ratingColumn = cursor.getColumnIndex("ZA_ZRATING");
                categoryColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
                distanceColumn = cursor.getColumnIndex("ZA_ZDISTANCE");
                latitudeColumn = cursor.getColumnIndex("ZA_ZLATITUDE");
                longitudeColumn = cursor.getColumnIndex("ZA_ZLONGITUDE");
                priceRangeColumn = cursor.getColumnIndex("ZA_ZPRICERANGE");
                usedInTripColumn = cursor.getColumnIndex("ZA_ZUSEDINTRIP");
                cityAreaColumn = cursor.getColumnIndex("ZCITYAREA_ZNAME");
                subjectIdColumn = cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP");
                poiIdColumn = cursor.getColumnIndex("ZA_ZIDMTRIP");
                favoriteColumn = cursor.getColumnIndex("ZA_ZFAVORITE");
                visitedColumn = cursor.getColumnIndex("ZPOIVISIT_ZVISITED");
                visitTripColumn = cursor.getColumnIndex("ZPOIVISIT_ZTRIP");
                symbolColumn = cursor.getColumnIndex("ZSYMBOL");
                hasYelpColumn = cursor.getColumnIndex("ZA_HAS_YELP");
                pictureIdColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
            }
        }
    }

    /**
     * Holds the row's child views plus the ids that bindView sets and openPoi reads on click.
     */
    static final class PoiViewHolder
    {
        public int subjectId;
        public int poiId;
        public TextView cityAreaText;
        public final TextView distanceText;
        public final TextView titleText;
        public RatingTextView ratingView;
        public final TextView addressText;
        public PriceIconTextView priceRangeView;
        public View favoriteView;
        public View useInTripView;
        public final PositionImageView photoView;
        public final TextView visitedText;
        public final TextView chevronText;

        public PoiViewHolder(View view)
        {
            cityAreaText = (TextView) view.findViewById(R.id.cityAreaTV);
            distanceText = (TextView) view.findViewById(R.id.poiDistanceTV);
            titleText = (TextView) view.findViewById(R.id.poiTitleTV);
            ratingView = (RatingTextView) view.findViewById(R.id.poiRatingBarRB);
            addressText = (TextView) view.findViewById(R.id.poiAdressTV);
            priceRangeView = (PriceIconTextView) view.findViewById(R.id.priceRangeIV);
            favoriteView = view.findViewById(R.id.favoriteIV);
            useInTripView = view.findViewById(R.id.useInTripIV);
            photoView = (PositionImageView) view.findViewById(R.id.photoIV);
            visitedText = (TextView) view.findViewById(R.id.checkVisiteIV);
            chevronText = (TextView) view.findViewById(R.id.chevronTV);
        }
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        // Destroys loader 0, the only id searchRunnable uses, and clears references. Because
        // handler and searchRunnable are cleared, later search calls skip scheduling.
        getLoaderManager().destroyLoader(0);
        inflater = null;
        adapter = null;
        query = null;
        listView = null;
        location = null;
        handler = null;
        streetFooter = null;
        poiFooter = null;
        searchRunnable = null;
    }

    /**
     * Puts the query under getQueryKey() and always sets "KY_MAP_MODE" to true, so fragments built
     * here add and manage the POI footer.
     */
    public static SearchPoiFragment newInstance(final String query)
    {
        SearchPoiFragment fragment = new SearchPoiFragment();
        Bundle args = new Bundle();
        args.putString(getQueryKey(), query);
        args.putBoolean("KY_MAP_MODE", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * SearchFragment's pager adapter calls this on each data change; it does nothing once the
     * activity is finishing.
     */
    @Override
    public final void showKeyboard()
    {
        if (isActivityFinishing()) {
            return;
        }
        UiHelper.focusEditText(searchEditText);
    }

    /**
     * Each save, delete, add or list change reruns the current query through the 700 ms delay, so
     * the rows show updated markers.
     */
    @Override
    public final void onPoiSaved(int poiId, boolean favorite)
    {
        search(query);
    }

    @Override
    public final void onPoiDeleted()
    {
        search(query);
    }

    /** A place was added to the trip: the rows show it. */
    @Override
    public final void onAddPoi()
    {
        search(query);
    }

    @Override
    public final void onSubjectSelected(int id)
    {
        // Picking a subject opens AddDialog for that subject in this fragment's child fragment
        // manager.
        AddDialog.show(getChildFragmentManager(), id);
    }

    public final void onListChanged()
    {
        search(query);
    }

    public final void onPoiPicked(int poiId, int subjectId, boolean addFlag)
    {
        // Opens the add-place dialog for the picked place and subject with -1 for the other ids;
        // addFlag is not forwarded.
        Navigator.showAddPoiDialog(-1, poiId, subjectId, -1, getChildFragmentManager(), false);
    }

    public static String getQueryKey()
    {
        return "facebook-session";
    }
    /**
     * Runs before onViewCreated, so query and mapMode are ready when the view restores the text
     * and adds the footers. Without arguments, both keep their defaults.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            query = args.getString(getQueryKey());
            mapMode = args.getBoolean("KY_MAP_MODE");
        }
    }
}
