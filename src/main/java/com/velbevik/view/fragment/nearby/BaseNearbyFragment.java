/*
 * Drives the nearby screen: a horizontal strip of subject tabs above a ViewPager that has one page
 * per subject. onCreate reads the poi, subject and start-position arguments. onViewCreated
 * resolves mapFilterListener and, unless a subclass opts out, calls setupViews. setupViews wires
 * the back and map buttons and starts LoadItemsTask, which calls prepareData and loadSubjects off
 * the main thread, then builds PageAdapter and the strip and sets loaded. Tab clicks and
 * PageChangeListener keep the highlighted tab and the current page in step through
 * highlightSubject and the shared subjectId and currentPosition fields. Subclasses supply the
 * query, the page fragments and the map action.
 */
package com.velbevik.view.fragment.nearby;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.model.SubjectItem;
import com.velbevik.osm.views.filter.SubjectFilter;
import com.velbevik.state.LocationHolder;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonStrings;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.fragment.BaseFragment;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.guide.nearby.items.NearbyItemFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Base fragment to be reused across services where a "nearby" view is required. This fragment can be used standalone in the 
 * activity, or served from a DialogFragment.
 * This class holds a view pager and {@link NearbyItemFragment} items are created as the user delivers a page change input.
 * The user can swipe to the list of subjects which have points around the current location or around a provided poi.
 */

