/*
 * Lists check-in places in a recycler list whose rows open a journal note editor, then returns to
 * the journal home when that editor finishes. The adapter caches column indices from each cursor
 * handed to swapCursor, and each row holder reads those indices in bind to fill text, icons, a
 * thumbnail and a distance. Binding also starts a background availability check for each row, and
 * its result is applied only if the holder still shows the same place. A row click starts the
 * editor with request code 249, and onActivityResult handles that same code, first flagging the
 * place for Facebook sharing when the editor asks for it.
 */
package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.PriceIconTextView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.list.StickyCursorAdapter;
import com.velbevik.view.component.sections.SectionedCursorAdapter;
import com.velbevik.view.fragment.poi.visit.result.PoiVisitResults;
import com.velbevik.view.fragment.preview.PreviewFooterFragment;
import com.velbevik.view.journal.GuideTripJournalEditNoteActivity;
import com.velbevik.view.journal.GuideTripJournalEditNoteOnlyActivity;

public final class CheckInListFragment2 extends CheckInListFragment
{
    @Override
    final void setupHeader(View header)
    {
        // The check-in list always shows its header, and a click on it is handled by
        // CheckInHeaderClickListener with this fragment passed in.
        header.setVisibility(View.VISIBLE);
        header.setOnClickListener(new CheckInHeaderClickListener(this));
    }

    @Override
    final SectionedCursorAdapter createAdapter()
    {
        return new CheckInAdapter();
    }

    /**
     * Handle activity result for note selection.
     *
     * @see android.support.v4.app.Fragment#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a RESULT_OK answer from the editor started in onClick (request code 249) is handled
        // here; any other result falls through to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 249)
        {
            if (data != null && "send_by_fbk".equalsIgnoreCase(data.getAction())) {
                // The default passed is resultCode, which is RESULT_OK (-1) at this point, so a
                // missing extra yields -1 and fails the poiId > 0 test below.
                int poiId = data.getIntExtra("ID_POI_KEY", resultCode);
                if (poiId > 0)
                {
                    helper.setShouldShareOnFb(poiId);
                }
            }
            // The journal home opens after every successful editor result, whether or not the
            // share flag was set, and the superclass handler is then skipped.
            Navigator.openJournalHome(getActivity());
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Non-sectioned adapter over one cursor; it holds the column indices its row holders read, so
     * they must be refreshed each time the cursor changes.
     */
    private final class CheckInAdapter extends SectionedCursorAdapter<RecyclerView.ViewHolder>
    {
        private int columnId;
        private int columnMunicipality;
        private int columnPicture;
        private int columnName;
        private int columnRating;
        private int columnCategoryName;
        private int columnDistance;
        private int columnLatitude;
        private int columnLongitude;
        private int columnPriceRange;
        private int columnUsedInTrip;
        private int columnCityArea;
        private int columnSubjectId;
        private int columnIdMtrip;
        private int columnFavorite;
        private int columnVisited;
        private int columnTrip;
        private int columnSymbol;
        private int columnShowPicture;
        private int columnFeatured;
        private int columnPictureIdMtrip;
        private int columnHasYelp;

        /**
         * Read from the settings' tabletLayout flag and only used as the flag passed to
         * BrowseActions.bindCursorText for the city area text.
         */
        private final boolean metricUnits;


        public CheckInAdapter()
        {
            // Starts with no cursor, so rows appear only after swapCursor supplies one; sectioning
            // is off, matching supportsSections returning false.
            super(null, 1);
            this.setSectioned(false);
            // With a null cursor this does nothing, so every index keeps its default of 0 until
            // the first swapCursor.
            this.bindColumns(null);
            this.metricUnits = SettingsManager.fromContext(getActivity().getApplicationContext()).tabletLayout;
        }

