/*
 * Hosts a two-page search screen: a ViewPager whose page 0 is a SearchPoiFragment and whose page 1
 * is a FragmentDialogHelper, both built from the query taken from getSearchListener(). A
 * DualToggleController keeps two toggle buttons in step with the pager, and each page change
 * checks the first toggle only on page 0. selectPoiSearch and selectStreetSearch move the pager
 * and store the choice under "KY_IS_POI_SEARCH" in helper, and onActivityCreated restores it. Each
 * page selection calls notifyDataSetChanged, which lets the POI page refocus its search field.
 */
package com.velbevik.view.fragment.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.aruba.guide.R;
import com.velbevik.view.component.DualToggleController;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.skobbler.ngx.search.SKSearchResult;

public class SearchFragment extends BaseMtripFragment
{
    private DualToggleController poiHelper;
    private String query;
    /*package*/ ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (isInForeground()) {
            View selector = view.findViewById(R.id.selector);
            selector.setVisibility(View.GONE);
        }

        query = getSearchListener().getSearchQuery();
        poiHelper = new DualToggleController((ToggleButton) view.findViewById(R.id.firstTB), (ToggleButton) view.findViewById(R.id.secondTB));
        pager = (ViewPager) view.findViewById(R.id.poinOfInterestVP);

        poiHelper.setOnFirstClickListener(new FirstToggleListener(this));
        poiHelper.setOnSecondClickListener(new SecondToggleListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated has assigned pager and poiHelper. Removing the listener before
        // adding it keeps it registered only once if this runs again for the same pager.
        pager.setAdapter(new SearchPagerAdapter(getChildFragmentManager()));
        pager.removeOnPageChangeListener(pageChangeListener);
        pager.addOnPageChangeListener(pageChangeListener);
        boolean isPlaceSelected = helper.getBoolean("KY_IS_POI_SEARCH", true);
        int page = isPlaceSelected ? 1 : 0;
        poiHelper.setFirstChecked(isPlaceSelected);
        // The stored flag becomes a page index: true gives page 1, and 1 ^ 1 selects item 0, the
        // POI page; false gives 0 ^ 1 = 1, the other page.
        pager.setCurrentItem(page ^ 1);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public final void onPageScrolled(int i, float v, int i1)
        {}

        @Override
        public final void onPageSelected(int position)
        {
            notifyPagerChanged();
            poiHelper.setFirstChecked(position == 0);
        }

        @Override
        public final void onPageScrollStateChanged(int i)
        {}
    };

    private void notifyPagerChanged()
    {
        // Skips the refresh once the activity is finishing, or after onDestroy has cleared pager.
        if (!isActivityFinishing() && pager != null) {
            PagerAdapter adapter = pager.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        query = null;
        poiHelper = null;
        pager = null;
        pageChangeListener = null;
    }

    public final void refresh()
    {
        notifyPagerChanged();
    }

    /**
     * Moves to page 0 and stores true, so onActivityCreated reopens the POI page next time; always
     * returns true.
     */
    static boolean selectPoiSearch(SearchFragment fragment)
    {
        fragment.pager.setCurrentItem(0);
        fragment.helper.putBoolean("KY_IS_POI_SEARCH", true);
        return true;
    }

    static boolean selectStreetSearch(SearchFragment fragment)
    {
        fragment.pager.setCurrentItem(1);
        fragment.helper.putBoolean("KY_IS_POI_SEARCH", false);
        return true;
    }

    private final class SearchPagerAdapter extends FragmentPagerAdapter
    {
        public SearchPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position)
        {
            switch (position) {
            // Any position other than 1 falls through to case 0 and yields the POI page.
            default:
            case 0: return SearchPoiFragment.newInstance(query);
            case 1: return FragmentDialogHelper.newInstance(query);
            }
        }

        @Override
        public final int getCount()
        {
            // Reports a single page when isInForeground() is true and two pages otherwise.
            int count = isInForeground() ? 1 : 0;
            if (count == 0) {
                count = 2;
            }
            return count;
        }

        @Override
        public final int getItemPosition(Object object)
        {
            // Called for each page during notifyDataSetChanged. Pages implementing Refreshable get
            // their keyboard shown, and the inherited result keeps every page at its current
            // position.
            if (object != null && object instanceof Refreshable) {
                ((Refreshable) object).showKeyboard();
            }
            return super.getItemPosition(object);
        }
    }

    public interface Refreshable
    {
        void showKeyboard();
    }

    public interface SearchCallbacks
    {
        void onPoiSelected(int poiId, int position, int subjectId, String query);

        void onSearchResultSelected(SKSearchResult result, String query);

        String getSearchQuery();
    }
}
