/*
 * Base page that lists one subject's places near an origin that subclasses supply, in a
 * RecyclerView. The view is built first, then a background loader queries the places with the
 * subject id from the arguments, the subclass's origin and the excluded place id. When the cursor
 * arrives it is wrapped in an adapter, and a tapped row opens that place in a dialog. The listView
 * field is null before the view exists and after onDestroy, and each callback checks it before
 * use.
 */
package com.velbevik.view.fragment.guide.nearby.items;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;
import com.velbevik.view.loader.AsyncCursorLoader;

/**
 * A page of the nearby pager: the places of one subject around an origin, nearest first; a tap
 * opens the place.
 */
public abstract class NearbyItemFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Null before onCreateView and after onDestroy; callbacks check it before use.
     */
    private RecyclerView listView;
    /**
     * Kept so a scale set before the view exists is applied when the view is built.
     */
    private float scale = 1f;

    /**
     * Subclasses' factories use these keys; the loader and the row click read "ID_SUBJECT_KEY".
     */
    static Bundle createArguments(final int subjectId, final String label, final int categoryCount) {
        final Bundle args = new Bundle();
        args.putInt("ID_SUBJECT_KEY", subjectId);
        args.putString("title_key", label);
        args.putInt("KY_COUNT", categoryCount);
        return args;
    }

    /** The point the places are searched around, or null when none is known yet. */
    abstract org.mapsforge.geo.GeoCoordinate getOrigin();

    /** A place left out of the list, or -1. */
    abstract int getExcludedPoiId();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        listView = new RecyclerView(inflater.getContext());
        listView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        listView.setScaleX(scale);
        listView.setScaleY(scale);
        return listView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 starts the query, or reconnects to an existing one after re-creation;
        // onDestroy destroys the same id.
        getLoaderManager().initLoader(0, null, this);
    }

    public final void setScale(final float scale) {
        this.scale = scale;
        // Without a view yet, the value waits in the field for onCreateView.
        if (listView != null) {
            listView.setScaleX(scale);
            listView.setScaleY(scale);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The application context is passed, not the activity.
        return new AsyncCursorLoader(getActivity().getApplicationContext()) {
            @Override
            public Cursor loadInBackground() {
                try {
                    // A failed query is reported and yields null, which the adapter shows as zero
                    // rows.
                    return PointOfInterest.getNearbyPois(getDatabase(), getArguments().getInt("ID_SUBJECT_KEY"), getOrigin(), getExcludedPoiId());
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }
        };
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // The result is not shown once the view is gone or the activity is finishing.
        if (listView != null && !isActivityFinishing()) {
            listView.setAdapter(new PlaceAdapter(cursor));
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        if (listView != null) {
            // The adapter is dropped because the loader is releasing the cursor it holds.
            listView.setAdapter(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(0);
        listView = null;
    }

    private final class PlaceAdapter extends RecyclerView.Adapter<PlaceHolder> {
        private final Cursor cursor;

        PlaceAdapter(final Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public int getItemCount() {
            // A null or already closed cursor counts as zero rows, so the list never reads from
            // it.
            return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
        }

        @Override
        public PlaceHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new PlaceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false));
        }

        @Override
        public void onBindViewHolder(final PlaceHolder holder, final int position) {
            // The cursor is shared by every row, so it is moved to the row's position before each
            // read.
            cursor.moveToPosition(position);
            // The "_id" column is kept in the holder so a tap can open this place.
            holder.poiPk = cursor.getInt(cursor.getColumnIndex("_id"));
            holder.nameView.setText(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
        }
    }

    private final class PlaceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameView;
        int poiPk;

        PlaceHolder(final View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.itemBtn1);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            // Opens the place dialog in the child fragment manager, passing the row's id, this
            // page's subject id and the tapped adapter position.
            ActivityDialogFragment.show(getChildFragmentManager(), 61000, poiPk, getArguments().getInt("ID_SUBJECT_KEY"), false, getAdapterPosition());
        }
    }
}
