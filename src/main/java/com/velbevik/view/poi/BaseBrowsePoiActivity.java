/*
 * An abstract screen that shows points of interest one per page in a swipeable ViewPager backed by
 * a database cursor, with a banner of share, postcard, Facebook and back buttons above it.
 * initServices builds the views and colors, then a background task resolves the trip, reads the
 * sort field, date range and filters from preferences, and runs the subclass's getPoiQuery; its
 * result feeds PoiPagerAdapter and restores the last saved page. Swipes store the shown POI and
 * position in preferences under keys scoped by getKeyClass and the app name. Scroll positions fade
 * the banner in through updateHeaderAlpha. Button and dialog callbacks act on whichever page is
 * current.
 */
package com.velbevik.view.poi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.config.AppConfig;
import com.velbevik.types.RouteType;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.core.CursorQuery;
import com.velbevik.core.OfflineDataManager;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.City;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.task.ShareIntentTask;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.ArticleInfo;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.adapter.CursorPagerAdapter;
import com.velbevik.view.task.BaseAsyncTask;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.fragment.accommodation.ParentCallbacks;
import com.velbevik.view.fragment.dialog.ShareChoiceDialog;
import com.velbevik.view.fragment.poi.ShareHelper;
import com.velbevik.view.fragment.poidetail.PoiDetailFragment4;
import com.velbevik.view.fragment.poidetail.PoiPagerFragment;

import java.util.ArrayList;
import java.util.Date;

/**
 * Cette classe permet la lecture des POI.
 */
@Deprecated
public abstract class BaseBrowsePoiActivity extends BaseFacebookActivity implements View.OnClickListener, ScrollViewParallaxAnim.OnScrollChangedListener, ParentCallbacks, ShareChoiceDialog.ChoiceListener, ArticleInfo {

    /** l'id du trip en cours de lecture */
    protected int currentTripId = -1;

    /** true si l'utilisateur est en train de swiper la page*/
    boolean isPageScrolling = true;

    /** les états des couleurs de texte des boutons */
    int[][] colorStates = new int[][] {
            new int[] { android.R.attr.state_pressed}, // pressed
            new int[] {-android.R.attr.state_enabled}, // disabled
            new int[] { } // default
    };

    /**
     * Color components unpacked once in initServices, so updateHeaderAlpha can rebuild each color
     * with a changing alpha through Color.argb.
     */
    private int bottomBarRed, bottomBarGreen, bottomBarBlue;
    private int topBarRed, topBarGreen, topBarBlue;
    private int shadowRed, shadowGreen, shadowBlue;
    private int textColorPressed, lightGreyColor;

    /**
     * Both are set to the restored page index when the adapter is attached; currentPage is then
     * updated while the user drags.
     */
    private int initialPage, currentPage;

    private TextView shareButton;
    private TextView postcardButton;
    private TextView backButton;
    private TextView shareFacebookButton;


    /**
     * Filled from the location provider in initTripState only when it is still null.
     */
    protected Location location;

    /**
     * Null until the loader's onPostExecute creates it, so getCurrentPoiFragment and
     * getPoiFragment need the load to have finished.
     */
    PoiPagerAdapter pagerAdapter;

    private View waitingView;

    private View bannerView;

    ViewPager pager;

