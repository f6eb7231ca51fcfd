/*
 * A browse list fragment whose rows come from a location-based cursor provider that is rebuilt
 * from the most recently received location. Location updates either reload the list or just redraw
 * it, depending on the sort field and whether search is open. The header and footer get click
 * listeners that confirm (OK result, then trip or map) or open the on-my-way map. Search state is
 * written to or cleared from the shared helper, and `canProceed` closes an open search before it
 * allows navigation.
 */
package com.velbevik.view.fragment.browse;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.CursorQuery;
import com.velbevik.core.LocationListCursorProvider;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.component.sections.SectionedCursorAdapter;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;

public final class OnMyWayBrowserFragment extends BaseBrowserListFragment
        implements BaseDialogFragment.LocationListener
{
    @Override
    public final void onLocationReceived(int routeKey, int subjectId,
            Location location)
    {
        super.onLocationReceived(routeKey, subjectId, location);
        // `getDataSource` builds its provider from this field, so the field is updated before any
        // reload is triggered.
        this.currentLocation = location;
        if (this.adapter != null)
        {
            // Distance ordering depends on the location, so the list is fully reloaded only when
            // that sort is active and search is closed. In every other case the adapter just
            // rebinds its existing rows.
            if ("distance".equalsIgnoreCase(this.sortField)
                    && (!this.isSearchOpen))
            {
                this.reloadData();
            }
            else
            {
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final String getClassName()
    {
        return GuideBrowserOnMyWayListActivity.class.getName();
    }

    @Override
    final void bindHeaderView(final View footer)
    {
        // The header view gets the confirm action: it sets an OK result and opens the trip or map.
        footer.setOnClickListener(new ConfirmClickListener(this));
    }

    @Override
    final void bindFooterView(final View footer)
    {
        // The footer is forced visible here and opens the on-my-way map when tapped.
        footer.setVisibility(View.VISIBLE);
        footer.setOnClickListener(new OpenClickListener(this));
    }

    @Override
    final SectionedCursorAdapter createAdapter()
    {
        return new BrowserListAdapter(1);
    }

    @Override
    public final void showFilterDialog(final int requestCode,
            final int caption, final String filter, final int subtitle)
    {
        // The dialog is hosted by the child fragment manager and receives this fragment's subject
        // id together with the caller's request code, caption and filter.
        ActivityDialogFragment.show(this.getChildFragmentManager(), 71000, requestCode, this.subjectId, caption, true, filter);
        // While search is open, the soft keyboard attached to the search field's window is hidden
        // as the dialog appears.
        if (isSearchOpen)
        {
            ((InputMethodManager) this.getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    getView().findViewById(R.id.searchEditText).getWindowToken(),
                    0);
        }
    }

    @Override
    protected final boolean isGuideMode()
    {
        return false;
    }

    @Override
    protected final void saveState(boolean restoreMode)
    {
        // A true flag stores the search-open state and the search text. A false flag removes those
        // two keys along with the subtitle and caption keys.
        if (restoreMode)
        {
            this.helper.putBoolean(getSearchOpenKey(), isSearchOpen);
            this.helper.putString(getMessKey(), searchText);
        }
        else
        {
            this.helper.removeKeys(getSearchOpenKey(), getMessKey(),
                    this.getSubtitle(), this.getCaption());
        }
    }

    @Override
    public final boolean isFooterEnabled()
    {
        return false;
    }

    @Override
    public final CursorQuery getDataSource()
    {
        // A new provider is built on each call, so it always wraps whatever location was last
        // received, which may be null before the first update.
        return new LocationListCursorProvider(currentLocation);
    }

    @Override
    public final void onAddPoi()
    {
        Navigator.showAddDialog((BaseMtripActivity) this.getActivity(),
                this.subjectId, this.getChildFragmentManager());
    }

    /**
     * Both branches return true. The saved selection is dropped first and `restoreSelection` is
     * flagged. An open search is then closed without navigating; otherwise subtitle and caption
     * keys are cleared and the trip or map opens.
     */
    @Override
    public final boolean canProceed()
    {
        helper.removeKey(getSelectionKey());
        this.restoreSelection = true;
        final boolean closeSearch = isSearchOpen;
        if (closeSearch)
        {
            this.closeSearch(closeSearch);
            return closeSearch;
        }
        this.helper.removeKeys(this.getSubtitle(), this.getCaption());
        Navigator.openTripOrMap(this.getActivity(), true);
        return true;
    }
}
