/*
 * Shows the rows returned by PointOfInterest.queryBookingPrices as a RecyclerView of picture cards
 * followed by one extra trailing "more" card. onActivityCreated starts loader 0, whose background
 * query feeds onLoadFinished, which wraps the cursor in a new ActivitiesAdapter; onLoaderReset and
 * onDestroy detach the adapter again. Tapping a card first records its subject in the tag
 * selection on a background thread and then opens ActivityDialogFragment for that card. The list
 * field exists only between onViewCreated and onDestroy, so the loader callbacks check it before
 * use.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.TagSelector;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.StickyCursorAdapter;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;

public final class GuideTourActivitiesFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Set in onViewCreated and nulled in onDestroy; loader callbacks that arrive outside that
     * window find it null and do nothing.
     */
    private RecyclerView listView;

    @Override
    public final void onLoadFinished(Loader loader, Object o) {
        Cursor cursor = (Cursor) o;
        // The adapter is only built when this is 0, so the byte passed on is always 0, and the
        // two-argument constructor does not use it.
        int finishing = isActivityFinishing() ? 1 : 0;
        if (!(finishing != 0 || this.listView == null)) {
            this.listView.setAdapter(new ActivitiesAdapter(cursor, (byte) finishing));
        }
    }

    public final void onDestroy() {
        super.onDestroy();
        // Destroying loader 0 here stops it from delivering further cursors once the fragment is
        // going away.
        getLoaderManager().destroyLoader(0);
        if (this.listView != null) {
            // Detaching the adapter means the RecyclerView no longer references the adapter or its
            // cursor.
            this.listView.setAdapter((RecyclerView.Adapter)null);
        }
        this.listView = null;
    }

    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.guide_tour_activities_fragment, viewGroup, false);
    }

    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.listView = (RecyclerView) view.findViewById(R.id.moreListView);
        this.listView.setHasFixedSize(true);
        final int margin = AndroidUtils.toPixels(6, this.getResources().getDisplayMetrics());
        // Each card gets margin pixels of space on its right and zero on its left and bottom, so
        // neighbouring cards are separated by a single gap.
        this.listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.bottom = 0;
                outRect.left = 0;
                outRect.right = margin;
                outRect.left = 0;
            }
        });
    }

    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts loader 0, or reconnects to it if it already exists, with this fragment as
        // callbacks; the cursor arrives in onLoadFinished.
        this.getLoaderManager().initLoader(0, null, this);
    }

    public final Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new AsyncCursorLoader(this.getActivity()) {

            private Cursor loadCursor() {
                try {
                    return AndroidUtils.resetCursorPosition(PointOfInterest.queryBookingPrices(GuideTourActivitiesFragment.this.getDatabase()));
                } catch (Exception e) {
                    // Failures are reported without rethrowing and give a null cursor; the adapter
                    // then skips bindColumns and keeps its fallback column indices.
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

            // Loader.loadInBackground runs off the main thread, so the database query does not
            // block the UI.
            public final Object loadInBackground() {
                return this.loadCursor();
            }
        };
    }

    public final void onLoaderReset(Loader cursorLoader) {
        // The loader's cursor is no longer usable at this point, so the adapter is dropped to keep
        // the list from reading it.
        if (!this.isActivityFinishing() && this.listView != null) {
            this.listView.setAdapter((RecyclerView.Adapter)null);
        }
    }

    /**
     * Binds one card per cursor row, plus a last card of view type 10 that has no cursor row;
     * column indices are looked up by name in each cursor it receives.
     */
    final class ActivitiesAdapter extends StickyCursorAdapter {
        private int idColumn;
        private int nameColumn;
        private int pictureColumn;
        private int pictureIdColumn;
        private int subjectColumn;

        /**
         * Indices 1, 2 and 3 are fallbacks for the name and picture columns when the cursor is
         * null; the id and subject indices then stay 0.
         */
        private ActivitiesAdapter(Cursor cursor) {
            super(cursor);
            this.nameColumn = 1;
            this.pictureColumn = 2;
            this.pictureIdColumn = 3;
            this.bindColumns(cursor);
        }

        ActivitiesAdapter(Cursor cursor, byte flag) {
            this(cursor);
        }

        /**
         * Cursor.getColumnIndex returns -1 for a missing column, so a cursor lacking one of these
         * names leaves that index at -1.
         */
        private void bindColumns(Cursor cursor) {
            if (cursor != null) {
                this.idColumn = cursor.getColumnIndex("_id");
                this.nameColumn = cursor.getColumnIndex("ZA_ZNAME");
                this.pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
                this.pictureIdColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
                this.subjectColumn = cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP");
            }
        }

        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // view type 10 is the trailing "more" item
            if(viewType == 10) {
                final View view = ((LayoutInflater) GuideTourActivitiesFragment.this.getActivity().getSystemService("layout_inflater")).inflate(R.layout.guide_tour_and_activities_more_item_row, parent, false);
                // The more card is a fifth of the screen height tall and a third of its width
                // wide, e.g. 384 by 360 px on a 1080 by 1920 screen.
                view.getLayoutParams().height = GuideTourActivitiesFragment.this.helper.screenHeight / 5;
                view.getLayoutParams().width = GuideTourActivitiesFragment.this.helper.screenWidth / 3;
                view.setOnClickListener(new MoreItemClickListener(this));

                // An empty ViewHolder subclass is enough because nothing is ever bound into the
                // more card.
                holder = new RecyclerView.ViewHolder(view) {

                };
            } else {
                holder = (RecyclerView.ViewHolder)(new ActivityViewHolder(((LayoutInflater)GuideTourActivitiesFragment.this.getActivity().getSystemService("layout_inflater")).inflate(R.layout.guide_tour_and_activities_row, parent, false)));
            }
            return holder;
        }

        public final void onBindViewHolder(RecyclerView.ViewHolder viewholder, Cursor cursor, int position) {
            // The trailing card has no cursor row, so binding stops before any column is read.
            if (this.getItemViewType(position) == 10) return;
            ActivityViewHolder holder = (ActivityViewHolder)viewholder;
            ImageLoader.load(holder.photoView, cursor.getString(this.pictureColumn), cursor.getInt(this.pictureIdColumn));
            holder.titleView.setText(cursor.getString(this.nameColumn));
            // Both ids are kept on the holder so that a later click can use them without touching
            // the cursor.
            holder.subjectId = cursor.getInt(this.subjectColumn);
            holder.itemId = cursor.getInt(this.idColumn);
        }

        public final int getItemViewType(int position) {
            int type;
            // With 4 cursor rows getItemCount is 5, so position 4 gets type 10 and positions 0 to
            // 3 use the parent's type.
            if(position == this.getItemCount() - 1) {
                type = 10;
            }else {
                type = super.getItemViewType(position);
            }
            return type;
        }

        public final Cursor swapCursor(Cursor cursor) {
            // Columns are looked up again before the parent swaps, so the indices match the new
            // cursor by the time its rows are bound.
            this.bindColumns(cursor);
            return super.swapCursor(cursor);
        }

        // one extra row for the "more" item
        public final int getItemCount() {
            return super.getItemCount() + 1;
        }

        /**
         * Holds a card's views and the item and subject ids from its last bind; clicking the card
         * uses those ids.
         */
        final class ActivityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public int itemId;
            public ImageViewWithCallBack photoView;
            public int subjectId;
            public final TextView titleView;

            public ActivityViewHolder(View view) {
                super(view);
                this.titleView = (TextView) view.findViewById(R.id.titleNameTV);
                this.photoView = (ImageViewWithCallBack) view.findViewById(R.id.photoIV);
                view.getLayoutParams().height = GuideTourActivitiesFragment.this.helper.screenHeight / 5;
                // The width is half the screen minus a twentieth, e.g. 540 - 54 = 486 px on a 1080
                // px wide screen; the photo is then sized to fill the whole card.
                view.getLayoutParams().width = GuideTourActivitiesFragment.this.helper.screenWidth / 2 - GuideTourActivitiesFragment.this.helper.screenWidth / 20;
                this.photoView.getLayoutParams().height = view.getLayoutParams().height;
                this.photoView.getLayoutParams().width = view.getLayoutParams().width;
                this.photoView.setImageCallBack(new ImageCallback() {

                    @Override
                    public final boolean onImageFailed() {
                        // When the picture cannot be loaded, the photo view is made visible (0 is
                        // View.VISIBLE) and shows the default destination background instead.
                        ActivityViewHolder.this.photoView.setVisibility(0);
                        ActivityViewHolder.this.photoView.setImageBitmap(AndroidUtils.getBitmapFromResource(GuideTourActivitiesFragment.this.getResources(), R.drawable.default_destination_bkg));
                        return false;
                    }

                    @Override
                    public final void onImageLoaded() {

                    }
                });
                view.setOnClickListener(this);
            }

            public final void onClick(View view) {
                // The tag update runs off the main thread, and the dialog opens in onPostExecute
                // only after that update has finished or failed.
                new AsyncTask<Integer, Void, Void>() {

                    private Void saveSelection() {
                        try {
                            Context context = GuideTourActivitiesFragment.this.getActivity().getApplicationContext();
                            TripDao db = TripDao.getInstance(context);
                            TagSelector.updateTagSelection(ActivityViewHolder.this.subjectId, false, -1, db, Boolean.TRUE);
                        } catch (Exception e) {
                            // A failed update is reported but does not stop the dialog from
                            // opening.
                            AndroidUtils.reportException(e, false);
                        }
                        return null;
                    }

                    public Void doInBackground(Integer... params)
                    {
                        return saveSelection();
                    }

                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        if (!GuideTourActivitiesFragment.this.isActivityFinishing()) {
                            // getAdapterPosition is read when the dialog opens rather than at the
                            // tap, so it reflects any list change made in between.
                            ActivityDialogFragment.show(GuideTourActivitiesFragment.this.getChildFragmentManager(), 1000, ActivityViewHolder.this.itemId, ActivityViewHolder.this.subjectId, true, ActivityViewHolder.this.getAdapterPosition());
                        }
                    }
                }.execute();
            }
        }
    }
}