    @Override
    public void onClick(final View v) {
        try {
            if (isFinishing()) return;

            switch (v.getId()) {
                case R.id.shareBtn2:
                    final PointOfInterest poi = getCurrentPoiFragment().getPoi();
                    AsyncTask<Object, ?, Boolean> asyncLoader = new AsyncTask<Object, Object, Boolean>() {
                        @Override
                        protected Boolean doInBackground(final Object[] params) {
                            return false;
                        }

                        @Override
                        protected void onPostExecute(final Boolean result) {
                            super.onPostExecute(result);

                            if (isFinishing()) return;
                            if (poi != null) {
                                if (result) {
                                    ShareChoiceDialog.showShareChoices(getSupportFragmentManager(), poi.poiId);
                                } else {
                                    sendAnalyticsEvent("poi", "share - email", poi.name);
                                    // The share task gets the POI's trip id, a subject of the POI
                                    // name and category joined by " | ", the description or a
                                    // single space when it is null, the name and the picture.
                                    new ShareIntentTask(BaseBrowsePoiActivity.this).execute(poi.mtripId,
                                            City.getPoiName(
                                                    TripDao.getInstance(getApplicationContext()), poi.poiId) + " | " + poi.categoryName,
                                            poi.description != null ? poi.description : " ",
                                            poi.name, poi.picture);
                                }
                            }
                        }
                    };
                    asyncLoader.execute();
                    break;

                case R.id.postcardBtn2:
                    final PointOfInterest cardPoi = getCurrentPoiFragment().getPoi();
                    if (cardPoi != null) {
                        // Opens the postcard screen for the current POI, passing this activity's
                        // intent along; nothing happens when the page has no POI.
                        Navigator.openPostCard(cardPoi.poiId, this, AppConfig.getInstance().browserSection, getIntent());
                    }
                    break;

                case R.id.shareFacebookBtn:
                    sendAnalyticsEvent("poi", "share - facebook", getCurrentPoiFragment().getPoi().name);
                    requestFacebookShare(302);
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            Navigator.startGuideActivity((Context) this);
        }
    }

    /**
     * Retourne la page qui est actuellement affichée
     * @return la page en question
     */
    final synchronized PoiPagerFragment.PoiPage getCurrentPoiFragment() {
        return getPoiFragment(pager.getCurrentItem());
    }

    /**
     * Retourne la page à la position index
     * @param index la position
     * @return la page en question
     */
    public final synchronized PoiPagerFragment.PoiPage getPoiFragment(final int index) {
        return (PoiPagerFragment.PoiPage) pagerAdapter.getFragment(index);
    }

    @Override
    public final void onImportFinished(final Integer totalSize, final Integer downloadedSize, final String cityAddedDescription) {
        // Posts the forwarding to the UI thread, so the page fragment is touched from the main
        // thread whatever thread reports the end of the import.
        runOnUiThread(() -> getCurrentPoiFragment().onImportFinished(totalSize, downloadedSize, cityAddedDescription));
    }

    @Override
    public final void onImportStarted(final int tripId) {
        getCurrentPoiFragment().onImportStarted(tripId);
    }

    @Override
    public final void handleDelayedEvent(final int messageId, final String poiName, final Object positive) {
        // Only the answer to the open-in-Maps question is handled here; every other message id
        // goes to the base class.
        if (messageId == R.string.Do_you_want_to_show_this_location_in_the_Maps_application__) {
            final PoiPagerFragment.PoiPage poiPage = getCurrentPoiFragment();
            if (poiPage == null) return;

            final PointOfInterest poi = poiPage.getPoi();
            if (checkInternet() && poi != null) {
                // Builds a maps query URL whose q parameter is latitude and longitude joined by a
                // comma; for example 12.5 and -70.0 give q=12.5,-70.0. It is opened only when
                // checkInternet passes and the page has a POI.
                final StringBuilder buffer = new StringBuilder()
                        .append("https://maps.google.com/maps?q=")
                        .append(String.valueOf(poi.getLatitude()).replace(',', '.')) // latitude
                        .append(',')
                        .append(String.valueOf(poi.getLongitude()).replace(',', '.')); // longitude
                Navigator.openUrlInBrowser(buffer.toString(), this);
            }
        } else {
            super.handleDelayedEvent(messageId, poiName, positive);
        }
    }

    @Override
    public final void onLocationUpdate() {
        super.onLocationUpdate();
        // After the base class has taken the new location, an offline data download for the
        // current place is started.
        OfflineDataManager.startCurrentLocationDownload(this);
    }

    /**
     * Listener du ViewPager : mémorise la page courante et met à jour le bandeau
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            // Both branches apply the same rule: once the drag is more than 5% toward the next
            // page, the next page counts as current. For example position 3 with offset 0.2 makes
            // currentPage 4, while offset 0.01 keeps it at 3.
            if (position == initialPage) {
                if (positionOffset > 0.05) {
                    if (position + 1 != currentPage) {
                        currentPage = position + 1;
                        return;
                    }
                } else if (position != currentPage) {
                    currentPage = position;
                    return;
                }
            } else {
                if (positionOffset > 0.05) {
                    if (position + 1 != currentPage) {
                        currentPage = position + 1;
                        return;
                    }
                } else if (position != currentPage) {
                    currentPage = position;
                    return;
                }
            }

        }

        @Override
        public void onPageSelected(int position) {
            final PoiPagerFragment.PoiPage pageCurrent = getPoiFragment(position);

            if (pageCurrent != null && shareButton != null && shareFacebookButton != null) {
                PointOfInterest poi = pageCurrent.getPoi();
                if (poi != null) {
                    AnalyticsLogger.logActivityView("POI-SWIPE");

                    final int poiId = poi.poiId;
                    // The same position is saved under both the position key and the selection
                    // key; initServices reads the position key to reopen the pager on this page.
                    preferences.putInt(getPoiIdKey(), poiId);
                    preferences.putInt(getCurrentPositionKey(), position);
                    preferences.putInt(getCurrentSelectionKey(), position);

                    // Sharing is offered only for POIs with a positive mtripId; the Facebook
                    // button additionally needs facebookEnabled.
                    final Boolean available = poi.mtripId > 0;

                    shareButton.setVisibility(available ? View.VISIBLE : View.GONE);
                    shareFacebookButton.setVisibility(available && facebookEnabled ? View.VISIBLE : View.GONE);

                    if (poi.mtripId > 0) {
                        // The view is recorded off the UI thread, and any failure is only reported
                        // so the swipe is not affected.
                        BaseAsyncTask asyncLoader = new BaseAsyncTask() {

                            @Override
                            protected Object doInBackground() {
                                try {
                                    PointOfInterest.trackPoiView(TripDao.getInstance(getApplicationContext()), poiId, BaseBrowsePoiActivity.this);
                                } catch (final Exception ex) {
                                    AndroidUtils.reportException(ex, false);
                                }
                                return null;
                            }
                        };
                        asyncLoader.execute(new Void[0]);
                    }
                }
            }
            // Recomputes the banner colors for the newly shown page, with negative positions
            // clamped to 0.
            updateHeaderAlpha(Math.max(0, pager.getVerticalScrollbarPosition()));
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // Any state other than idle, dragging or settling, counts as scrolling, which blocks
            // onItemChanged until the pager comes to rest.
            isPageScrolling = state == ViewPager.SCROLL_STATE_IDLE ? false : true;
        }
    };

    @Override
    public final void onScrolled(final int currentYPosition) {
        updateHeaderAlpha(currentYPosition);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter is released through both the field and the pager, so it is let go even when
        // the field was already cleared; the views and colorStates are then nulled, which makes
        // updateHeaderAlpha do nothing afterwards.
        if (pagerAdapter != null) {
            pagerAdapter.release();
            pagerAdapter = null;
        }
        if (pager != null) {
            PoiPagerAdapter pagerAdapter = (PoiPagerAdapter) pager.getAdapter();
            if (pagerAdapter != null) {
                pagerAdapter.release();
            }
        }
        pager = null;
        pageChangeListener = null;
        location = null;
        waitingView = null;
        shareButton = null;
        backButton = null;
        shareFacebookButton = null;
        postcardButton = null;
        bannerView = null;
        colorStates = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With an OK result, request codes 645 and 923 open a route to the stored end POI starting
        // at the coordinates in the result extras; a missing extra defaults to -500.0, outside any
        // valid latitude or longitude. Every other result goes to the base class.
        if (resultCode == Activity.RESULT_OK){
            switch (requestCode) {
                case 645:
                case 923:
                    Navigator.openRouteTo(AppPreferences.getEndPoiId(getApplicationContext()),
                            new org.mapsforge.geo.GeoCoordinate(
                                    data.getDoubleExtra("start_lat", -500.0),
                                    data.getDoubleExtra("start_lon", -500.0)), RouteType.ROUTAGE, this);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Supplies the query that builds the POI cursor; PoiPagerAdapter reads the POI id from column
     * 0 of each row.
     */
    public abstract CursorQuery getPoiQuery();

    @Override
    protected void initServices(Bundle savedInstanceState) {
        super.initServices(savedInstanceState);

        AnalyticsLogger.logActivityView("POI");

        setContentView((R.layout.guide_html_poi_pager_activity));


        /**************************/
        // TRANSPARENCE <-> OPACITE
        /**************************/
        /** le conteneur du bandeau */
        bannerView = findViewById(R.id.bannerPoiViewFL);
        // le bandeau consomme tous les événements tactiles
        bannerView.setOnTouchListener((view, event) -> true);
        bannerView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        int argb = AndroidUtils.getColorCompat(getApplicationContext(), R.color.TGTopBarBkgColor);
        // Unpacks an ARGB int into its parts; for example 0xFF336699 gives red 0x33 (51), green
        // 0x66 (102) and blue 0x99 (153).
        topBarRed    = (argb >> 16) & 0xFF;
        topBarGreen  = (argb >>  8) & 0xFF;
        topBarBlue   = (argb >>  0) & 0xFF;
        argb = AndroidUtils.getColorCompat(getApplicationContext(), R.color.darkGreyColor_shadow);
        shadowRed    = (argb >> 16) & 0xFF;
        shadowGreen  = (argb >>  8) & 0xFF;
        shadowBlue   = (argb >>  0) & 0xFF;
        argb = AndroidUtils.getColorCompat(getApplicationContext(), R.color.bottomBarTextIconColor); // la couleur du bandeau du bas
        bottomBarRed    = (argb >> 16) & 0xFF;
        bottomBarGreen  = (argb >>  8) & 0xFF;
        bottomBarBlue   = (argb >>  0) & 0xFF;
        textColorPressed = AndroidUtils.getColorCompat(getApplicationContext(), R.color.bottomBarTextIconColor_pressed);
        lightGreyColor = AndroidUtils.getColorCompat(getApplicationContext(), R.color.ultraLightGreyColor);

        /******************/
        /* RÉCUPS SUR XML */
        /******************/
        waitingView = findViewById(R.id.waitingV);
        if (waitingView != null) waitingView.setVisibility(View.VISIBLE);

        pager	     = (ViewPager) 	findViewById(R.id.pager);
        shareFacebookButton = (TextView)	findViewById(R.id.shareFacebookBtn);
        shareFacebookButton.setVisibility(facebookEnabled ? View.VISIBLE : View.GONE);
        shareFacebookButton.setOnClickListener(this);

        shareButton = (TextView)   findViewById(R.id.shareBtn2);
        shareButton.setOnClickListener(this);
        postcardButton = (TextView)   findViewById(R.id.postcardBtn2);
        backButton     = (TextView)   findViewById(R.id.backBtn);
        backButton.setOnClickListener(new BackButtonListener(this));

        /********/
        /* INIT */
        /********/
        int alpha = Math.abs(127);
        shareFacebookButton.setBackgroundColor(Color.argb(alpha, shadowRed, shadowGreen, shadowBlue));
        shareButton.setBackgroundColor(Color.argb(alpha, shadowRed, shadowGreen, shadowBlue));
        postcardButton.setBackgroundColor(Color.argb(alpha, shadowRed, shadowGreen, shadowBlue));
        backButton.setBackgroundColor(Color.argb(alpha, shadowRed, shadowGreen, shadowBlue));
        ColorStateList states = new ColorStateList(colorStates, new int[] {
                textColorPressed  // pressed
                , lightGreyColor // disabled
                , Color.WHITE     // default
        });
        shareFacebookButton.setTextColor(states);
        shareButton.setTextColor(states);
        postcardButton.setTextColor(states);
        backButton.setTextColor(states);

        postcardButton.setOnClickListener(this);

        /***********************/
        /* CHARGEMENT DES POIS */
        /***********************/
        new BaseAsyncTask() {
            @Override
            protected void onPreExecute() {
                if (waitingView != null) waitingView.setVisibility(View.VISIBLE);
            }

            @Override
            protected Object doInBackground() {
                BaseAsyncTask.class.getName();
                new Diagnostics();
                BaseAsyncTask.class.getName();
                new Diagnostics();
                try {
                    // Runs first because currentTripId must be known before the trip-scoped
                    // preference keys used below are built.
                    initTripState();

                    final Trip trip = Trip.fetchMainTrip(TripDao.getInstance(getApplicationContext()));
                    if (isFinishing()) return null;

                    String sortField = preferences.getString(getOptCompKey());

                    FilterCriteria filterCriteria = GuideSubject.loadSubjectConfig(TripDao.getInstance(getApplicationContext()), currentTripId);
                    // With no saved sort field, one is chosen from whether the trip has dates and
                    // whether the subject filters by date, then saved so later loads reuse it.
                    if (AppUtils.isBlank(sortField)) {
                        sortField = TripUtils.getSortField(trip.hasDates(), filterCriteria.isDateFiltered());
                        preferences.putString(getOptCompKey(), sortField);
                    }

                    Date startDate = null;
                    Date endDate = null;
                    // Only the two date-based sort fields need a range; the saved start and end
                    // default to -1 when absent and are resolved against the trip by getDateRange.
                    if ("trip_dates".equalsIgnoreCase(sortField)
                            || "ac_date".equalsIgnoreCase(sortField)) {
                        long dateStart = preferences.getLong(getStartDateKey(), -1L);
                        long dateEnd = preferences.getLong(getEndDateKey(), -1L);
                        filterCriteria.isDateFiltered();
                        Date[] filterDates = TripUtils.getDateRange(dateStart, dateEnd, trip);
                        startDate = filterDates[0];
                        endDate = filterDates[1];
                    }

                    // Each finishing check ends the work early; returning null makes onPostExecute
                    // just hide the waiting view, which is also what happens after an exception.
                    if (isFinishing()) return null;

                    final Cursor cursor = getPoiQuery().query(
                            AppUtils.parseIntList(preferences.getStringOr(getSearchKey(), ""), (ArrayList) null),
                            currentTripId, sortField, startDate, endDate, TripDao.getInstance(getApplicationContext()), 0,
                            preferences.getStringOr(getMessageKey(), ""), trip.currentDay, null, preferences.getInt(getTagKey(),
                                    -1), preferences.getStringOr(getMunicipalityKey(), ""), filterCriteria, trip.dbId, false);
                    if (isFinishing()) return null;
                    return AndroidUtils.resetCursorPosition(cursor);

                } catch (final Exception ex) {
                    AndroidUtils.reportException(ex, false);
                }
                return null;
            }


            @Override
            protected void onPostExecute(final Object cs) {
                Cursor cursor = (Cursor) cs;
                getClass().getName();
                new Diagnostics();

                if (isFinishing()) return;

                try {
                    if (cursor == null) {
                        if (waitingView != null) waitingView.setVisibility(View.GONE);
                        return;
                    }

                    // The saved position defaults to 0, so a first visit opens on the first POI.
                    final int index = preferences.getInt(getCurrentPositionKey(), 0);

                    pagerAdapter = new PoiPagerAdapter(getSupportFragmentManager(), cursor, getIntent().getBooleanExtra(
                            "takeFirstCurrentDayNumber", false));
                    pager.setAdapter(pagerAdapter);
                    // Jumps without animation; the change listener is attached only afterwards, so
                    // this restore does not trigger onPageSelected.
                    pager.setCurrentItem(index, false);

                    initialPage = index;
                    currentPage = index;

                    if (waitingView != null) waitingView.setVisibility(View.GONE);
                    // Clearing the flag here lets onItemChanged forward events now that pages
                    // exist.
                    isPageScrolling = false;
                    LocationService.requestLocationForActivity(BaseBrowsePoiActivity.this, false, 3992);

                    // Removing before adding keeps the listener registered exactly once, even if
                    // this step runs again.
                    pager.removeOnPageChangeListener(pageChangeListener);
                    pager.addOnPageChangeListener(pageChangeListener);

                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, false);
                }

            }
        }.execute(new Void[0]);
    }

