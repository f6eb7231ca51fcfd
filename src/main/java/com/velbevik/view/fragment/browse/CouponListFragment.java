/*
 * Lists coupons in a recycler list and opens a dialog for the coupon the user selects. It supplies
 * the preference keys the base browser fragment stores its state under; many combine the coupon
 * list activity's class name, the municipality id and the lower-case app name, and those that use
 * the municipality are empty when it is -1. CouponAdapter caches column indices from each cursor
 * passed to swapCursor, and each CouponViewHolder reads them in bind; a row click passes the row
 * id and cursor position to applySelection. onPause saves the first visible row unless canProceed
 * has set keepSelection before leaving for the guide screen.
 */
package com.velbevik.view.fragment.browse;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.CursorQuery;
import com.velbevik.core.TripStatusCursorProvider;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.sections.SectionedCursorAdapter;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;
import com.velbevik.view.fragment.preview.PreviewFooterFragment;

public final class CouponListFragment extends BaseBrowserListFragment2
{
    @Override
    final SectionedCursorAdapter createAdapter()
    {
        return new CouponAdapter();
    }

    @Override
    final void onSelectionChanged(int index, int id)
    {
        // Shows the activity dialog for the chosen row, passing its list index, its row id and the
        // current municipality id and name.
        ActivityDialogFragment.show(
                this.getChildFragmentManager(), 1520040, index,
                municipalityId, id, null, null, municipalityName);
    }

    @Override
    public final void onPause()
    {
        // Without a list view there is no scroll position to save, so only the superclass runs.
        if (listView == null)
        {
            super.onPause();
            return;
        }

        // The first visible row is stored only when the list is scrolled past row 0 and no
        // selection is being kept; once canProceed sets keepSelection, the following pause does
        // not write back the key it removed.
        if (!keepSelection && listView.getFirstVisiblePosition() > 0)
        {
            helper.putInt(selectionKey(), listView
                    .getFirstVisiblePosition());
        }
        super.onPause();
    }

    @Override
    public final CursorQuery getQueryBuilder()
    {
        // A new TripStatusCursorProvider is built on each call.
        return new TripStatusCursorProvider();
    }

    @Override
    public final String poiIdKey()
    {
        // The key joins the coupon list activity's class name and the lower-case app name, so it
        // is the same for every municipality.
        String simpleClassName = GuideBrowserCouponListActivity.class.getName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "id_poi_key_of_br_" + simpleClassName + "_"
                + AppSettings.getAppNameLower();
    }

    @Override
    public final String getAddress()
    {
        String s = GuideBrowserCouponListActivity.class.getName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + s + "_"
                + AppSettings.getAppNameLower();
    }

    @Override
    public final String getLocation()
    {
        String s = GuideBrowserCouponListActivity.class.getName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "CURRENT_POSITION_POI_" + s + "_"
                + AppSettings.getAppNameLower();
    }

    @Override
    public final String startDateKey()
    {
        // With no municipality (-1) the key is empty; otherwise the id is appended, for example 12
        // gives optComp_new_startdate_12.
        if (municipalityId == -1)
        {
            return "";
        }
        else
        {
            return "optComp_new_startdate_" + municipalityId;
        }
    }

    @Override
    public final String endDateKey()
    {
        if (municipalityId == -1)
        {
            return "";
        }
        else
        {
            return "optComp_new_enddate_" + municipalityId;
        }
    }

    @Override
    public final String optionsKey()
    {
        // Unlike the date keys, the options key also ends with the lower-case app name, for
        // example optComp_new_12_ followed by that name.
        if (municipalityId == -1)
        {
            return "";
        }
        else
        {
            AppSettings.getInstance(getActivity().getApplicationContext());
            return "optComp_new_" + municipalityId + "_"
                    + AppSettings.getAppNameLower();
        }
    }

    @Override
    public final String selectionKey()
    {
        // Both onPause and canProceed use this key; for municipality -1 it is the empty string.
        if (municipalityId == -1)
        {
            return "";
        }
        else
        {
            AppSettings.getInstance(getActivity().getApplicationContext());
            return "current_selection_" + municipalityId + "_"
                    + AppSettings.getAppNameLower();
        }
    }

