/*
 * Shows a strip of subject labels above a ViewPager of per-subject guide pages, and keeps the two
 * in step. initViews looks up the views and wires the two distance toggles. It then runs a
 * background task that loads the airport bounding box, sets the two distance-mode flags, and asks
 * the subclass for its subjects; on the UI thread it builds the adapter and the strip, restores
 * the saved page and sets loaded. Label taps and page swipes both go through highlightSubject and
 * store the selection under keys made from the concrete class name and the app name. The toggles
 * flip the flags, and refreshPages restarts the current page's loader and recenters the parent map
 * host.
 */
package com.velbevik.view.fragment.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.laenger.android.vpbs.BottomSheetUtils;

import com.aruba.guide.R;
import com.velbevik.dao.entity.Subject;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.SubjectItem;
import com.velbevik.osm.airport.AirportGate;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonStrings;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.ArticleInfo;
import com.velbevik.view.component.GuideToggleGroup;
import com.velbevik.view.fragment.BaseFragment;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.guide.subject.GuideFragment;
import com.velbevik.view.fragment.guide.subject.GuideFragment.GuideFragmentHost;
import com.velbevik.view.fragment.guide.subject.GuideListFragment;

import java.util.ArrayList;

/**
 * The suppression covers the anonymous AsyncTask in initViews, which holds an implicit reference
 * to this fragment while it runs.
 */
