/*
 * Lists places from PlaceDateCursor in one column, with section headers taken from a cursor
 * column. Each new location either reloads the list or redraws it. The saved position under the
 * selection key is restored on resume and after each location update. Sort and filter buttons get
 * click listeners. Back either closes search, or clears every stored key for this list and opens
 * the trip or map screen.
 */
package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.CursorQuery;
import com.velbevik.core.PlaceDateCursor;
import com.velbevik.location.LocationProvider;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.component.sections.SectionedCursorAdapter;
import com.velbevik.view.fragment.dialog.BaseDialogFragment.LocationListener;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;

public final class NearAccomodationBrowserListFragment extends BaseBrowserListFragment implements LocationListener
{	
	private final class HeaderAdapter extends BrowserListAdapter
    {
        public HeaderAdapter()
        {
            // A span count of 1, so the rows form a single column.
            super(1);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent)
        {
            return new HeaderViewHolder(NearAccomodationBrowserListFragment.this.getInflater().inflate(R.layout.guide_browser_list_activity_row_header, null));
        }

        @Override
        public final void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Header text comes from columnIndex unless the list is sorted by city area, which
            // switches to cityAreaColumn. For example, sorting by cityArea.name with a blank area
            // name shows Others. An index of -1 also shows Others.
            int index = this.columnIndex;

            if ("cityArea.name".equalsIgnoreCase(sortField))
            {
                index = this.cityAreaColumn;
            }

            if (index != -1)
            {
                Cursor cur = (Cursor) getItem(position);
                String text = cur.getString(index);
                HeaderViewHolder vh = (HeaderViewHolder) holder;
                vh.titleView.setText(AppUtils.defaultIfBlank(text, getString(R.string.Others)));
            }
            else
            {
            	HeaderViewHolder vh = (HeaderViewHolder) holder;
                vh.titleView.setText(AppUtils.emptyIfNull(getString(R.string.Others)));
            }
        }
    }

    static final class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleView;

        public HeaderViewHolder(View itemView)
        {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.separatorAreaTextView);
        }
    }

    @Override
    public final void onLocationReceived(int requestId, int resultCode, Location location)
    {
        // The base class handles the location first, then this field is replaced with the new fix.
        super.onLocationReceived(requestId, resultCode, location);

        this.currentLocation = location;

        if (adapter != null)
        {
            // Distance order depends on position, so distance sorting needs a new query. While
            // search is open, or with any other sort, the rows are only redrawn.
            if ("distance".equalsIgnoreCase(sortField) && !isSearchOpen)
            {
                reloadData();
            }
            else
            {
                adapter.notifyDataSetChanged();
            }

            // After the reload or redraw, the saved row is selected again.
            if (recyclerView != null)
            {
            	restoreListPosition();
            }
        }
    }

    @Override
    public final void onResume()
    {
        // The position is restored before the base onResume runs.
        restoreListPosition();
        super.onResume();
    }

    @Override
    public final String getClassName() {
        return GuideBrowserNearAccomodationListActivity.class.getName();
    }

    @Override
    final void bindHeaderView(View sortButtonLayout) {
        sortButtonLayout.setOnClickListener(new SortClickListener(this));
    }

    @Override
    final void bindFooterView(View filterButtonLayout) {
        filterButtonLayout.setOnClickListener(new FilterClickListener(this));
    }

    @Override
    final SectionedCursorAdapter createAdapter() {
        return new HeaderAdapter();
    }
	    
    @Override
    public final void showFilterDialog(int requestCode, int filterType, String sortField, int subjectId) {
        // Opens the activity dialog with request code 111000 and this fragment's own subjectId.
        ActivityDialogFragment.show(
                getChildFragmentManager(),
                111000,
                requestCode,
                this.subjectId,
                filterType,
                false,
                sortField);

        if (isSearchOpen) {
        	// The keyboard is hidden using the search field's window token, so the fragment view
        	// must contain searchEditText while search is open.
        	InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(this.getView().findViewById(R.id.searchEditText).getWindowToken(), 0);
        }
    }
    
    @Override
    public final CursorQuery getDataSource() {
        return new PlaceDateCursor();
    }
       
    @Override
    protected final Object getExtraParam() {
        // The last location is read fresh on each call rather than taken from currentLocation.
        Location lastLocation = LocationProvider.getInstance().getLastLocation();
        return lastLocation;
    }

    @Override
    public final void onAddPoi() {
    	Navigator.showAddDialog((BaseMtripActivity) this.getActivity(), this.subjectId, this.getChildFragmentManager());
    }

    @Override
    public final boolean canProceed() {
        restoreSelection = true;
        
        if (isSearchOpen) {
            closeSearch(true);
            return true;
        } else {
            AppPreferences prefs = helper;
            // Every per-list key is removed in one call before leaving, so the next visit starts
            // without these stored values.
            prefs.removeKeys(new String[] {this.getPoiIdKey(), this.getLocation(), this.getSelectionKey(), this.getSubtitle(), this.getMessKey(), this.getSearchOpenKey(), this.getOptionsKeyPrefix(), this.getCaption()});
        }

        // Reached only when search was not open. The method returns true on both paths.
        Navigator.openTripOrMap(this.getActivity(), true);

        return true;
    }
    
    private void restoreListPosition()
    {
        // The position defaults to 0 when nothing is stored. A position at or past the item count
        // is ignored; for example, with 10 items a stored 12 is skipped.
        int toPosition = helper.getInt(getSelectionKey(), 0);

        if (recyclerView != null &&
                toPosition >= 0 &&
                recyclerView.getAdapter() != null &&
                recyclerView.getAdapter().getItemCount() > toPosition)
        {
            recyclerView.setSelection(toPosition);
            // The adapter is redrawn after the selection moves.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    static void confirmSelection(NearAccomodationBrowserListFragment fragment) {
        // Returns RESULT_OK to the calling activity, then opens the trip or map screen.
        fragment.getActivity().setResult(Activity.RESULT_OK);
        Navigator.openTripOrMap(fragment.getActivity(), true);
    }

    static void openNearbyMap(NearAccomodationBrowserListFragment fragment) {
        Navigator.openNearAccommodationMap(fragment.getActivity());
    }
    
    @Override
	public final boolean isFooterEnabled() {
		return false;
	}

    @Override
	protected final boolean isGuideMode() {
		return false;
	}
}