        /**
         * Resolves each column index by name; getColumnIndex returns -1 for a name the cursor
         * lacks. A null cursor or a finishing activity leaves the previous indices in place.
         */
        private void bindColumns(Cursor c)
        {
            if (c != null)
            {
                if (!isActivityFinishing())
                {
                    this.columnId = c.getColumnIndex("_id");
                    this.columnMunicipality = c.getColumnIndex("ZA_ZMUNICIPALITY");
                    this.columnPicture = c.getColumnIndex("ZA_ZPICTURE");
                    this.columnName = c.getColumnIndex("ZA_ZNAME");
                    this.columnRating = c.getColumnIndex("ZA_ZRATING");
                    this.columnCategoryName = c.getColumnIndex("ZCATEGORY_ZNAME");
                    this.columnDistance = c.getColumnIndex("ZA_ZDISTANCE");
                    this.columnLatitude = c.getColumnIndex("ZA_ZLATITUDE");
                    this.columnLongitude = c.getColumnIndex("ZA_ZLONGITUDE");
                    this.columnPriceRange = c.getColumnIndex("ZA_ZPRICERANGE");
                    this.columnUsedInTrip = c.getColumnIndex("ZA_ZUSEDINTRIP");
                    this.columnCityArea = c.getColumnIndex("ZCITYAREA_ZNAME");
                    this.columnSubjectId = c.getColumnIndex("ZSUBJECT_ZIDMTRIP");
                    this.columnIdMtrip = c.getColumnIndex("ZA_ZIDMTRIP");
                    this.columnFavorite = c.getColumnIndex("ZA_ZFAVORITE");
                    this.columnVisited = c.getColumnIndex("ZPOIVISIT_ZVISITED");
                    this.columnTrip = c.getColumnIndex("ZPOIVISIT_ZTRIP");
                    this.columnSymbol = c.getColumnIndex("ZSYMBOL");
                    this.columnShowPicture = c.getColumnIndex("ZSHOW_PICTURE");
                    this.columnFeatured = c.getColumnIndex("ZA_ZFEATURED");
                    this.columnPictureIdMtrip = c.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
                    this.columnHasYelp = c.getColumnIndex("ZA_HAS_YELP");
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // -1003 is the premium banner row
            if (viewType == -1003)
            {
                View banner = getInflater().inflate(R.layout.upgrade_to_premium_banner, null);
                PreviewFooterFragment.bindFooter(banner, (BaseMtripActivity) getActivity());
                return new FullSpanViewHolder(banner);
            }
            return new CheckInViewHolder(getInflater().inflate(R.layout.guide_browser_check_in_list_activity_row, null, false));
        }

        @Override
        public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public final void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, Cursor cursor, int position)
        {
            // Any exception while binding a row is reported with the false flag rather than
            // rethrown, so one bad row does not stop the list from binding.
            try
            {
                final String SOURCE = getClass().getName();
                final Diagnostics diag = new Diagnostics();

                // Banner rows are fully set up in onCreateViewHolder via bindFooter, so there is
                // nothing to bind here.
                if (this.getItemViewType(position) == -1003)
                {
                    return;
                }
                // Only holders implementing ListRowHolder are bound, and the row is read through
                // getItem(position) rather than the cursor argument.
                if (holder instanceof StickyCursorAdapter.ListRowHolder) {
                    ((StickyCursorAdapter.ListRowHolder) holder).bind((Cursor) this.getItem(position));
                }
            }
            catch (Exception e)
            {
                AndroidUtils.reportException(e, false);
            }
        }

        /**
         * Holds the views of one check-in row. Its position field stores the place id bound last,
         * not the adapter position; both onClick and the availability check rely on that.
         */
        final class CheckInViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, StickyCursorAdapter.ListRowHolder
        {
            public final View featuredView;
            public final TextView titleView;
            public final TextView addressView;
            public final TextView distanceView;
            public final ViewGroup thumbContainer;
            public final PositionImageView photoView;
            public TextView cityAreaView;
            public PriceIconTextView priceView;
            public RatingTextView ratingView;
            public View useInTripView;
            public View favoriteView;
            public View addToListButton;
            public final TextView visitedView;
            public int position;


            public CheckInViewHolder(View itemView)
            {
                super(itemView);
                itemView.setOnClickListener(this);
                this.featuredView = itemView.findViewById(R.id.featuredIV);
                this.cityAreaView = (TextView) itemView.findViewById(R.id.cityAreaTV);
                this.distanceView = (TextView) itemView.findViewById(R.id.poiDistanceTV);
                this.titleView = (TextView) itemView.findViewById(R.id.poiTitleTV);
                this.ratingView = (RatingTextView) itemView.findViewById(R.id.poiRatingBarRB);
                this.addressView = (TextView) itemView.findViewById(R.id.poiAdressTV);
                this.priceView = (PriceIconTextView) itemView.findViewById(R.id.priceRangeIV);
                this.thumbContainer = (ViewGroup) itemView.findViewById(R.id.poiThumbRL);
                this.addToListButton = itemView.findViewById(R.id.addToPoiListTB);
                // In this list the add-to-list button and the distance text are always made
                // visible when the holder is created.
                this.addToListButton.setVisibility(View.VISIBLE);
                this.favoriteView = itemView.findViewById(R.id.favoriteIV);
                this.useInTripView = itemView.findViewById(R.id.useInTripIV);
                this.photoView = (PositionImageView) itemView.findViewById(R.id.photoIV);
                this.visitedView = (TextView) itemView.findViewById(R.id.checkVisiteIV);

                this.distanceView.setVisibility(View.VISIBLE);
            }

            @Override
            public final void bind(Cursor cursor)
            {
                // Reset first because holders are reused; the featured marker and background are
                // set only when the featured column index is above 0, and the marker reappears
                // only when that column reads 1.
                this.featuredView.setVisibility(View.GONE);
                if (CheckInAdapter.this.columnFeatured > 0)
                {
                    boolean featured = cursor.getInt(CheckInAdapter.this.columnFeatured) == 1;
                    if (featured)
                    {
                        this.featuredView.setVisibility(View.VISIBLE);
                        itemView.setBackgroundColor(AndroidUtils.getColorCompat(getActivity().getApplicationContext(), R.color.TGFeaturedColor));
                    } else
                    {
                        itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
                    }
                }
                int poiId = cursor.getInt(CheckInAdapter.this.columnId);

                // The title starts in lightColor and switches to mainColor only when the
                // background check below reports the place available.
                titleView.setTextColor(lightColor);
                // Runs isDateAvailable off the main thread for this single place id; it returns
                // null when the activity is finishing or the id is null, which leaves the title
                // light.
                new AsyncTask<Integer, Integer, Object>() {
                    @Override
                    protected final Object doInBackground(Integer[] ids) {
                        boolean gone = isActivityFinishing();
                        if (gone) return null;

                        PoiVisitResults.PoiVisitResult result = new PoiVisitResults.PoiVisitResult();
                        Integer poiId = ids[0];
                        if (poiId == null)
                            return null;
                        result.poiId = poiId.intValue();

                        // check if available
                        boolean available = isDateAvailable(date, getDatabase(), result.poiId);
                        result.available = (available);
                        return result;
                    }

                    @Override
                    protected final void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected final void onPostExecute(Object objVisitResult) {
                        PoiVisitResults.PoiVisitResult visitResult = (PoiVisitResults.PoiVisitResult) objVisitResult;
                        super.onPostExecute(visitResult);

                        boolean gone = isActivityFinishing();
                        // The holder may have been rebound while the check ran. Because position
                        // is set to the place id further down, before this callback can run on the
                        // main thread, comparing ids drops stale results: a check for id 12
                        // finishing after the holder was rebound to id 30 fails 12 == 30 and the
                        // title keeps lightColor.
                        if (!gone && visitResult != null && visitResult.available && visitResult.poiId == position) {
                            titleView.setTextColor(mainColor);
                        }
                    }
                }.execute(new Integer[]{poiId});

                this.position = poiId;
                String name = cursor.getString(CheckInAdapter.this.columnName);
                // A place counts as visited only when its visited flag is 1 and its visit's trip
                // column equals regionId; a visit stored under another trip value shows as not
                // visited.
                boolean visited = cursor.getInt(CheckInAdapter.this.columnVisited) == 1 && regionId == cursor.getInt(CheckInAdapter.this.columnTrip);

                boolean thumbEnabled = false;
                // Thumbnails follow the subject's showPicture setting; with no subject they stay
                // hidden.
                if (subject != null)
                    thumbEnabled = subject.showPicture;
                if (thumbEnabled)
                {
                    this.thumbContainer.setVisibility(View.VISIBLE);
                    // The symbol text is set before the image load so the view has something to
                    // show if no picture arrives.
                    this.photoView.defaultText = cursor.getString(columnSymbol);
                    ImageLoader.load(this.photoView, cursor.getString(columnPicture), cursor.getInt(columnPictureIdMtrip));
                } else
                {
                    this.thumbContainer.setVisibility(View.GONE);
                }
                if (visited)
                {
                    visitedView.setVisibility(View.VISIBLE);
                } else
                {
                    // INVISIBLE, unlike GONE, keeps the view's space, so the row layout is the
                    // same whether or not the place was visited.
                    visitedView.setVisibility(View.INVISIBLE);
                }

                this.titleView.setText(name);

                // The rating is read and shown only when a subject exists and asks for ratings;
                // otherwise the view is hidden but keeps its space.
                if (subject != null && subject.showRating)
                {
                    this.ratingView.setVisibility(View.VISIBLE);
                    float rating = cursor.getFloat(CheckInAdapter.this.columnRating);
                    this.ratingView.setRating(rating);
                } else
                {
                    this.ratingView.setVisibility(View.INVISIBLE);
                }


                // The favorite column is read as a float and compared with exactly 1.0; any other
                // value hides the icon.
                float favorite = cursor.getFloat(CheckInAdapter.this.columnFavorite);
                if (favorite == 1.0f)
                {
                    this.favoriteView.setVisibility(View.VISIBLE);
                } else
                {
                    this.favoriteView.setVisibility(View.INVISIBLE);
                }
                this.useInTripView.setVisibility(cursor.getInt(CheckInAdapter.this.columnUsedInTrip) == 1 ? View.VISIBLE : View.INVISIBLE);
                this.addressView.setText(cursor.getString(CheckInAdapter.this.columnCategoryName));
                BrowseActions.bindCursorText(this.cityAreaView, CheckInAdapter.this.metricUnits, cursor,
                        CheckInAdapter.this.columnMunicipality, CheckInAdapter.this.columnCityArea);

                // Distance text is chosen in order: a MatrixCursor already holds display text in
                // the distance column; otherwise, with a known location and a distance column,
                // that angular value is converted to meters; with a location but no distance
                // column, meters are computed from the row's latitude and longitude; with no
                // location the text is cleared.
                if (cursor instanceof MatrixCursor)
                {
                    this.distanceView.setText(cursor.getString(CheckInAdapter.this.columnDistance));

                } else if (currentLocation != null && CheckInAdapter.this.columnDistance != -1)
                {
                    final double distance = MapUtils.angularToMeters(cursor.getDouble(CheckInAdapter.this.columnDistance));
                    this.distanceView.setText(MapUtils.formatDistance(getActivity().getApplicationContext(), distance, locationEnabled));

                } else if (currentLocation != null)
                {
                    final double dLong = cursor.getDouble(CheckInAdapter.this.columnLongitude);
                    final double dLat = cursor.getDouble(CheckInAdapter.this.columnLatitude);
                    final double distance = MapUtils.distanceMeters(currentLocation.getLatitude(), currentLocation.getLongitude(), dLat, dLong);
                    this.distanceView.setText(MapUtils.formatDistance(getActivity().getApplicationContext(), distance, locationEnabled));
                } else
                {
                    this.distanceView.setText("");
                }
                int priceRange = cursor.getInt(CheckInAdapter.this.columnPriceRange);
                // A price range of 0 or less hides the price view; only positive levels are drawn.
                if (priceRange > 0)
                {
                    this.priceView.setLevel(priceRange, false);
                    this.priceView.setVisibility(View.VISIBLE);
                } else
                {
                    this.priceView.setText("jjj");
                    this.priceView.setVisibility(View.INVISIBLE);
                }
            }

            /**
             * Opens the note editor for the place id bound last; an id of 0 or less opens the
             * note-only editor instead. Request code 249 is the one onActivityResult waits for.
             */
            @Override
            public final void onClick(View v)
            {
                Fragment fragment = CheckInListFragment2.this;
                int poiId = this.position;
                Class target = poiId <= 0 ? GuideTripJournalEditNoteOnlyActivity.class : GuideTripJournalEditNoteActivity.class;
                Intent intent = new Intent(fragment.getActivity(), target);
                intent.putExtra("ID_POI_KEY", poiId);
                intent.putExtra("facebook-session", -1);
                intent.putExtra("KY_d", -1L);
                intent.putExtra("KY_IS_O_M", false);
                intent.putExtra("KY_F_US_B_P", true);
                fragment.startActivityForResult(intent, 249);
            }


        }

        @Override
        protected final boolean supportsSections() {
            return false;
        }

        /**
         * Every row reports the same id, -1, so the adapter gets no distinct id per row.
         */
        @Override
        protected final long getCursorId(Cursor cursor) {
            return -1L;
        }

        @Override
        public final int getItemViewType(final int position) {
            return super.getItemViewType(position);
        }

        /**
         * Columns are bound before the base adapter takes the new cursor, so row holders read
         * indices that match it.
         */
        @Override
        public final Cursor swapCursor(Cursor newCursor)
        {
            bindColumns(newCursor);
            return super.swapCursor(newCursor);
        }
    }

    /**
     * Saves state, forgets the stored selection and sets skipScrollSave. Returns true only when
     * search was open, resetting it first; with search closed it returns false.
     */
    @Override
    public final boolean canProceed()
    {
        saveState();

        helper.removeKey(selectionKey());
        skipScrollSave = true;
        boolean ret = searchOpen;
        if (ret)
        {
            resetSearch(ret);
        }
        return ret;
    }

    static void openCheckIn(CheckInListFragment2 fragment)
    {
        Navigator.openCheckInMap(fragment.getActivity());
    }

}
