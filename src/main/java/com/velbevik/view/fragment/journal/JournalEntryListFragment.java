/*
 * Supplies journal data to the full-screen picture browser inherited from
 * FullScreenPictureFragment. Cursors, picture lookups, saves, deletions and location updates all
 * go through the journal DAO. The arguments set by AlbumDialog drive getCursor: the key list
 * selects the rows and the trip key picks the starting row. Captions combine an entry's label with
 * its formatted date, and picked locations or imported files go back to the DAO or to a
 * MapImportTask.
 */
package com.velbevik.view.fragment.journal;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.widget.TextView;

import com.velbevik.Navigator;
import com.velbevik.types.RouteType;
import com.velbevik.dao.BitmapLoader;
import com.velbevik.model.MapMarker;
import com.velbevik.model.Picture;
import com.velbevik.model.PointOfInterest;
import com.velbevik.task.MapImportTask;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.fragment.journal2.FullScreenPictureFragment;

import java.text.SimpleDateFormat;

public final class JournalEntryListFragment extends FullScreenPictureFragment implements GestureDetector.OnGestureListener {
    private SimpleDateFormat dateFormat;

    @Override
    protected final void bindComment(String marker, TextView commentView) {
        // When no entry matches, note and date both stay null, so the view ends up hidden.
        MapMarker entry = this.getJournalDao().getEntryByImage(marker);
        String note = null;
        String date = null;
        if (entry != null) {
            commentView.setVisibility(View.VISIBLE);
            if (entry.hasLabel()) {
                note = entry.label;
            }
            if (entry.getDate() != null) {
                date = AndroidUtils.formatDateWithFormat("EEEE MMM. d H:mm", entry.getDate(), this.dateFormat, this.getActivity().getApplicationContext());
            }
        }
        // Example: the label "Beach" plus a date gives "Beach", a blank line, then the date;
        // either one alone is shown by itself.
        if(note != null && date != null) {
            commentView.setText(String.format("%s\n\n%s", note, date));
        } else if(note != null) {
            commentView.setText(note);
        } else if(date != null) {
            commentView.setText(date);
        } else {
            commentView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.dateFormat = null;
    }

    @Override
    protected final void refreshPoiAt(final int poiKey, final Picture picture) {
        // Opens the map route dialog as a trip-journal route for the picture's local id, passing
        // -1 as the second id and the given key last.
        Navigator.showMapRouteDialog(
                this.getActivity(),
                picture.localId,
                -1,
                RouteType.TRIP_JOURNAL, true, poiKey);
    }

    @Override
    protected final Picture findPoi(String param) {
        return this.getJournalDao().getPictureInfo(param);
    }

    @Override
    protected final boolean hasPictures(String localId) {
        return this.getJournalDao().getEntryByImage(localId) != null;
    }

    @Override
    protected final void savePoi(Picture picture) {
        if (picture == null)
            return;
        this.getJournalDao().updateEntryTextAndDate(picture.imageFileName, picture.caption, picture.getTimeMillis());
    }

    @Override
    protected final org.mapsforge.geo.GeoCoordinate getCurrentLocation() {
        // The location is the point of interest stored under the trip key from the arguments,
        // loaded from the app database.
        return PointOfInterest.loadPoi(this.getArguments().getInt("id_poi_key_of_br"), this.getDatabase());
    }

    @Override
    protected final void setResultIntent(Intent data) {
        // Hands the picked data URI and the trip key from the arguments to a new MapImportTask.
        new MapImportTask(83, this).execute(data.getData(), this.getArguments().getInt("id_poi_key_of_br"));
    }

    @Override
    protected final void onLocationPicked(double latitude, double longitude, String param2) {
        this.getJournalDao().updateEntryLocation(param2, latitude, longitude);
    }

    @Override
	protected final BitmapLoader getDataSource() {
		return this.getJournalDao();
	}

	@Override
	protected final Cursor getCursor() {
		final int position;
		Bundle args = this.getArguments();
		int [] pois = args.getIntArray("KY_POI_LIST");
		// A null or empty key list gives a null cursor without running a query.
		if(pois != null && pois.length > 0) {
			final Cursor cursor = this.getJournalDao().queryEntriesByIds(pois);
			final int id_poi_key_of_br = args.getInt("id_poi_key_of_br");
			// Example: keys {4, 9, 12} with trip key 9 check rows 0 and 1, set position to 1 and
			// return early. A trip key of 0, or one that is not found, leaves position unchanged.
			// The scan moves the cursor, so it is left on the matched row or, with no match, on
			// the last row.
			if(id_poi_key_of_br > 0) {
				position = cursor.getCount();
				// Preselect the row of the requested entry
				for(int i=0; i<position; i++) {
					cursor.moveToPosition(i);
					if(cursor.getInt(0) == id_poi_key_of_br) {
						this.position = i;
						return cursor;
					}
				}
			}
			return cursor;
		}
		return null;
	}

	@Override
	protected final Picture getPoi(String parasm) {
		return this.getJournalDao().getPictureInfo(parasm);
	}

	@Override
	protected final boolean deletePicture(String param) {
		return this.getJournalDao().deleteEntryByImage(param);
	}
	
}