    protected final void onItemChanged(int item) {
        // Events are forwarded to the current page only when the activity is not finishing and the
        // pager is at rest.
        if (!isFinishing() && !isPageScrolling) {
            PoiPagerFragment.PoiPage descPage = getCurrentPoiFragment();

            if (descPage != null) {
                descPage.onItemChanged(item);
            }
        }
    }

    /** La clef qui indique le sujet en cours. Cet identifiant est fonction de l'activité courante ! */
    public final String getCurrentSubjectKey() {
        // Each key getter builds prefix_className_appName from getKeyClass, and the trip-scoped
        // ones insert currentTripId before the app name; for example a key class a.b.C, trip 12
        // and app name guide give optComp_new_a.b.C_12_guide for the sort key. This keeps the
        // state of each subclass and trip apart.
        StringBuilder keyBuilder = new StringBuilder("KY_CURRENT_SUBJECT");
        keyBuilder.append("_");
        keyBuilder.append(getKeyClass().getName());
        keyBuilder.append("_");
        AppSettings.getInstance(getApplicationContext());
        keyBuilder.append(AppSettings.getAppNameLower());
        return keyBuilder.toString();
    }

    public final String getMessageKey() {
        StringBuilder keyBuilder = new StringBuilder("mess");
        keyBuilder.append("_");
        keyBuilder.append(getKeyClass().getName());
        keyBuilder.append("_");
        AppSettings.getInstance(getApplicationContext());
        keyBuilder.append(AppSettings.getAppNameLower());
        return keyBuilder.toString();
    }

