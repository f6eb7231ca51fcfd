/*
 * Lets the user set options for automatic itinerary generation and then launches it. initServices
 * wires the views and restores the favorites, regeneration and intensity choices from preferences.
 * It also starts a background task that puts the main trip's dates and the current day's stay into
 * the date fragment, and starts loader 0, whose category cursor feeds CategoryAdapter with one
 * intensity seek bar per category. Each switch and seek bar writes its preference when it changes
 * or is released. The launch button shows a cancellable wait dialog and runs loadTask on a new
 * thread; onItineraryGenerated then closes the dialog and leaves the screen unless
 * ItineraryPlanner.cancelled was set.
 */
package com.velbevik.view.trip;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.constants.ActionType;
import com.velbevik.core.GuideLauncher;
import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.metro.ItineraryPlanner;
import com.velbevik.model.TripClauses;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.dialog.AddDialog;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.ProgressDialogFragment;
import com.velbevik.view.fragment.dialog.StartingPointDialog;
import com.velbevik.view.fragment.map.MapPicker;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.trip.dialog.AccommodationDialog;

import java.util.HashMap;

public class TripGeniusActivity extends BaseMtripActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, SwitchButton.OnCheckedChangeListener, AddDialog.DialogCallback,
        StartingPointDialog.StartingPointListener, AlertDialogFragment.AlertDialogListener, MapPicker.Listener {
    /**
     * Set in initServices from two settings flags. When false, the stay button and separator are
     * hidden and the background task does not load a stay name.
     */
    boolean accommodationEnabled;

    TextView accommodationText;

    TowDateFragment dateFragment;

    /**
     * True when PointOfInterest.hasFavorite finds a favorite. It is written on the background
     * thread and later enables or disables the only-favorites switch and its helper view.
     */
    boolean genieEnabled;

    View helperOnlyFavView;

    /**
     * Saved KY_IS_ONLY_FAV preference, forced to false when no favorite exists. When true,
     * generateItinerary uses favorite mode 2 and ignores the include-favorites preference.
     */
    boolean onlyFavorite;

    SwitchButton onlyFavoriteSwitch;



    private LinearListView categoryList;

    private View favoriteTypeView;

    private View separatorFavView;

    private View separatorView;

    private TextView startPointText;

    /**
     * Null means the start is the stay or a map pick still pending; setCustomLocation and
     * setStartLocation fill it in.
     */
    Location startLocation;

    /**
     * Posted to the UI thread by generateItinerary and cleared in onDestroy.
     */
    Runnable uiCallback = new BaseDateFragment(this);

    /**
     * Created in initServices and started on a new Thread for each launch click.
     */
    private Runnable loadTask;
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Ignores a result that arrives after finish() or after onDestroy cleared categoryList. A
        // null cursor empties the list instead of building an adapter.
        Cursor o = data;
        boolean activityRunning = !isFinishing();
        if (activityRunning && this.categoryList != null) {
            if (o == null) this.categoryList.setAdapter(null);
            else this.categoryList.setAdapter(new CategoryAdapter(o, (byte) 0));
        }
    }

    /**
     * Drops the adapter so the list no longer holds the cursor the loader is about to release.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        if (this.categoryList != null) this.categoryList.setAdapter(null);
    }

    /**
     * The loader id and bundle are not used: this activity only starts loader 0.
     */
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new AsyncCursorLoader(this) {
            @Override
            public final Object loadInBackground() {
                return AndroidUtils.resetCursorPosition(TripClauses.queryGeniusCategories(TripDao.getInstance(TripGeniusActivity.this.getApplicationContext())));
            }
        };
    }

    /**
     * Order matters: the layout must be set before any findViewById, and the preference-backed
     * switches get their checked state before their listeners are attached, so restoring them does
     * not write the preferences back.
     */
    protected final void initServices(Bundle savedInstanceState) {
        super.initServices(savedInstanceState);
        setContentView(R.layout.trip_genius_activity);

        AnalyticsLogger.logActivityView("Genius");

        TripDao.getInstance(getApplicationContext());

        this.loadTask = new ItineraryGenerationRunnable(this);

        this.separatorView = findViewById(R.id.separatorLL);
        this.separatorFavView = findViewById(R.id.separatorLLFav);
        this.favoriteTypeView = findViewById(R.id.favoriteTypeLL);

        findViewById(R.id.launchBtn).setOnClickListener(this);
        this.categoryList = (LinearListView) findViewById(R.id.categoriesPrefLV);
        this.accommodationText = (TextView) findViewById(R.id.selectedAccommodationTV);

        this.dateFragment = (TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.dateFragment);
        SettingsManager sManager = SettingsManager.fromContext(getApplicationContext());
        // The stay controls show when either of these two settings flags is on.
        this.accommodationEnabled = sManager.darkModeEnabled || sManager.keepScreenOn;

        if (!this.accommodationEnabled) this.hideAccommodationViews();
        else findViewById(R.id.selectedAccommodationBtn).setOnClickListener(new BaseDialogFragment(this));

        // onlyFavorite is only updated later by the background task, so these views are shown
        // here. onPostExecute's setChecked then drives the listener that hides them when needed.
        this.categoryList.setVisibility(this.onlyFavorite ? View.GONE : View.VISIBLE);
        this.separatorFavView.setVisibility(this.onlyFavorite ? View.GONE : View.VISIBLE);
        this.favoriteTypeView.setVisibility(this.onlyFavorite ? View.GONE : View.VISIBLE);

        SwitchButton includeSbutton = (SwitchButton) findViewById(R.id.favoriteSB);
        // The preference defaults to 1 when unset, so favorites are included unless the user
        // turned the switch off.
        int itio = AppPreferences.getIntPrefOr(this.getApplicationContext(), "U_DO_INCLUDE_FAVORITES", 1);
        includeSbutton.setChecked(itio == 1);
        includeSbutton.setOnCheckedChangeListener(this);

        SwitchButton sb1 = (SwitchButton) this.findViewById(R.id.overwriteVisitSB);
        sb1.setChecked(AppPreferences.getIntPrefOr(this.getApplicationContext(), "U_DO_REGENERATE", 1) == 1);
        sb1.setOnCheckedChangeListener(this);

        this.onlyFavoriteSwitch = (SwitchButton) this.findViewById(R.id.onlyUsedFavorite);
        this.onlyFavoriteSwitch.setOnCheckedChangeListener(this);

        this.helperOnlyFavView = findViewById(R.id.helperOnlyUseFav);

        findViewById(R.id.selectedStartingPointBtn).setVisibility(View.GONE);
        findViewById(R.id.separatorLLStartingPoinTrue).setVisibility(View.GONE);

        final TextView visitIntensityTextView = (TextView) findViewById(R.id.visitIntensityValueTV);

        double minDo;
        try {
            // Reads the lowest visit intensity from a string resource. If parsing fails, the error
            // is reported without crashing and 0.85 is used.
            minDo = (double) Double.valueOf(this.getString(R.string.mtrip_min_do_intensity));
        } catch (Exception exc) {
            AndroidUtils.reportException(exc, false);
            minDo = (double) 0.85;
        }

        final double minDoIntensity = minDo;

        float previousVisitIntensityValue = AppPreferences.getFloatPref(this.getApplicationContext(),
                "U_DO_INTENSITY", 1.0f);
        SeekBar visitIntensitySeekBar = (SeekBar) findViewById(R.id.visitIntensitySB);
        // Maps the saved intensity to seek bar steps at 120 steps per unit. For example, with the
        // 0.85 fallback and the default 1.0, (1.0 − 0.85) × 120 gives progress 18.
        visitIntensitySeekBar.setProgress((int) ((previousVisitIntensityValue - minDoIntensity) * 120));

        final int max = visitIntensitySeekBar.getMax();
        // Sets the label once for the restored position, because setProgress ran before the
        // listener was attached.
        updateIntensityLabel(visitIntensityTextView, visitIntensitySeekBar.getProgress(), max);
        visitIntensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateIntensityLabel(visitIntensityTextView, progress, max);
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // Saves only when the drag ends, using the inverse of the mapping above. Progress
                // 18 becomes 0.85 + 18/120 = 1.0.
                AppPreferences.setFloatPref(TripGeniusActivity.this.getApplicationContext(),
                        "U_DO_INTENSITY", (float) (minDoIntensity + (double) seekBar.getProgress() / 120));
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
                ;
            }
        });

        (new AsyncTask() {

            // Returns null when there is no main trip or on any error. Otherwise it returns
            // {start, end}, plus a third element with the stay name when stays are on and one
            // exists for today.
            protected final Object doInBackground(Object[] args) {
                Object o;
                try {
                    TripDao localTripDao = TripDao.getInstance(TripGeniusActivity.this.getApplicationContext());
                    TripGeniusActivity.this.genieEnabled = PointOfInterest.hasFavorite(localTripDao);
                    // Depends on genieEnabled having been set on the line above.
                    TripGeniusActivity.this.onlyFavorite = TripGeniusActivity.this.preferences.getBooleanPref(
                            "KY_IS_ONLY_FAV") && TripGeniusActivity.this.genieEnabled;

                    TripGeniusActivity.this.getApplicationContext();
                    SettingsManager.getSingleton();
                    Trip t = Trip.loadMainTrip(localTripDao);
                    if (t == null)
                        o = null;
                    else {
                        if (TripGeniusActivity.this.accommodationEnabled) {
                            PointOfInterest location = PointOfInterest.loadForCurrentDay(localTripDao);
                            if (location != null) {
                                return new Object[]{t.getStartMillis(), t.getEndMillis(), location.name};

                            }
                        }
                        return new Object[]{t.getStartMillis(), t.getEndMillis()};
                    }
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    o = null;
                }
                return o;
            }

            protected final void onPostExecute(Object object) {
                Object[] arrayOfDates = (Object[]) object;
                super.onPostExecute(arrayOfDates);
                // The null checks skip the update after onDestroy has cleared the views. When
                // there is no main trip, nothing here runs, so the only-favorites switch keeps its
                // layout state.
                if (arrayOfDates != null && !isFinishing() && TripGeniusActivity.this.onlyFavoriteSwitch != null && TripGeniusActivity
                        .this.helperOnlyFavView != null && TripGeniusActivity.this.dateFragment != null &&
                        TripGeniusActivity.this.accommodationText != null) {
                    try {
                        // Checking the switch triggers onCheckedChanged, which also writes
                        // KY_IS_ONLY_FAV and updates the favorite views.
                        TripGeniusActivity.this.onlyFavoriteSwitch.setChecked(TripGeniusActivity.this.onlyFavorite);
                        TripGeniusActivity.this.onlyFavoriteSwitch.setEnabled(TripGeniusActivity.this.genieEnabled);
                        TripGeniusActivity.this.helperOnlyFavView.setEnabled(TripGeniusActivity.this.genieEnabled);
                        // The dates travel as boxed objects and are parsed back to long through
                        // their string form.
                        TripGeniusActivity.this.dateFragment.updateDates(Long.valueOf(((arrayOfDates)[0]).toString()).longValue
                                (), Long
                                .valueOf(((arrayOfDates)[1]).toString()).longValue(), true, TripGeniusActivity.this
                                .getApplicationContext());
                        if (TripGeniusActivity.this.accommodationEnabled) {
                            // A known stay name replaces the prompt and hides the button for
                            // choosing a stay. A missing or blank name leaves the prompt text.
                            if (arrayOfDates.length == 3 && !AppUtils.isBlank(arrayOfDates[2].toString())) {
                                TripGeniusActivity.this.accommodationText.setText(arrayOfDates[2].toString());
                                TripGeniusActivity.this.hideAccommodationViews();
                            } else
                                TripGeniusActivity.this.accommodationText.setText(R.string.Specify_your_accommodation);
                        }
                    } catch (Exception e) {
                        AndroidUtils.reportException(e, false);
                        return;
                    }
                }
            }

        }).execute(new Void[0]);
        this.getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Splits the bar into thirds using integer division. With max 90, the threshold is 30:
     * progress 30 shows low, 45 shows middle and 61 shows high. A progress equal to the threshold
     * falls in the first branch.
     */
    private static void updateIntensityLabel(TextView textView, int progress, int max) {
        int threehold = max / 3;
        if (progress <= threehold) textView.setText(R.string.low);
        else if (progress >= threehold && progress <= threehold * 2) textView.setText(R.string.middle);
        else textView.setText(R.string.high);
    }

    final void hideAccommodationViews() {
        findViewById(R.id.separatorLLAccoTrue).setVisibility(View.GONE);
        findViewById(R.id.selectedAccommodationBtn).setVisibility(View.GONE);
    }

    /** The place just added is the stay: its button is no longer needed. */
    @Override
    public final void onAddPoi() {
        if (!isFinishing() && accommodationEnabled) hideAccommodationViews();
    }

    @Override
    public final void handleBackPressed() {
        // 0 is Activity.RESULT_CANCELED, so the caller can tell a back press from a finished
        // itinerary.
        this.setResult(0);
        this.finish();
    }

    /**
     * The listener is shared by three switches, so the switch id decides which preference is
     * written. Ids not listed here are ignored.
     */
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        boolean newValue = isChecked;
        if (compoundButton != null) {
            int id = compoundButton.getId();
            switch (id) {
                case R.id.favoriteSB:
                    AppPreferences.setIntPref(this.getApplicationContext(), "U_DO_INCLUDE_FAVORITES", newValue ? 1 : 0);
                    break;
                case R.id.onlyUsedFavorite:

                    // Turning on only-favorites hides the category intensities and favorite-type
                    // options, because generateItinerary then ignores them.
                    this.separatorView.setVisibility(newValue ? View.GONE : View.VISIBLE);
                    this.separatorFavView.setVisibility(newValue ? View.GONE : View.VISIBLE);
                    this.favoriteTypeView.setVisibility(newValue ? View.GONE : View.VISIBLE);

                    this.preferences.putBoolean("KY_IS_ONLY_FAV", newValue);
                    this.onlyFavorite = newValue;
                    this.categoryList.setVisibility(newValue ? View.GONE : View.VISIBLE);
                    break;
                case R.id.overwriteVisitSB:

                    AppPreferences.setIntPref(this.getApplicationContext(), "U_DO_REGENERATE", newValue ? 1 : 0);
                    break;
            }
        }
    }

    /**
     * Only event 1040 is handled. Button 900000 or 12111111 falls through to the background stay
     * check. 12111112 opens AddDialog with request 900000, 12111113 opens guide options with
     * request 900001, and any other code does nothing.
     */
    public final void onDialogAction(int eventId, int buttonCode) {
        if (eventId == 1040) {
            if (buttonCode != 900000) {
                switch (buttonCode) {
                    case 12111111:
                        break;
                    case 12111112:
                        AddDialog.show(this.getSupportFragmentManager(), 900000);
                        return;
                    case 12111113:
                        GuideLauncher.openGuideOptions(900001, this, false, ActionType.ACCOMODATION_GENIUS);
                        return;
                    default:
                        return;
                }
            }
            // Checks in the background whether an accommodation exists before launching the genius flow
            new AsyncTask() {
                @Override
                protected final void onPostExecute(Object result) {
                    Boolean hasAccommodation = (Boolean) result;
                    super.onPostExecute(hasAccommodation);
                    if (!TripGeniusActivity.this.isFinishing()) {
                        // With no stay saved, the user is asked to add a private place first.
                        // Otherwise guide options open with request 900000 for the stay flow.
                        if (!hasAccommodation) {
                            Navigator.showAddPoiDialog(-1, 102, 900000, R.string.Private_Place,
                                    TripGeniusActivity.this.getSupportFragmentManager(), false);
                            return;
                        }
                        GuideLauncher.openGuideOptions(900000, TripGeniusActivity.this, true, ActionType.ACCOMODATION_GENIUS);
                    }
                }

                @Override
                protected final Object doInBackground(Object[] args) {
                    return PointOfInterest.hasAccommodationPoi(
                            (Database) TripDao.getInstance(TripGeniusActivity.this.getApplicationContext()));
                }
            }.execute(new Void[0]);
        }
    }

    public final void handleDelayedEvent(int msgKey, String message, Object object) {
        super.handleDelayedEvent(msgKey, message, object);
        // The wait dialog from onClick uses this string id as its key. Dismissing it raises the
        // shared cancel flag that ItineraryPlanner and onItineraryGenerated read.
        if (msgKey == R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary)
            ItineraryPlanner.cancelled =
                true;
    }

    public final void onEventIgnored(int eventId) {
        super.onEventIgnored(eventId);
        // Treats the wait dialog being ignored the same as a cancel.
        if (eventId == R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary)
            ItineraryPlanner.cancelled = true;
    }

    /**
     * All three arguments beyond the event and result code are fixed here, and showOntop is not
     * used.
     */
    public final void showErrorDialog(int eventId, int resultCode, boolean showOntop) {
        Navigator.showAddPoiDialog(-1, eventId, resultCode, R.string.Private_Place, this.getSupportFragmentManager(), false);
    }

    public final void setCustomLocation(double latitude, double longitude) {
        // The provider name only labels the Location; the coordinates come from the map pick.
        this.startLocation = new Location(LocationManager.GPS_PROVIDER);
        this.startLocation.setLatitude(latitude);
        this.startLocation.setLongitude(longitude);
        if (this.startPointText != null) this.startPointText.setText(R.string.Start_from_custom_location);
    }

    public final void setStartLocation(Location location) {
        if (!this.isFinishing()) {
            this.startLocation = location;
            if (this.startPointText != null) this.startPointText.setText(R.string.Start_from_current_location);
        }
    }

    public final void onAccommodationChosen() {
        if (!this.isFinishing()) {
            // A null start location means the trip starts from the stay.
            this.startLocation = null;
            if (this.startPointText != null) this.startPointText.setText(R.string.Start_from_accommodation);
        }
    }

    public final void onLocateOnMap() {
        if (!this.isFinishing()) {
            this.startLocation = null;
            // Clears the label until MapPicker reports a point through setCustomLocation.
            if (this.startPointText != null) this.startPointText.setText("");
            MapPicker.showPicker(this.getSupportFragmentManager());
        }
    }

    protected final void onDestroy() {
        super.onDestroy();
        // Destroys the loader that initServices started with the same id 0. The view fields are
        // then nulled so late async callbacks fail their null checks instead of touching a dead
        // layout.
        this.getSupportLoaderManager().destroyLoader(0);
        this.dateFragment = null;
        this.loadTask = null;
        this.categoryList = null;
        this.separatorView = null;

        this.uiCallback = null;
        this.separatorFavView = null;
        this.favoriteTypeView = null;
        this.accommodationText = null;
        this.onlyFavoriteSwitch = null;
        this.helperOnlyFavView = null;

        this.startPointText = null;
        this.startLocation = null;
    }

    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.launchBtn:

                this.getApplicationContext();
                AnalyticsLogger.logUserAction("Genius start");
                // The last argument is the key that handleDelayedEvent and onEventIgnored compare
                // against to detect a cancel.
                Navigator.showMessageDialog(this.getSupportFragmentManager(), this.getString(R.string.Cancel), this.getString(R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary), R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary);
                // Generation runs on a plain thread, not an AsyncTask, so a new thread starts on
                // every click.
                new Thread(this.loadTask).start();
                break;
            case R.id.selectedStartingPointBtn:
                StartingPointDialog.openDialog(this.getSupportFragmentManager());
                break;
        }

    }

    // Runs on the UI thread once the itinerary generation has finished
    static void onItineraryGenerated(TripGeniusActivity activity) {
        // ItineraryPlanner.cancelled is static, so a cancelled run leaves the screen open with the
        // dialog dismissed.
        if (!activity.isFinishing()) {
            ProgressDialogFragment.dismissDialog(activity.getSupportFragmentManager());
            if (!ItineraryPlanner.cancelled) {
                activity.sendAnalyticsEvent("Itinerary", "create", "Genius", true);
                // In the stay flow the session action is cleared, and the trip or map opens
                // instead of returning a result. Otherwise −1 (Activity.RESULT_OK) reports success
                // to the caller.
                if (AppSession.getInstance().currentAction == ActionType.ACCOMODATION_GENIUS) {
                    AppSession.getInstance().currentAction = null;
                    Navigator.openTripOrMap((Context) activity, true);
                    return;
                }
                activity.setResult(-1);
                activity.finish();
            }
        }
    }

    // Runs on a background thread and generates the itinerary for the selected dates
    static void generateItinerary(TripGeniusActivity activity) {
        // Any failure is only reported, so uiCallback is still posted below and the wait dialog
        // always gets dismissed.
        try {
            Context applicationContext = activity.getApplicationContext();
            TripDao tripDao = TripDao.getInstance(activity.getApplicationContext());
            long startTime = activity.dateFragment.getArrivalMillis();
            long endTime = activity.dateFragment.getDepartureMillis();
            // Mode 2 means only favorites. Otherwise the include-favorites preference gives 1
            // (default) or 0.
            int favoriteMode = activity.onlyFavorite ? 2
                    : AppPreferences.getIntPrefOr(activity.getApplicationContext(), "U_DO_INCLUDE_FAVORITES", 1);
            if (activity.startLocation != null) {
                Location location = activity.startLocation;
                new org.mapsforge.geo.GeoCoordinate(location);
            }
            new ItineraryPlanner(applicationContext, tripDao, startTime, endTime, favoriteMode);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
        // Posts back to the UI thread, because this method runs on the worker thread started in
        // onClick.
        activity.runOnUiThread(activity.uiCallback);
    }

    static void showAccommodationDialog(TripGeniusActivity activity) {
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        new AccommodationDialog().show(supportFragmentManager, AccommodationDialog.class.toString());
    }

    /**
     * Wraps the category cursor and caches each category's saved intensity in intensityMap, keyed
     * "U_INTENSITY_" plus the category id, so binding rows does not read preferences.
     */
    private final class CategoryAdapter extends ResourceCursorAdapter {
        private int idColumnIndex;
        private final HashMap<String, Float> intensityMap;
        private int nameColumnIndex;

        private CategoryAdapter(Cursor c) {
            // Flags 0 means the adapter does not register a content observer; new data comes only
            // through the loader.
            super(TripGeniusActivity.this.getApplicationContext(), R.layout.trip_genius_items, c, 0);
            this.intensityMap = new HashMap<String, Float>();
            this.loadColumns(c);
        }

        /**
         * The byte argument is ignored; it only selects this constructor.
         */
        CategoryAdapter(Cursor cursor, byte b) {
            this(cursor);
        }

        public final void bindView(View view, Context context, Cursor cursor) {
            ItemHolder viewHolder = (ItemHolder) view.getTag();
            // The holder's category id is updated on every bind, so a recycled row's seek bar
            // listener saves under the row now shown.
            viewHolder.categoryId = cursor.getInt(this.idColumnIndex);
            String categoryName = cursor.getString(this.nameColumnIndex);
            viewHolder.nameView.setText(categoryName);

            Float value = this.intensityMap.get("U_INTENSITY_" + viewHolder.categoryId);
            // Categories missing from the map default to 2.5, and 24 steps per unit give progress
            // 60.
            if (value == null) value = 2.5f;

            viewHolder.intensitySeek.setProgress((int) (value * 24.0));
        }

        public final View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View view = ((LayoutInflater) context.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.trip_genius_items, viewGroup, false);
            final ItemHolder viewHolder = new ItemHolder(view);

            // One listener per inflated row. It reads the category id from the holder when the
            // drag ends, not when the row is created.
            viewHolder.intensitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    ;
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                    ;
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                    // Writes the preference and updates the cache, so rows bound later show the
                    // new value. Progress 60 is stored as 2.5.
                    AppPreferences.setIntensity(TripGeniusActivity.this.getApplicationContext(), viewHolder.categoryId,
                            (float) (seekBar.getProgress() / 24.0));
                    CategoryAdapter.this.intensityMap.put("U_INTENSITY_" + viewHolder
                            .categoryId, (float) (seekBar.getProgress() / 24.0));
                }

            });
            view.setTag(viewHolder);
            return view;
        }

        private void loadColumns(Cursor cursor) {
            // A null cursor keeps the previous column indexes and cached values.
            if (cursor == null) return;
            this.idColumnIndex = cursor.getColumnIndex("ZCATEGORY_ZIDMTRIP");
            Cursor localCursor = cursor;
            // Walks the cursor from its current position to the end, loading each category's
            // intensity. The cursor is left past its last row.
            while (true) {
                if (localCursor == null | !localCursor.moveToNext()) {
                    // The name column index is read only after the walk finishes.
                    this.nameColumnIndex = cursor.getColumnIndex("ZCATEGORY_ZNAME");
                    return;
                }

                String key = "U_INTENSITY_" + cursor.getInt(this.idColumnIndex);
                this.intensityMap.put(key, AppPreferences.getFloatPref(TripGeniusActivity.this.getApplicationContext(),
                        key, 2.5f));
            }
        }

        public final void changeCursor(Cursor cursor) {
            // Runs before super so the indexes and cache match the new cursor before any row is
            // bound. Old keys stay in the map.
            this.loadColumns(cursor);
            super.changeCursor(cursor);
        }

        public final Cursor swapCursor(Cursor cursor) {
            this.loadColumns(cursor);
            return super.swapCursor(cursor);
        }

        /**
         * Kept as each row view's tag, so bindView only needs view.getTag() to reach the row's
         * views.
         */
        private final class ItemHolder {
            public final TextView nameView;
            public final SeekBar intensitySeek;
            protected Integer categoryId;

            public ItemHolder(View itemView) {
                this.nameView = (TextView) itemView.findViewById(R.id.itemName);
                this.intensitySeek = (SeekBar) itemView.findViewById(R.id.itemSB);
            }
        }
    }

}