@SuppressLint("StaticFieldLeak")
public abstract class BaseGuideListFragment
        extends BaseFragment
        implements LoaderManager.LoaderCallbacks, GuideFragmentHost, BaseMtripFragment.Callback2, ArticleInfo {

    /**
     * Null until initViews finds it, so onPause, onDestroyView and refreshPages check it first.
     */
    ViewPager                     viewPager;
    /**
     * Built in onPostExecute; stays null until the subject load finishes.
     */
    public SubjectPagerAdapter    pagerAdapter;
    /**
     * Set only at the end of a completed onPostExecute while the activity is alive; once true,
     * initViews returns at once.
     */
    protected boolean             loaded       = false;
    /**
     * Stays -1 until onOffsetChanged runs; getItemPosition passes it to every page.
     */
    private   float               pagerOffset  = -1;
    /**
     * Cache filled by getGateInfo; it stays null while the "gate" argument is blank, so the lookup
     * is tried again on each call.
     */
    protected AirportGate         gateInfo;
    /**
     * Set by canProceed so that a later onPause no longer saves the selected page.
     */
    private   boolean             paused       = false;
    /**
     * Latest location kept by onLocationUpdated; read by updateToggleButtons and isBackAllowed.
     */
    protected Location            location;
    ViewGroup                     subjectContainer;
    /**
     * Fetched lazily from the activity the first time populateSubjects needs it.
     */
    private LayoutInflater        inflater;
    HorizontalScrollView          subjectScrollView;
    /**
     * Starts true, so back is allowed until the pager first reports an idle scroll state.
     */
    boolean                       dragging     = true;
    GuideToggleGroup              toggleButtons;
    /**
     * Written on the background thread in doInBackground and read afterwards on the UI thread.
     */
    protected BoundingBox         airportArea;

    public BaseGuideListFragment() {
    }

    /**
     * Replaces the stored location only when the update is non-null and MapUtils.isSameLocation
     * says it differs; a null update keeps the previous one.
     */
    @Override
    public void onLocationUpdated(int type, int source, Location location) {
        super.onLocationUpdated(type, source, location);
        if (location != null && !MapUtils.isSameLocation(this.location, location)) {
            this.location = location;
        }
    }

    @Override
    public void onPause() {
        if (viewPager == null)
            super.onPause();
        else {
            // Saves the page index only when it is past the first page and canProceed has not run;
            // a current item of 0 leaves any earlier stored value as it is.
            if (!paused && viewPager.getCurrentItem() > 0)
                helper.putInt(getCurrentSelectionKey(), viewPager.getCurrentItem());
            super.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Releasing the views drops the strip labels, whose click listeners refer back to this
        // fragment.
        super.onDestroy();
        this.location = null;
        this.inflater = null;
        if (this.subjectContainer != null)
            this.subjectContainer.removeAllViews();
        this.subjectContainer = null;
        this.subjectScrollView = null;
        this.toggleButtons = null;
        this.airportArea = null;
    }

    /**
     * Called to have the fragment instantiate its user interface view. This will be
     * called between {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     *
     * It is recommended to <strong>only</strong> inflate the layout in this method and move logic
     * that operates on the returned View to {@link #onViewCreated(View, Bundle)}.
     *
     * If you return a View from here, you will later be called in {@link #onDestroyView} when the
     * view is being released.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the
     *                 fragment,
     * @param container If non-null, this is the parent view that the fragment's UI should be
     *                  attached to. The fragment should not add the view itself, but this can be
     *                  used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous
     *                           saved state as given here.
     *
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout must contain the ids icon_subjects_list, horizontalScrollView, viewpager,
        // around_me_tb and near_my_gate_btn, which initViews looks up.
        return inflater.inflate(R.layout.airport_guide_list_fragment, container, false);
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has
     * returned, but before any saved state has been restored in to the view. This gives subclasses
     * a chance to initialize themselves once they know their view hierarchy has been completely
     * created. The fragment's view hierarchy is not however attached to its parent at this point.
     * @param view The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous
     *                           saved state as given here.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A subclass that returns false from needsLoading can call initViews later, since it only
        // works once.
        if (needsLoading())
            initViews();
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached while the view hierarchy is released.
        if (viewPager != null)
            viewPager.setAdapter(null);
        super.onDestroyView();
    }

    /**
     * Initializes the views and loads the subjects in the background; does nothing once loaded.
     */
    protected final void initViews() {
        boolean initialized = loaded;
        // Only a completed load sets the flag; calls made while a load is still running are not
        // stopped here.
        if (initialized) {
            return;
        }
        final View rootView = getView();
        // Without a view nothing is set up and loaded stays false, so a later call can try again.
        if (rootView == null) {
            return;
        }
        // A precondition is that the arguments are non-null. The value is kept final so the
        // background step and onPostExecute decide gate visibility the same way.
        final boolean isGateLinked = !AppUtils.isBlank(getArguments().getString("estimated_departureGate"));
        subjectContainer = rootView.findViewById(R.id.icon_subjects_list);
        subjectScrollView = rootView.findViewById(R.id.horizontalScrollView);
        viewPager = rootView.findViewById(R.id.viewpager);
        toggleButtons = new GuideToggleGroup(rootView.findViewById(R.id.around_me_tb), rootView.findViewById(R.id.near_my_gate_btn));
        toggleButtons.setAroundMeListener(new AroundMeToggleListener(this));
        toggleButtons.setNearGateListener(new NearGateToggleListener(this));
        // doInBackground runs off the UI thread, and its return value is handed to onPostExecute
        // on the UI thread.
        AsyncTask loader = new AsyncTask() {

            @Override
            protected final Object doInBackground(final Object[] params) {
                getClass().getName();
                new Diagnostics();
                ArrayList<SubjectItem> result = null;
                try {
                    // The bounding box key is the lowercased IATA code plus "_airport"; for
                    // example, "ABC" gives "abc_airport".
                    airportArea = BoundingBox.loadBySku(AppUtils.emptyIfNull(getArguments().getString("iata")).toLowerCase() + "_airport", getDatabase());
                    Location lastLocation = LocationProvider.getInstance().getLastLocation();
                    final AirportGate gateInfo = getGateInfo();
                    // Inside the airport, around-me is turned on and near-gate off. Otherwise
                    // around-me is off, and near-gate is on only for a gate-linked guide whose
                    // gate lies in the airport area, so the two are never both set here.
                    if (lastLocation != null && airportArea != null && airportArea.containsLocation(lastLocation)) {
                        helper.putBoolean("distance_unit_key2", true);
                        helper.putBoolean("distance_unit_key3", false);
                    } else {
                        helper.putBoolean("distance_unit_key2", false);
                        helper.putBoolean("distance_unit_key3", isGateLinked && gateInfo != null && airportArea != null && airportArea.containsPoint(gateInfo));
                    }
                    result = loadSubjects();
                } catch (final Exception e) {
                    AndroidUtils.reportException(e, false);
                }
                return result;
            }

            @Override
            protected final void onPostExecute(final Object result) {
                ArrayList<SubjectItem> subjects = (ArrayList<SubjectItem>) result;
                super.onPostExecute(subjects);
                // The activity may have gone while the task ran; in that case no views are
                // touched.
                if (!isActivityFinishing()) {
                    toggleButtons.setAroundMeChecked(AppPreferences.isDistanceFlag2(getActivity()
                                                                                            .getApplicationContext()));
                    // Uses the gateInfo field that getGateInfo filled during the background step.
                    toggleButtons.setNearGateVisibility(isGateLinked && gateInfo != null && airportArea != null && airportArea.containsPoint(gateInfo) ? View.VISIBLE : View.GONE);
                    updateToggleButtons();
                    // The page index is restored from the key that onPageSelected writes.
                    int position = helper.getIntValue(getLocation());
                    pagerAdapter = new SubjectPagerAdapter(getChildFragmentManager(), subjects);
                    viewPager.setAdapter(pagerAdapter);
                    // The strip is built after the adapter so that the label at the restored
                    // position gets its subject colour.
                    populateSubjects(subjects, position);
                    viewPager.setCurrentItem(position);
                    ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

                        @Override
                        public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                        }

                        @Override
                        public final void onPageScrollStateChanged(final int state) {
                            new StringBuilder().append(state).append("  <state ");
                            AndroidUtils.noOp();
                            // 0 is ViewPager.SCROLL_STATE_IDLE, so dragging is true while the user
                            // drags or the pager settles; isBackAllowed reads it.
                            dragging = state != 0;
                        }

                        @Override
                        public final void onPageSelected(final int position) {
                            // Looks up the subject for the pager's current item, with a bounds
                            // check. It highlights that subject, stores its id and the page index,
                            // recenters the parent map, and clears the selection on the current
                            // page with -1.
                            SubjectItem item = null;
                            int currentItem = viewPager.getCurrentItem();
                            ArrayList<SubjectItem> pages = pagerAdapter.subjects;
                            if (pages != null && !pages.isEmpty() && currentItem < pages.size()) {
                                item = pages.get(currentItem);
                            }
                            if (item != null) {
                                int id = item.subjectId;
                                highlightSubject(id);
                                helper.putInt(getAddress(), id);
                            }
                            helper.putInt(getLocation(), position);
                            if (getParentFragment() instanceof GuideFragmentHost) {
                                ((GuideFragmentHost) getParentFragment()).showDefaultCenter();
                            }
                            GuideFragment currentFragment = pagerAdapter.getCurrentFragment();
                            if (currentFragment == null) {
                                return;
                            }
                            currentFragment.selectSubject(-1);
                        }
                    };
                    viewPager.removeOnPageChangeListener(listener);
                    viewPager.addOnPageChangeListener(listener);
                    // Registers the pager with the view-pager bottom-sheet library so the sheet
                    // follows the page being shown.
                    BottomSheetUtils.setupViewPager(viewPager);
                    if (!isActivityFinishing()) {
                        // Checked again because the activity can start finishing during the setup
                        // above.
                        loaded = true;
                    }
                }
            }

            @Override
            protected final void onProgressUpdate(final Object[] values) {
                super.onProgressUpdate(values);
                if (values != null && values.length >= 2 && values[0] != null) {
                    try {
                        Integer.valueOf(values[0].toString());
                    } catch (final Exception e) {
                        AndroidUtils.reportException(e, false);
                    }
                }
            }

        };
        loader.execute();
    }

    /**
     * Does nothing until the pager and adapter exist. If no page is primary yet, it returns before
     * recentering the map.
     */
    final void refreshPages() {
        if (viewPager == null)
            return;
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null)
            return;
        if (adapter instanceof SubjectPagerAdapter) {
            // Pages from createSubjectFragment must be GuideListFragment instances here, or this
            // cast throws.
            GuideListFragment fragment = (GuideListFragment) ((SubjectPagerAdapter) adapter).getCurrentFragment();
            if (fragment == null)
                return;
            fragment.getLoaderManager().restartLoader(0, null, fragment);
        }
        if (getParentFragment() instanceof GuideFragmentHost) {
            // Around-me centers the map on the last known location, near-gate centers it on the
            // parent's gate, and otherwise the map returns to its default center.
            if (AppPreferences.isDistanceFlag2(getActivity().getApplicationContext()))
                ((GuideFragmentHost) getParentFragment()).centerOn(new org.mapsforge.geo.GeoCoordinate(LocationProvider.getInstance().getLastLocation()));
            else if (AppPreferences.isDistanceFlag3(getActivity().getApplicationContext()))
                ((GuideFragmentHost) getParentFragment()).centerOn((org.mapsforge.geo.GeoCoordinate) ((GuideFragmentHost) getParentFragment())
                                                                           .getGateInfo());
            else
                ((GuideFragmentHost) getParentFragment()).showDefaultCenter();
        }
    }

    /**
     * isBackAllowed uses this to decide whether back can be blocked.
     */
    public abstract boolean isGateLinked();

    @Override
    public final AirportGate getGateInfo() {
        if ((gateInfo == null)) {
            Bundle args = getArguments();
            String gate = args.getString("gate");
            if (!AppUtils.isBlank(gate)) {
                gateInfo = AirportGate.findGate(gate, args.getString("iata"), args.getString("terminal"), args.getBoolean("is_arrival"), this.getDatabase());
            }
        }
        return gateInfo;
    }

    protected final void updateToggleButtons() {
        // For example, a null location gives false, which disables near-gate and forces around-me
        // off. Inside the airport, near-gate is enabled and around-me keeps its state.
        boolean insideAirport = airportArea != null && location != null && airportArea.containsLocation(location);
        toggleButtons.setNearGateEnabled(insideAirport);
        if (!insideAirport)
            toggleButtons.setAroundMeChecked(insideAirport);
    }

    /**
     * Rebuilds the strip from scratch. It returns false only when there is no container or the
     * activity is finishing. A Throwable stops the loop and still returns true, which can leave a
     * partial strip.
     */
    protected final boolean populateSubjects(final ArrayList<SubjectItem> subjects, final int position) {
        boolean result;
        getClass().getName();
        new Diagnostics();
        try {
            if (subjectContainer == null || isActivityFinishing()) {
                result = false;
            } else {
                subjectContainer.removeAllViews();
                // 10 is converted to pixels with the display metrics and used as the margin on all
                // four sides of each label.
                int actionBarSize = AndroidUtils.toPixels(10, getResources().getDisplayMetrics());
                // -2 is LayoutParams.WRAP_CONTENT for both width and height.
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(-2, -2);
                layoutParam.setMargins(actionBarSize, actionBarSize, actionBarSize, actionBarSize);
                if (subjects != null) {
                    for (int i = 0; i < subjects.size() && !isActivityFinishing(); i++) {
                        final ViewGroup container = subjectContainer;
                        SubjectItem item = subjects.get(i);
                        int subjectId = item.subjectId;
                        String subjectName = item.title;
                        if (inflater == null)
                            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        TextView iconSubjectView = (TextView) inflater.inflate(R.layout.guide_browser_around_subject, subjectContainer, false);
                        iconSubjectView.setTextColor(Color.WHITE);
                        iconSubjectView.setText(AppUtils.isBlank(subjectName) ? CommonStrings.EMPTY : subjectName);
                        // Only the label at the given position gets its subject colour; all others
                        // are light grey, and all are grey while there is no pager.
                        iconSubjectView.setBackgroundColor(viewPager == null || i != position ? AndroidUtils.getColorCompat(getActivity()
                                                                                                                                    .getApplicationContext(), R.color.TGUltraLightGreyColor) : item.color);
                        iconSubjectView.setId(item.viewId);
                        String key = (new StringBuilder()).append("CONF_SUBJECT_")
                                                          .append(subjectId)
                                                          .toString();
                        iconSubjectView.setOnClickListener(new SubjectClickListener(subjectId, i));
                        // The untagged tag is the lowercased key; for example, subject 7 gives
                        // "conf_subject_7".
                        iconSubjectView.setTag(key.toLowerCase());
                        // highlightSubject reads the subject id and colour back from these keyed
                        // tags.
                        iconSubjectView.setTag(R.string.Subject, subjectId);
                        iconSubjectView.setTag(R.string.hack_tag_sticky, item.color);
                        container.addView(iconSubjectView, layoutParam);
                    }
                }
                result = true;
            }
        } catch (final Throwable e) {
            result = true;
        }
        return result;
    }

    private void highlightSubject(final int id) {
        // -1 means no subject and is ignored.
        if (id == -1 || isActivityFinishing()) {
            return;
        }
        int childCount = subjectContainer.getChildCount();
        boolean sl = false;
        for (int i = 0; i < childCount; i++) {
            View child = subjectContainer.getChildAt(i);
            if (child instanceof TextView) {
                TextView v = (TextView) child;
                // Every child must carry the subject and colour tags set in populateSubjects.
                boolean matches = (((Integer) v.getTag(R.string.Subject)).intValue()) == id;
                sl = sl || matches;
                v.setBackgroundColor(matches ? (((Integer) v.getTag(R.string.hack_tag_sticky)).intValue()) : AndroidUtils.getColorCompat(getActivity()
                                                                                                                                                 .getApplicationContext(), R.color.TGUltraLightGreyColor));
                if (matches)
                    subjectScrollView.scrollTo(i * v.getMeasuredWidth(), subjectScrollView.getScrollY());
            }
        }
        // If no label matches, the first label takes its colour and the strip scrolls back to the
        // start. For example, an unknown id with three labels leaves labels 1 and 2 grey and label
        // 0 coloured.
        if (!sl && childCount > 0) {
            TextView v = (TextView) subjectContainer.getChildAt(0);
            v.setBackgroundColor(((Integer) v.getTag(R.string.hack_tag_sticky)).intValue());
            subjectScrollView.scrollTo(0, subjectScrollView.getScrollY());
        }
    }

    /** Toggles the "around me" distance mode off the other one and reloads the current page. */
    boolean onAroundMeToggled() {
        // Flips around-me based on the current preference and always clears near-gate.
        helper.putBoolean("distance_unit_key2", !AppPreferences.isDistanceFlag2(getActivity().getApplicationContext()));
        helper.putBoolean("distance_unit_key3", false);
        refreshPages();
        return true;
    }

    /** Toggles the "near my gate" distance mode off the other one and reloads the current page. */
    boolean onNearGateToggled() {
        helper.putBoolean("distance_unit_key2", false);
        // Flips near-gate based on the current preference and always clears around-me.
        helper.putBoolean("distance_unit_key3", !AppPreferences.isDistanceFlag3(getActivity().getApplicationContext()));
        refreshPages();
        return true;
    }

    /**
     * Each stored key ends with the concrete class name and the app name, so different subclasses
     * keep separate selections.
     */
    @Override
    public final String getAddress() {
        return "KY_CURRENT_SUBJECT_" + getClass().getName() + "_" + AppSettings.getInstance(getActivity().getApplicationContext())
                                                                                        .getAppNameLower();
    }

    @Override
    public final String getSubtitle() {
        return "current_category_key_" + getClass().getName() + "_" + AppSettings.getInstance(getActivity().getApplicationContext())
                                                                                                 .getAppNameLower();
    }

    /**
     * Written in onPause and removed in canProceed.
     */
    private String getCurrentSelectionKey() {
        return "current_selection_" + getClass().getName() + "_" + AppSettings.getInstance(getActivity().getApplicationContext())
                                                                                                 .getAppNameLower();
    }

    @Override
    public final String getLocation() {
        return "CURRENT_POSITION_POI_" + getClass().getName() + "_" + AppSettings.getInstance(getActivity().getApplicationContext())
                                                                                                 .getAppNameLower();
    }

    @Override
    public final String getCaption() {
        return "current_municipality_key_" + getClass().getName() + "_" + AppSettings.getInstance(getActivity().getApplicationContext())
                                                                                                 .getAppNameLower();
    }

    /**
     * notifyDataSetChanged makes the pager call getItemPosition for each page, which hands the new
     * offset to that page.
     */
    @Override
    public void onOffsetChanged(final float offset) {
        pagerOffset = offset;
        pagerAdapter.notifyDataSetChanged();
    }

    protected abstract ArrayList<SubjectItem> loadSubjects();

    @Override
    public final boolean isBackAllowed() {
        // Back is blocked only when the guide is gate-linked, the adapter exists, loading
        // finished, a location is known and the pager is idle. Any of these failing allows it.
        return !(isGateLinked() && pagerAdapter != null && loaded && location != null) || dragging;
    }

    @Override
    public Loader<ArrayList<Subject>> onCreateLoader(final int id, final Bundle bundle) {
        // This fragment starts no loader of its own; the pages restart their own loaders in
        // refreshPages.
        return null;
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
    }

    @Override
    public void onLoaderReset(final Loader loader) {
    }

    @Override
    public final boolean canProceed() {
        // Clears the stored page, selection, subject and list keys, then sets paused so onPause
        // does not write the selection back. Returns false.
        helper.removeKey(getLocation());
        helper.removeKey(getCurrentSelectionKey());
        helper.removeKey(getAddress());
        String key = "id_poi_key_of_br_" + getClass().getName() + "_" + AppSettings.getInstance(
                getActivity().getApplicationContext())
                                                                     .getAppNameLower();
        helper.removeKey(key);
        this.paused = true;
        return false;
    }

    public final void selectSubject(final int subjectId) {
        // Does nothing before the pager is built or before any page has become primary.
        if (pagerAdapter == null)
            return;
        GuideFragment fragment = pagerAdapter.getCurrentFragment();
        if (fragment == null)
            return;
        fragment.selectSubject(subjectId);
    }

    /**
     * Called by the adapter for each page; refreshPages expects the result to be a
     * GuideListFragment.
     */
    abstract GuideFragment createSubjectFragment(SubjectItem subjectItem);

    /**
     * Captures the subject id and strip index when the label is built, so it stays valid only
     * until populateSubjects rebuilds the strip.
     */
    private final class SubjectClickListener
            implements View.OnClickListener {

        private final int subjectId;
        private final int position;

        public SubjectClickListener(final int id, final int index) {
            super();
            this.subjectId = id;
            this.position = index;
        }

        @Override
        public final void onClick(final View view) {
            highlightSubject(subjectId);
            // Jumps without animation; the pager's page-change listener then also highlights and
            // stores the selection.
            viewPager.setCurrentItem(position, false);
            helper.putInt(getAddress(), subjectId);
        }

    }

    /**
     * Returning false stops onViewCreated from starting the load.
     */
    public boolean needsLoading() {
        return true;
    }

    /**
     * Serves one page per subject from the list fixed at construction; a null list gives zero
     * pages.
     */
    private final class SubjectPagerAdapter
            extends FragmentStatePagerAdapter {

        final ArrayList<SubjectItem> subjects;
        private       GuideFragment  currentFragment;

        public SubjectPagerAdapter(final FragmentManager fm, final ArrayList<SubjectItem> subjectIds) {
            super(fm);
            this.subjects = subjectIds;
        }

        @Override
        public final Fragment getItem(final int position) {
            // An index outside the list gives null.
            if (subjects != null && position < subjects.size())
                return ((Fragment) BaseGuideListFragment.this.createSubjectFragment(subjects.get(position)));
            return null;
        }

        @Override
        public final void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            // Tracks the page the pager shows, so getCurrentFragment stays null until the pager
            // first sets a primary item.
            if (currentFragment != object) {
                currentFragment = (GuideFragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        public final GuideFragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public final int getCount() {
            return subjects != null ? subjects.size() : 0;
        }

        @Override
        public final int getItemPosition(final Object object) {
            // Passes the latest offset to each page; the base FragmentStatePagerAdapter returns
            // POSITION_UNCHANGED, so the pages are kept, not recreated.
            if (object instanceof GuideFragment)
                ((GuideFragment) object).onOffsetChanged(pagerOffset);
            return super.getItemPosition(object);
        }

    }

}