    public final String getStartDateKey() {
        StringBuilder keyBuilder = new StringBuilder("optComp_new_startdate");
        keyBuilder.append("_");
        keyBuilder.append(getKeyClass().getName());
        keyBuilder.append("_");
        keyBuilder.append(currentTripId);
        keyBuilder.append("_");
        AppSettings.getInstance(getApplicationContext());
        keyBuilder.append(AppSettings.getAppNameLower());
        return keyBuilder.toString();
    }

    public final String getEndDateKey() {
        StringBuilder keyBuilder = new StringBuilder("optComp_new_enddate");
        keyBuilder.append("_");
        keyBuilder.append(getKeyClass().getName());
        keyBuilder.append("_");
        keyBuilder.append(currentTripId);
        keyBuilder.append("_");
        AppSettings.getInstance(getApplicationContext());
        keyBuilder.append(AppSettings.getAppNameLower());
        return keyBuilder.toString();
    }

    public final String getOptCompKey() {
        StringBuilder keyBuilder = new StringBuilder("optComp_new");
        keyBuilder.append("_");
        keyBuilder.append(getKeyClass().getName());
        keyBuilder.append("_");
        keyBuilder.append(currentTripId);
        keyBuilder.append("_");
        AppSettings.getInstance(getApplicationContext());
        keyBuilder.append(AppSettings.getAppNameLower());
        return keyBuilder.toString();
    }

