/*
 * Imports a photo picked from the gallery into the trip journal on a background thread, in the
 * same order as the camera import: show progress, build and save a marker, then add it to the
 * journal and refresh. Position and time come first from the image's EXIF data. If the file path
 * cannot be resolved, or reading or parsing the EXIF data throws, the last known location and the
 * media store's date_added column are used instead. After saving, onPostExecute stores the entry's
 * date as the journal date, refreshes, shows an added-to-journal notice and hides progress.
 */
package com.velbevik.view.journal;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.media.ExifInterface;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.MapMarker;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

final class GalleryPhotoImportTask extends AsyncTask {
    final GuideTripJournalActivity activity;
    final Uri uri;
    /**
     * Set to true by the only constructor, so the notice in onPostExecute appears whenever the
     * lines before it do not throw.
     */
    final boolean showToast;

    GalleryPhotoImportTask(final GuideTripJournalActivity activity, final Uri uri) {
        this.activity = activity;
        this.uri = uri;
        this.showToast = true;
    }

    @SuppressLint({"SimpleDateFormat"})
    protected final Object doInBackground(Object[] voids) {
        return this.loadPhotoEntry();
    }

    protected final void onPostExecute(Object o) {
        MapMarker marker = (MapMarker) o;
        boolean finishing = this.activity.isFinishing();
        if (!finishing) {
            try {
                // A null result or a marker without a date falls back to the current time.
                Date date = marker != null && marker.getDate() != null ? marker.getDate() : new Date();

                if (date != null) {
                    this.activity.addToJournal(date.getTime());
                    this.activity.refreshJournal();
                }

                if (this.showToast) {
                    TripUtils.showNoticeResource(this.activity, R.string.Added_to_your_Journal);
                }
            } catch (Exception e2) {
                AndroidUtils.reportException(e2, finishing);
            } finally {
                this.activity.hideProgress(95);
            }

        }
    }

    @SuppressLint({"SimpleDateFormat"})
    private MapMarker loadPhotoEntry() {
        MapMarker mapMarker = new MapMarker(1);
        mapMarker.sourceId = AppUtils.newLocalPngName();
        Cursor cursor = null;

        try {
            String pathFromUri = AndroidUtils.getPathFromUri(this.uri, this.activity);
            if (pathFromUri == null) {
                // An unresolved path is sent to the same fallback as a failed EXIF read.
                throw new Exception();
            }
            File imageFile = new File(pathFromUri);
            ExifInterface exifInterface = new ExifInterface(imageFile.getAbsolutePath());
            org.mapsforge.geo.GeoCoordinate coordinate = new org.mapsforge.geo.GeoCoordinate(exifInterface);
            if (!coordinate.isValid()) {
                // no position in the picture: use the last known location
                Location loc = LocationProvider.getInstance().getLastLocation();
                if (loc != null) {
                    mapMarker.setLatitude(loc.getLatitude());
                    mapMarker.setLongitude(loc.getLongitude());
                }
            } else {
                // Valid EXIF GPS coordinates take precedence over the device's location.
                mapMarker.setLatitude(coordinate.getLatitude());
                mapMarker.setLongitude(coordinate.getLongitude());
            }

            String dateString = exifInterface.getAttribute("DateTime");
            if (!AppUtils.isBlank(dateString)) {
                // The pattern matches EXIF's colon-separated date and time, and parsing uses the
                // device's default time zone. A parse failure jumps to the catch below, which can
                // overwrite EXIF coordinates already set.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd hh:mm:ss");
                Date date = sdf.parse(dateString);
                mapMarker.setTimeMillisIfPositive(date.getTime());
            }
        } catch (Exception e) {
            // Every failure in the EXIF path ends up here. The coordinates are replaced by the
            // last known location when one exists, even if EXIF values were already stored.
            Location loc = LocationProvider.getInstance().getLastLocation();
            if (loc != null) {
                mapMarker.setLatitude(loc.getLatitude());
                mapMarker.setLongitude(loc.getLongitude());
            }

            try {
                String[] filePathColumn = new String[]{"date_added"};
                cursor = this.activity.getContentResolver().query(this.uri, filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex != -1) {
                        // Seconds are multiplied by 1000 to give milliseconds, so 1700000000
                        // becomes 1700000000000.
                        mapMarker.setTimeMillisIfPositive(cursor.getLong(columnIndex) * 1000L);
                    }
                }
            } catch (Exception queryError) {
                AndroidUtils.reportException(e, false);
            } finally {
                // Closes the cursor after the fallback query, whether the query succeeded or
                // threw.
                AndroidUtils.closeCursor(cursor);
            }
        }
        // Runs after both the EXIF path and the fallback path, so an entry is saved even when
        // neither yields a date or position.
        return this.activity.getTripDao().saveEntryFromUri(mapMarker, this.uri, this.activity.getApplicationContext(), null, TripDao.getInstance(this.activity.getApplicationContext()));
    }

    protected final void onPreExecute() {
        this.activity.showProgress(95);
    }
}
