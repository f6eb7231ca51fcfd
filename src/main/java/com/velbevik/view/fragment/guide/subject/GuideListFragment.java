/*
 * Lists the places of one subject, nearest first, in a RecyclerView filled by loader 0.
 * onCreateLoader fixes the origin through getOrigin on the main thread, then queries the trip
 * database in the background. onLoadFinished wraps the resulting cursor in a new PlaceAdapter. The
 * selected place id is shared state: selectSubject sets it and onBindViewHolder paints the
 * matching row grey. A tap on a row opens that place's activity dialog as a child fragment.
 */
package com.velbevik.view.fragment.guide.subject;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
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
import com.velbevik.location.LocationProvider;
import com.velbevik.model.PointOfInterest;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.BaseFragment;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;
import com.velbevik.view.loader.AsyncCursorLoader;

import org.mapsforge.geo.GeoCoordinate;

/**
 * A guide page: the places of one subject, nearest first around the user ("around me"), the gate
 * ("near my gate") or the guide's centre. Loader 0 runs again when the distance mode changes.
 */
public class GuideListFragment extends BaseFragment implements GuideFragment, LoaderManager.LoaderCallbacks<Cursor> {
    private RecyclerView listView;
    /**
     * Compared with each row's _id when rows are bound; starts at -1.
     */
    private int selectedPoi = -1;

    public static GuideListFragment newInstance(final int subjectId) {
        final GuideListFragment fragment = new GuideListFragment();
        final Bundle args = new Bundle();
        // The subject id is read by onCreateLoader for the query and by each row tap for the
        // dialog.
        args.putInt("ID_SUBJECT_KEY", subjectId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        listView = new RecyclerView(inflater.getContext());
        listView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return listView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists with id 0, so a configuration change
        // reconnects to it instead of running the query again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends loader 0 with the fragment. listView is nulled after it, so the null checks in the
        // callbacks skip any later work.
        getLoaderManager().destroyLoader(0);
        listView = null;
    }

    /** Highlights a place of the page; -1 clears the highlight. */
    @Override
    public final void selectSubject(final int poiId) {
        selectedPoi = poiId;
        if (listView != null && listView.getAdapter() != null) {
            // The cursor is not reloaded; every visible row is bound again, so its background
            // follows the new selection.
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    /** A collapsed sheet (offset 0) brings the page back to its first place. */
    @Override
    public final void onOffsetChanged(final float offset) {
        if (listView != null && offset <= 0) {
            listView.scrollToPosition(0);
        }
    }

    /**
     * Picks the point that distances are measured from. With distance flag 2 it is the last known
     * location; with no fix yet it falls back to the guide centre, not the gate. With flag 3 it is
     * the host's gate when there is one. In every other case it is the centre of the selected box.
     */
    final GeoCoordinate getOrigin() {
        final Context context = getActivity().getApplicationContext();
        if (AppPreferences.isDistanceFlag2(context)) {
            final Location location = LocationProvider.getInstance().getLastLocation();
            if (location != null) {
                return new GeoCoordinate(location);
            }
        } else if (AppPreferences.isDistanceFlag3(context) && getParentFragment() instanceof GuideFragmentHost
                && ((GuideFragmentHost) getParentFragment()).getGateInfo() != null) {
            return ((GuideFragmentHost) getParentFragment()).getGateInfo();
        }
        return BoundingBox.selectedCenter(getTripDao());
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The origin is taken here and captured by the loader, so a later change of location or
        // gate only shows once the loader is created again.
        final GeoCoordinate origin = getOrigin();
        final int subjectId = getArguments().getInt("ID_SUBJECT_KEY");
        return new AsyncCursorLoader(getActivity().getApplicationContext()) {
            @Override
            public Cursor loadInBackground() {
                try {
                    return PointOfInterest.getNearbyPois(getTripDao(), subjectId, origin, -1);
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    // A failed query gives a null cursor, which the adapter counts as zero rows,
                    // so the page shows empty.
                    return null;
                }
            }
        };
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        if (listView != null && !isActivityFinishing()) {
            listView.setAdapter(new PlaceAdapter(cursor));
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        if (listView != null) {
            listView.setAdapter(null);
        }
    }

    private final class PlaceAdapter extends RecyclerView.Adapter<PlaceHolder> {
        private final Cursor cursor;

        PlaceAdapter(final Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public int getItemCount() {
            // A null or closed cursor counts as empty, so binding never reads from it.
            return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
        }

        @Override
        public PlaceHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new PlaceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false));
        }

        @Override
        public void onBindViewHolder(final PlaceHolder holder, final int position) {
            // Rows are read straight from the cursor at bind time: _id becomes the holder's place
            // key and ZA_ZNAME becomes its text.
            cursor.moveToPosition(position);
            holder.poiPk = cursor.getInt(cursor.getColumnIndex("_id"));
            holder.nameView.setText(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
            holder.itemView.setBackgroundColor(holder.poiPk == selectedPoi ? Color.LTGRAY : Color.TRANSPARENT);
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
            // Opens the place dialog in this fragment's child manager, passing the row's place
            // key, the page's subject and the row's adapter position.
            ActivityDialogFragment.show(getChildFragmentManager(), 61000, poiPk, getArguments().getInt("ID_SUBJECT_KEY"), false, getAdapterPosition());
        }
    }
}