    public final String getCurrentSelectionKey() {
        StringBuilder keyBuilder = new StringBuilder("current_selection");
        keyBuilder.append("_");
        keyBuilder.append(getKeyClass().getName());
        keyBuilder.append("_");
        AppSettings.getInstance(getApplicationContext());
        keyBuilder.append(AppSettings.getAppNameLower());
        return keyBuilder.toString();
    }

    /**
     * The class whose name scopes every preference key built here, so each subclass keeps its own
     * saved page, sort and filters.
     */
    protected abstract Class<?> getKeyClass();

    public String getPoiIdKey() {
        StringBuilder keyBuilder = new StringBuilder("id_poi_key_of_br");
        keyBuilder.append("_");
        keyBuilder.append(getKeyClass().getName());
        keyBuilder.append("_");
        AppSettings.getInstance(getApplicationContext());
        keyBuilder.append(AppSettings.getAppNameLower());
        return keyBuilder.toString();
    }

    public final String getCurrentPositionKey() {
        StringBuilder keyBuilder = new StringBuilder("CURRENT_POSITION_POI");
        keyBuilder.append("_");
        keyBuilder.append(getKeyClass().getName());
        keyBuilder.append("_");
        AppSettings.getInstance(getApplicationContext());
        keyBuilder.append(AppSettings.getAppNameLower());
        return keyBuilder.toString();
    }