public abstract class BaseNearbyFragment extends
        BaseFragment implements BaseMtripFragment.Callback2
{
    /**
     * Taken from the arguments (default -1), then updated on every tab click and page selection.
     */
    protected int subjectId;
    /**
     * Read from the "ID_POI_KEY" argument; NearbyPlaceFragment loads its poi with it.
     */
    protected int poiId;
    /**
     * Set true by LoadItemsTask.onPostExecute; setupViews returns early once it is true, so the
     * strip and pager are built once per view.
     */
    protected boolean loaded = false;
    protected Location lastLocation;
    /**
     * Null until LoadItemsTask finishes; updateScale and PageChangeListener dereference it.
     */
    public PageAdapter adapter;

    HorizontalScrollView scrollView;
    ViewGroup subjectsContainer;
    ViewPager viewPager;
    private LayoutInflater inflater;
    /**
     * Start page from the arguments (default 0), used as the anchor when loading completes and
     * then updated on each page selection.
     */
    int currentPosition;
    /**
     * Page shown when loading completed; PageChangeListener compares scroll positions against it.
     */
    int anchorPage;
    /**
     * Page the user is scrolling toward; only PageChangeListener writes it.
     */
    int targetPage;

    private boolean hasViewPager;

    /** A host that filters its map on a subject before the map opens. */
    public interface MapFilterListener
    {
        /**
         * showSubjectOnMap passes true, asking the host to open the map after filtering.
         */
        void applyFilter(SubjectFilter filter, boolean openMap);
    }

    /** The parent fragment, else the activity, when it filters the map; set in onViewCreated. */
    MapFilterListener mapFilterListener;


    /**
     * A null location only reaches the superclass. Otherwise, lastLocation and the shared
     * LocationHolder both take the new fix when it differs from either one.
     */
    @Override
    public void onLocationUpdated(final int requestCode, final int anchorViewId, final Location location)
    {
        super.onLocationUpdated(requestCode, anchorViewId, location);
        if(location != null)
        {
           if( !MapUtils.isSameLocation(lastLocation, location) || !MapUtils.isSameLocation(LocationHolder.getInstance().location,location))
           {
               LocationHolder.getInstance().location = location;
               lastLocation = location;
           }

        }
    }

    /**
     * Drops references to the location, the inflater and the strip views, and empties the strip.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        lastLocation = null;
        inflater = null;
        if (subjectsContainer != null) subjectsContainer.removeAllViews();
        subjectsContainer = null;
        scrollView = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.guide_near_by_activity, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {

        super.onViewCreated(view, savedInstanceState);
        // The parent fragment is preferred, then the activity. Inside NearbyDialogFragment the
        // dialog is checked first. If neither implements the interface, the field is null and
        // showSubjectOnMap opens the map unfiltered.
        mapFilterListener = getParentFragment() instanceof MapFilterListener ? (MapFilterListener) getParentFragment()
                : getActivity() instanceof MapFilterListener ? (MapFilterListener) getActivity() : null;

        if (shouldLoadOnViewCreated())
        {
            setupViews();
        }


    }

    /**
     * Synchronized, and it returns early when already loaded or when there is no view yet, so
     * callers may invoke it more than once.
     */
    protected synchronized final void setupViews()
    {
        if (loaded)
        {
            return;
        }

        final View view = getView();
        if (view == null)
        {
            return;
        }

        final View backBtn = view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new BackClickListener(this));
        subjectsContainer = (ViewGroup) view.findViewById(R.id.icon_subjects_list);
        scrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView);

        final Context appContext = getActivity().getApplicationContext();
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        final View mapBtn = view.findViewById(R.id.mapBtn);
        // The map button is hidden when category POIs are translated, but its listener is still
        // attached.
        if (AppSettings.isCategoryPoiTranslated(appContext))
        {
            mapBtn.setVisibility(View.GONE);
        }
        mapBtn.setOnClickListener(new MapButtonListener(this));

        /**
         * Here we instantiate an underlying FragmentStatePagerAdapter to achieve a break down of poi items by subject. Before this is instantiated
         * we load the subjects that are to be referenced by the position of each subject fragment in the view pager.
         */
        new LoadItemsTask(this).execute();
    }

    /**
     * Called by PageAdapter.getItem for each page the pager needs.
     */
    abstract NearbyItemFragment createItemFragment(final SubjectItem subjectItem);

    public boolean shouldLoadOnViewCreated()
    {
        return true;
    }

    /**
     * Opens the map for this nearby view.
     */
    protected abstract void openMap();

    public abstract boolean usesLocation();

    /**
     * LoadItemsTask calls this on the background thread just before loadSubjects and does not
     * check the result.
     */
    protected boolean prepareData()
    {
        return true;
    }

    /**
     * Runs on a background thread; a null result makes LoadItemsTask show an error or leave the
     * screen.
     */
    protected abstract ArrayList<SubjectItem> loadSubjects();

    @Override
    public boolean canProceed()
    {
        return false;
    }

    /**
     * Maps pager position i to items.get(i); the state adapter can rebuild pages that scrolled
     * away through createItemFragment.
     */
    final class PageAdapter extends FragmentStatePagerAdapter
    {
        final ArrayList<SubjectItem> items;

        public PageAdapter(FragmentManager fm, final ArrayList<SubjectItem> items)
        {
            super(fm);
            this.items = items;
        }

        @Override
        public final Fragment getItem(int i)
        {
            // Out-of-range positions produce no fragment.
            final Fragment f = items != null && i < items.size() ? createItemFragment(items.get(i))
                    : null;
            return f;
        }

        @Override
        public final int getCount()
        {
            return items != null ? items.size() : 0;
        }

        @Override
        public final int getItemPosition(final Object object)
        {
            // notifyDataSetChanged calls this for each live page, pushing the current itemScale
            // into it. The super result keeps every page in place.
            if (object instanceof NearbyItemFragment)
            {
                ((NearbyItemFragment) object).setScale(itemScale);
            }
            return super.getItemPosition(object);
        }

        public final SubjectItem getSubjectItem(int position)
        {
            // Null for an empty list or a position past the end, so callers must check before use.
            final SubjectItem item = items != null && !items.isEmpty() && position < items.size() ? items.get(position)
                    : null;
            return item;
        }
    }

    /**
     * Highlights the tab of the given subject and scrolls the strip to it; without a match the first tab is highlighted.
     */
    void highlightSubject(final int subjectId)
    {
        // -1 means no subject, and nothing is highlighted.
        if (subjectId != -1)
        {
            final boolean activityFinishing = isActivityFinishing();
            if (!activityFinishing)
            {
                // subjectsContainer is only set by setupViews, so this must run after the views
                // are set up.
                final int length = subjectsContainer.getChildCount();
                boolean found = false;

                for (int i = 0; i < length; i++)
                {
                    final View child = subjectsContainer.getChildAt(i);
                    if (child instanceof TextView)
                    {
                        final TextView textView = (TextView) child;
                        // Compares against the subject id populateSubjects stored under the
                        // R.string.Subject tag.
                        final boolean isMatch = ((Integer) textView.getTag(R.string.Subject)) == subjectId;
                        if (isMatch)
                        {
                            found = true;
                        }

                        // The matching tab gets its own color, which populateSubjects stored under
                        // hack_tag_sticky; every other tab turns light grey.
                        textView.setBackgroundColor(isMatch ? (Integer) textView.getTag(R.string.hack_tag_sticky)
                                : AndroidUtils.getColorCompat(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor));

                        if(isMatch)
                        {
                            // The scroll offset assumes equal-width tabs. For example, the tab at
                            // index 3 with width 120px scrolls the strip to x = 360.
                            scrollView.scrollTo(textView.getMeasuredWidth() * i, scrollView.getScrollY());
                        }
                    }
                }
                // With no match, the first tab is highlighted and the strip returns to the start.
                if (!found && length > 0)
                {
                    final TextView textView = (TextView) subjectsContainer.getChildAt(0);
                    textView.setBackgroundColor((Integer) textView.getTag(R.string.hack_tag_sticky));
                    scrollView.scrollTo(0, scrollView.getScrollY());
                }
            }
        }
    }

    /**
     * Filters the map on the subject of the current page, then opens the map.
     */
    void showSubjectOnMap()
    {
        // Filtering needs the adapter, the pager and a host listener; the map opens even when any
        // is missing.
        if (adapter != null && viewPager != null && mapFilterListener != null)
        {
            final SubjectItem item = adapter.getSubjectItem(viewPager.getCurrentItem());
            if (item != null)
            {
                final int id = item.subjectId;
                // Only positive subject ids are used as a filter.
                if (id > 0)
                {
                    mapFilterListener.applyFilter(SubjectFilter.forSubject(id), true);
                }
            }
        }
        openMap();
    }

    private final class SubjectClickListener implements View.OnClickListener
    {
        private final int subjectId;
        private final int index;

        /**
         * The byte argument only selects this constructor; its value is discarded.
         */
        SubjectClickListener(final int id, final int position, final byte ignore) {this(id, position);}

        private SubjectClickListener(final int id, final int position)
        {
            subjectId = id;
            index = position;
        }

        @Override
        public final void onClick(View v)
        {
            highlightSubject(subjectId);
            // Jumps without animation. The resulting page selection also reaches
            // PageChangeListener when it is registered.
            viewPager.setCurrentItem(index, false);
            BaseNearbyFragment.this.subjectId = subjectId;
        }
    }

    /**
     * Stores the scale, then notifyDataSetChanged makes getItemPosition push it to every live
     * page. The adapter must already exist.
     */
    public void updateScale(float scale)
    {
        this.itemScale = scale;
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the tab strip from the items. It returns false when there is no container or the
     * activity is finishing, and true otherwise, including when a failure was swallowed.
     */
    protected final boolean populateSubjects(final ArrayList<SubjectItem> items,
                                             final int anchorIndex)
    {
        getClass().getName();
        new Diagnostics();
        try
        {
            if (subjectsContainer != null && !isActivityFinishing())
            {
                subjectsContainer.removeAllViews();
                final Resources resources = getResources();
                final DisplayMetrics metrics = resources.getDisplayMetrics();
                // 10dp margins on every side of each tab.
                final int padding = AndroidUtils.toPixels(10, metrics);

                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(padding, padding, padding, padding);

                if (items != null)
                    for (int i = 0; (i < items.size()) && !isActivityFinishing(); i++)
                        try
                        {
                            final SubjectItem item = items.get(i);
                            final int id = item.subjectId;
                            final String label = item.label;

                            // The inflater is fetched once and reused for later tabs.
                            if (inflater == null)
                            {
                                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            }

                            final TextView text = (TextView) inflater.inflate(R.layout.guide_browser_around_subject, subjectsContainer, false);
                            text.setTextColor(0xFFFFFFFF);
                            final String text2 = !AppUtils.isBlank(label) ? label : CommonStrings.EMPTY;
                            text.setText(text2);

                            // Only the anchor tab starts in its own color. For example,
                            // anchorIndex 0 colors the first tab and leaves the rest grey.
                            final int color = viewPager != null && i == anchorIndex ? item.color
                                    : AndroidUtils.getColorCompat(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor);
                            text.setBackgroundColor(color);
                            // The view id is the item's count, which is the same for all tabs from
                            // one query.
                            text.setId(item.count);
                            final String idTemplate = "CONF_SUBJECT_".concat(String.valueOf(id));
                            text.setOnClickListener(new SubjectClickListener(id, i, (byte) 0));
                            // The plain tag is the lowercased key, for example "conf_subject_12"
                            // for subject 12; the keyed tags below hold the id and the color.
                            text.setTag(idTemplate.toLowerCase(Locale.getDefault()));
                            text.setTag(R.string.Subject, id);
                            // Stored so highlightSubject can restore this tab's color later.
                            text.setTag(R.string.hack_tag_sticky, item.color);
                            subjectsContainer.addView(text, params);
                        }
                        catch (final Exception e)
                        {
                            AndroidUtils.reportException(e, false);
                        }

                return true;
            }
            return false;
        }
        catch (final Throwable e)
        {
            // failures while building the subject strip are ignored
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        if (args != null)
        {

            poiId = args.getInt("ID_POI_KEY");
            // The default -1 matches highlightSubject's no-subject value.
            subjectId = args.getInt("SUBJECT_ID_MTRIP_1", -1);

            currentPosition = args.getInt("CURRENT_POSITION_POI", 0);
            hasViewPager = args.getBoolean("KY_HAS_VIEW_PAGER");

        }
    }

    /**
     * -1 until updateScale supplies a scale.
     */
    private float itemScale = -1;
    /**
     * True until the pager reports an idle scroll state; canGoBack reads it.
     */
    boolean pageBusy = true;

    /**
     * Returns false only for a fragment that uses location, is loaded, has a location and an idle
     * pager. NearbyPlaceFragment, whose usesLocation is false, always returns true.
     */
    public final boolean canGoBack()
    {
        return !(usesLocation() && adapter != null && loaded && lastLocation != null && !pageBusy);
    }
}