    @Override
    public final String getSubtitle()
    {
        // Joins class name, municipality id and app name; empty for municipality -1, like the
        // other municipality keys.
        if (municipalityId == -1)
        {
            return "";
        }
        else
        {
            String simpleClassName = GuideBrowserCouponListActivity.class
                    .getName();
            AppSettings.getInstance(getActivity().getApplicationContext());
            return "current_category_key_" + simpleClassName + "_"
                    + municipalityId + "_"
                    + AppSettings.getAppNameLower();
        }
    }

    @Override
    public final String getCaption()
    {
        if (municipalityId == -1)
        {
            return "";
        }
        else
        {
            String simpleClassName = GuideBrowserCouponListActivity.class
                    .getName();
            AppSettings.getInstance(getActivity().getApplicationContext());
            return "current_municipality_key_" + simpleClassName + "_"
                    + municipalityId + "_" + AppSettings.getAppNameLower();
        }
    }

    @Override
    public final boolean isDismissed()
    {
        return false;
    }

    @Override
    public final String getClassName()
    {
        return GuideBrowserCouponListActivity.class.getName();
    }

    @Override
    public final boolean canProceed()
    {
        // keepSelection is set before the stored selection is removed, so the onPause that follows
        // does not save it again; the guide screen is then opened and the call always returns
        // true.
        updatePersistence(false);
        keepSelection = true;
        helper.removeKey(selectionKey());
        updatePersistence(false);
        Navigator.startGuideActivity((Context) getActivity());
        return true;
    }

    @Override
    public final String searchOpenKey()
    {
        return "is_search_open";
    }

    @Override
    public final String messageKey()
    {
        return "mess";
    }

    /**
     * Adapter over the coupon cursor; it holds the column indices its row holders read, refreshed
     * on every swapCursor.
     */
    private final class CouponAdapter extends SectionedCursorAdapter
    {

        private int columnId;
        private int columnPicture;
        private int columnName;
        private int columnIdMtrip;
        private int columnFeatured;
        private int columnSymbol;
        private int columnShowPicture;
        private int columnPictureIdMtrip;

        CouponAdapter()
        {
            // With a null cursor this does nothing, so the indices stay 0 until the first
            // swapCursor.
            this.bindColumns(null);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent)
        {
            return null;
        }

        @Override
        public final void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position)
        {
        }

        @Override
        protected final long getCursorId(Cursor rowCursor)
        {
            // Every row reports the same id, 0, so the adapter gets no distinct id per row.
            return 0L;
        }

        @Override
        public final Cursor swapCursor(Cursor newCursor)
        {
            // Columns are bound before the base adapter takes the new cursor, so holders read
            // indices that match it.
            bindColumns(newCursor);
            return super.swapCursor(newCursor);
        }