    public final String getSearchKey() {
        // Returns null; the loader reads it through getStringOr with an empty string as the
        // fallback.
        return null;
    }

    public final String getMunicipalityKey() {
        StringBuilder keyBuilder = new StringBuilder("current_municipality_key");
        keyBuilder.append("_");
        keyBuilder.append(getKeyClass().getName());
        keyBuilder.append("_");
        keyBuilder.append(currentTripId);
        keyBuilder.append("_");
        AppSettings.getInstance(getApplicationContext());
        keyBuilder.append(AppSettings.getAppNameLower());
        return keyBuilder.toString();
    }

    public final String getTagKey() {
        StringBuilder keyBuilder = new StringBuilder("KY_KEY_TAG");
        keyBuilder.append("_");
        keyBuilder.append(getKeyClass().getName());
        keyBuilder.append("_");
        AppSettings.getInstance(getApplicationContext());
        keyBuilder.append(AppSettings.getAppNameLower());
        return keyBuilder.toString();
    }

    public final void onOpenHome(final int position) {
        // The position argument is not used; it always goes back to the guide screen.
        Navigator.startGuideActivity((Context) this);
    }

    public final void requestPostBack() {
        // Delegates to onPostBack, which is empty here and can be overridden.
        onPostBack();
    }

    /**
     * Partage le POI affiché selon le choix de l'utilisateur
     * @param where le choix de partage
     */
    @Override
    public final void onChoiceSelected(final int where) {
        // Shares the POI of the page currently shown, with the target the user picked in the
        // choice dialog; nothing happens without a page or a POI.
        final PoiPagerFragment.PoiPage poiPage = getCurrentPoiFragment();
        if (poiPage == null) return;

        final PointOfInterest poi = poiPage.getPoi();
        if (poi != null) {
            ShareHelper.share(this, null, poi, where);
        }
    }

