/*
 * Imports a photo that was just taken into the trip journal, off the main thread. onPreExecute
 * shows progress. doInBackground waits, then builds a marker from the last known location and the
 * media store's date_added column, and saves it through the activity's TripDao. onPostExecute
 * stores the marker's date, or the current time when there is none, as the journal date, refreshes
 * the journal and hides progress. The same activity reference is used on both threads, so the
 * background and post-execute steps check isFinishing before they act.
 */
package com.velbevik.view.journal;

import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.MapMarker;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.util.Date;

final class CameraPhotoImportTask extends AsyncTask {
    final GuideTripJournalActivity activity;
    final Uri uri;

    CameraPhotoImportTask(final GuideTripJournalActivity activity, final Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    protected final Object doInBackground(Object[] voids) {
        return this.loadDateEntry();
    }

    protected final void onPostExecute(Object o) {
        MapMarker marker = (MapMarker) o;
        boolean finishing = this.activity.isFinishing();
        if (!finishing) {
            try {
                // A null marker, or one without a date, falls back to the current time, so the
                // journal still moves to a date.
                Date date = marker != null && marker.getDate() != null ? marker.getDate() : new Date();

                if (date != null) {
                    this.activity.addToJournal(date.getTime());
                    this.activity.refreshJournal();
                }
            } catch (Exception e2) {
                // finishing is always false here, because this block runs only when the activity
                // is not finishing.
                AndroidUtils.reportException(e2, finishing);
            } finally {
                // Runs even when adding to the journal throws, so the progress shown in
                // onPreExecute with the same argument is hidden again.
                this.activity.hideProgress(95);
            }

        }
    }

    /**
     * Returns null only when the activity finishes during the wait. Otherwise it returns the
     * result of saveEntryFromUri, which also runs after an exception, with whatever fields were
     * filled before the failure.
     */
    private MapMarker loadDateEntry() {
        MapMarker mapMarker = new MapMarker(1);
        Cursor cursor = null;

        try {
            // wait before reading the new picture
            Thread.sleep(1500L);

            boolean finishing = this.activity.isFinishing();
            if (finishing) {
                return null;
            } else {
                // The name is assigned before the location and date lookups, so the saved entry
                // has a source id even if those steps fail.
                mapMarker.sourceId = AppUtils.newLocalPngName();
                Location loc = LocationProvider.getInstance().getLastLocation();
                if (loc != null) {
                    mapMarker.setLatitude(loc.getLatitude());
                    mapMarker.setLongitude(loc.getLongitude());
                }

                String[] filePathColumn = new String[]{"date_added"};
                cursor = this.activity.getContentResolver().query(this.uri, filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex != -1) {
                        // date_added is read as seconds and scaled to milliseconds, so 1700000000
                        // becomes 1700000000000.
                        mapMarker.setTimeMillisIfPositive(cursor.getLong(columnIndex) * 1000L);
                    }
                }
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            // Runs on every path out of the try, including the early return when the activity is
            // finishing.
            AndroidUtils.closeCursor(cursor);
        }
        // Reached after the catch too, so a failed query still saves the entry, just with no date
        // or position.
        return this.activity.getTripDao().saveEntryFromUri(mapMarker, this.uri, this.activity.getApplicationContext(), null, TripDao.getInstance(this.activity.getApplicationContext()));
    }

    protected final void onPreExecute() {
        this.activity.showProgress(95);
    }
}