        /**
         * Resolves each column index by name, -1 when a name is missing; a null cursor or a
         * finishing activity keeps the previous indices.
         */
        private void bindColumns(Cursor itemCursor)
        {
            if (itemCursor != null)
            {
                if (!isActivityFinishing())
                {
                    this.columnId = itemCursor.getColumnIndex("_id");
                    this.columnPicture = itemCursor
                            .getColumnIndex("ZA_ZPICTURE");
                    this.columnName = itemCursor.getColumnIndex("ZA_ZNAME");
                    this.columnIdMtrip = itemCursor
                            .getColumnIndex("ZA_ZIDMTRIP");
                    this.columnShowPicture = itemCursor
                            .getColumnIndex("ZSHOW_PICTURE");
                    this.columnFeatured = itemCursor
                            .getColumnIndex("ZA_ZFEATURED");
                    this.columnSymbol = itemCursor.getColumnIndex("ZSYMBOL");
                    this.columnPictureIdMtrip = itemCursor
                            .getColumnIndex("ZA_ZPICTURE_IDMTRIP");
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            switch (viewType)
            {
                // premium banner row
                case -1003:
                    View banner = getInflater().inflate(R.layout.upgrade_to_premium_banner, parent, false);
                    PreviewFooterFragment.bindFooter(banner, (BaseMtripActivity) getActivity());
                    return new FullSpanViewHolder(banner);
                default:
                    View view = getInflater().inflate(R.layout.guide_browser_coupon_list_activity_row, parent, false);
                    return new CouponViewHolder(view);
            }
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, Cursor rowCursor, final int position)
        {
            // Banner rows are fully set up when created, so binding skips them.
            if (getItemViewType(position) == -1003)
            {
                return;
            }
            // The row is read through getItem(position); the cast holds because every non-banner
            // view type is created as a CouponViewHolder.
            final Cursor cursor = (Cursor) getItem(position);
            CouponViewHolder myholder = ((CouponViewHolder) holder);
            myholder.bind(cursor);
        }

        final class CouponViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public final View featuredView;
            public final TextView titleView;
            public final ViewGroup thumbContainer;
            public final PositionImageView photoView;
            /**
             * rowId is the row's _id value and position its cursor position; bind sets both, and
             * onClick passes them on.
             */
            public int rowId;
            public int position;

            public CouponViewHolder(View itemView)
            {
                super(itemView);
                itemView.setOnClickListener(this);
                this.featuredView = itemView.findViewById(R.id.featuredIV);
                this.titleView = (TextView) itemView.findViewById(R.id.poiTitleTV);
                this.thumbContainer = (ViewGroup) itemView.findViewById(R.id.poiThumbRL);
                this.photoView = (PositionImageView) itemView.findViewById(R.id.photoIV);
                itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
            }

            @Override
            public final void onClick(View v)
            {
                applySelection(this.rowId, position);
            }

            public final void bind(Cursor itemCursor)
            {
                this.position = itemCursor.getPosition();
                this.featuredView.setVisibility(View.GONE);
                // Reset first because holders are reused; the featured marker and background
                // change only when the featured column index is above 0.
                if (CouponAdapter.this.columnFeatured > 0)
                {
                    boolean featured = itemCursor
                            .getInt(CouponAdapter.this.columnFeatured) == 1;
                    if (featured)
                    {
                        this.featuredView.setVisibility(View.VISIBLE);
                        itemView.setBackgroundColor(
                                AndroidUtils.getColorCompat(CouponListFragment.this.getActivity().getApplicationContext(), R.color.featuredColor));
                    }
                    else
                    {
                        itemView.setBackgroundResource(
                                R.drawable.guide_html_bkg_row_items_with_selection);
                    }

                }
                this.rowId = itemCursor.getInt(CouponAdapter.this.columnId);
                String name = itemCursor
                        .getString(CouponAdapter.this.columnName);
                // With no filter no thumbnail is shown; a filter with showPicture shows every one;
                // otherwise, when filter.hasPictures() is true, a row shows one only if its
                // ZSHOW_PICTURE value is 1, since the comparison runs only while
                // categoryShowPicture is true. Example: showPicture false, hasPictures true and a
                // row value of 0 give no thumbnail.
                boolean showPicture = false;
                if (filter != null)
                {
                    if (!filter.showPicture)
                    {
                        boolean categoryShowPicture = filter.hasPictures();
                        if (categoryShowPicture)
                        {
                            int thumbVal = itemCursor
                                    .getInt(CouponAdapter.this.columnShowPicture);
                            if (thumbVal == (categoryShowPicture ? 1 : 0))
                            {
                                showPicture = true;
                            }
                        }
                    }
                    else
                    {
                        showPicture = true;
                    }
                }
                if (showPicture)
                {
                    this.thumbContainer.setVisibility(View.VISIBLE);
                    // The symbol text is set before the image load so the view has something to
                    // show if no picture arrives.
                    this.photoView.defaultText = itemCursor
                            .getString(columnSymbol);
                    ImageLoader.load(this.photoView,
                            itemCursor.getString(columnPicture),
                            itemCursor.getInt(columnPictureIdMtrip));
                }
                else
                {
                    this.thumbContainer.setVisibility(View.GONE);
                }
                this.titleView.setText(name);


            }

        }
    }
}