    /** Initialise la position et le sujet en cours **/
    protected final void initTripState() {
        try {
            if (location == null) {
                location = LocationProvider.getInstance().getLastLocation();
            }

            if (currentTripId == -1) {
                // The subject key is the same for every trip, so it gives the trip id used to
                // build the trip-scoped keys.
                currentTripId = preferences.getIntValue(getCurrentSubjectKey());
            }
            // With no trip id even after reading preferences, the saved browse state for this key
            // class (subject, search flag, message, position, POI id and selection) is cleared and
            // the user is sent back to the guide screen.
            if (currentTripId == -1) {
                AppPreferences preferences = this.preferences;
                String[] keys = new String[7];
                keys[0] = getCurrentSubjectKey();
                String name = getKeyClass().getName();
                AppSettings.getInstance(getApplicationContext());
                // Built inline with the same name_class_app pattern as the other key getters.
                keys[1] = "is_search_open_" + name + "_" + AppSettings.getAppNameLower();
                keys[2] = getMessageKey();
                keys[3] = getCurrentSubjectKey();
                keys[4] = getCurrentPositionKey();
                keys[5] = getPoiIdKey();
                keys[6] = getCurrentSelectionKey();
                preferences.removeKeys(keys);

                Navigator.startGuideActivity((Context) this);
            }
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
        }
    }

    @Override
    public void onPostBack() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hides the loading indicator so it is not left showing when the user comes back.
        if (waitingView != null) {
            waitingView.setVisibility(View.GONE);
        }
    }

    /**
     * Met à jour l'alpha du bandeau en fonction de la position de scroll
     * @param scrollY la position du scroll
     */
    private void updateHeaderAlpha(final int scrollY) {

        // Every view and colorStates must still exist; after onDestroy nulls them, this method
        // does nothing.
        if (!isFinishing() && shareButton != null && postcardButton != null && backButton != null && colorStates != null && bannerView != null && shareFacebookButton != null) {

            /** la limite de scroll à partir de laquelle le bandeau est opaque */
            final int TOP_LIMIT = (int) (postcardButton.getHeight() * 4f);

            /** l'alpha du bandeau, entre 0 et 255 */
            final int BACKGROUND_ALPHA = Math.max(0, Math.min(255, (int) (255f * (Math.min(scrollY, TOP_LIMIT) / (float) TOP_LIMIT))));

            final int _200 = TOP_LIMIT / 2;

            /** le plancher de scroll utilisé pour le calcul des alphas */
            final int INVERSE_ENGINE = 60;

            /** +++++ l'alpha du texte blanc +++++*/
            final int SHADOW_ALPHA = Math.max(0, Math.min(127, 255 - (int) (255f * (Math.min(Math.max(scrollY, INVERSE_ENGINE), _200) / (float) _200))));
            final int LIGHT_TEXT_ALPHA = Math.max(0, Math.min(255, 255 - (int) (255f * (Math.min(Math.max(scrollY, INVERSE_ENGINE), _200) / (float) _200))));
            /** +++++ l'alpha du texte foncé +++++*/
            final int DARK_TEXT_ALPHA = 255 - Math.max(0, Math.min(255, (int) (255f * (Math.min(Math.max(TOP_LIMIT - scrollY, INVERSE_ENGINE), _200) / (float) _200))));

            // The banner goes from transparent to the top bar color as the page scrolls down.
            bannerView.setBackgroundColor(Color.argb(BACKGROUND_ALPHA, topBarRed, topBarGreen, topBarBlue));

            ColorStateList textColor = null;
            // Below alpha 127, white text fades out as scrolling grows; from 127 on,
            // bottom-bar-colored text fades in instead. For example with TOP_LIMIT 200 at scrollY
            // 150, the background alpha is 191 and the dark text alpha is 102. The 35 and 30
            // floors keep the text faintly visible.
            if (BACKGROUND_ALPHA < 127) {
                textColor = new ColorStateList(colorStates, new int[] {
                        textColorPressed  // pressed
                        , lightGreyColor // disabled
                        , Color.argb(Math.max(35, LIGHT_TEXT_ALPHA), 255, 255, 255) // default
                });
            }
            else {
                textColor = new ColorStateList(colorStates, new int[] {
                        textColorPressed  // pressed
                        , lightGreyColor // disabled
                        , Color.argb(Math.max(30, DARK_TEXT_ALPHA), bottomBarRed, bottomBarGreen, bottomBarBlue) // default
                });
            }
            shareFacebookButton.setTextColor(textColor);
            shareButton.setTextColor(textColor);
            postcardButton.setTextColor(textColor);
            backButton.setTextColor(textColor);

            // The button shadow, capped at 127 alpha, fades out as the banner becomes opaque; at
            // scrollY 150 with TOP_LIMIT 200 it reaches 0.
            int shadowRgb = Color.argb(SHADOW_ALPHA, shadowRed, shadowGreen, shadowBlue);
            shareFacebookButton.setBackgroundColor(shadowRgb);
            shareButton.setBackgroundColor(shadowRgb);
            postcardButton.setBackgroundColor(shadowRgb);
            backButton.setBackgroundColor(shadowRgb);
        }
    }

    /**
     * Adapter to give PoiPage to the ViewPager pager
     *
     */
    private final static class PoiPagerAdapter extends CursorPagerAdapter {

        private final boolean takeFirstCurrentDayNumber;

        public PoiPagerAdapter(FragmentManager fragmentManager, Cursor cursor, boolean takeFirstCurrentDayNumber) {
            super(fragmentManager, cursor);
            this.takeFirstCurrentDayNumber = takeFirstCurrentDayNumber;
        }

        @Override
        public final Fragment getFragment(Cursor cursor) {
            // Column 0 of the current row holds the POI id, and each page shows that POI in a
            // detail fragment.
            int poiId = cursor.getInt(0);
            cursor.getColumnIndex("ZVISIT_ZPERIODTYPE");
            return PoiDetailFragment4.newInstance(poiId, -1, false);
        }
    }

    @Override
    public final void onPoiListEmpty() {
    }

    public final boolean isSupported() {
        // Always reports support, for every subclass.
        return true;
    }
}
