package com.velbevik.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.velbevik.dao.PhotoDao;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Picture;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Asynchronous task importing a picture from a given uri
 * 
 */
public final class MapImportTask extends AsyncTask<Object, Object, Integer> {

	/** Id prefix */
	private final String idPrefix;

	/** Listener WeakRef */
	private final WeakReference<MapImportCallback> listenerRef;

	/** Action */
	private final int action;

	/**
	 * Call back for method that need a result
	 * 
	 */
	public interface MapImportCallback {
		/**
		 * Method to override to get the result of the action
		 * 
		 * @param action
		 *            action that was processed
		 * @param result
		 *            result value returned
		 * @param idPrefix
		 *            id prefix
		 */
		void onImportFinished(Integer action, Integer result, String idPrefix);

		/**
		 * Gets the database
		 * 
		 * @return the database
		 */
		TripDao getDatabase();

		/**
		 * Method to override to get the context
		 * 
		 * @return the context
		 */
		Context getContext2();

		/**
		 * Method to check if caller is active
		 * 
		 * @return true if caller is active
		 */
		boolean isActive();

		/**
		 * When the import actually starts
		 * 
		 * @param action
		 *            action code
		 */
		void onImportStarted(int action);

	}

	/**
	 * 
	 * Notifies the callback that the import starts
	 * 
	 */
	@Override
	protected final void onPreExecute() {
		// Skips the start notification when the listener has been collected or reports itself
		// inactive.
		if (isAborted()) {
			return;
		}

		// onImportStarted runs on the UI thread before doInBackground, so the caller sees the
		// start before any import work.
		listenerRef.get().onImportStarted(action);

		super.onPreExecute();
	}

	/**
	 * 
	 * Runs the import in background
	 * 
	 */
	@Override
	protected final Integer doInBackground(Object[] params) {
		return importInBackground(params);
	}

	/**
	 * 
	 * Notifies the callback of the result
	 * 
	 */
	@Override
	protected final void onPostExecute(Integer result) {
		// A listener that is gone or inactive gets no result at all, not even a failure code.
		if (isAborted()) {
			return;
		}
		listenerRef.get().onImportFinished(action, result, idPrefix);
	}

	/**
	 * Constructor for the asynchronous picture import
	 * 
	 * @param action
	 *            action
	 * @param listener
	 *            import listener
	 */
	public MapImportTask(final int action, final MapImportCallback listener) {
		super();

		// One prefix per task: it becomes the image file name (action 444 appends a suffix to it)
		// and is handed back in onImportFinished.
		this.idPrefix = AppUtils.newLocalPngName();
		this.action = action;
		// Held weakly so the task does not keep the caller alive; a cleared reference counts as
		// aborted.
		this.listenerRef = new WeakReference<MapImportCallback>(listener);
	}

	/**
	 * Wrapper for doInBackground
	 * 
	 * 
	 * @param params
	 *            uri of the file, then the action parameter
	 */
	private Integer importInBackground(final Object... params) {
		try {
			// The abort check comes after the 1.5 s wait, so a caller that went inactive meanwhile
			// gets -110 and nothing is imported.
			Thread.sleep(1500);
			boolean aborted = isAborted();
			if (aborted) {
				return -110;
			}

			// params[0] must be a Uri, and params[1] an Integer for every action except 298. A
			// wrong type or missing entry throws, is caught, and ends as -110.
			if (params != null && params.length > 0) {
				final Uri uri = (Uri) params[0];
				MapImportCallback callBack = listenerRef.get();
				final Context context = callBack.getContext2();
				final String filePath = AndroidUtils.getPathFromUri(uri,
						context);
				if (filePath == null) {
					return -110;
				}
				final File file = new File(filePath);

				final android.support.media.ExifInterface exif = new android.support.media.ExifInterface(
						file.getAbsolutePath());

				final org.mapsforge.geo.GeoCoordinate exifCoord = new org.mapsforge.geo.GeoCoordinate(exif);
				final Picture photo = new Picture();
				final TripDao database = callBack.getDatabase();
				boolean done;
				// Actions differ in poi key, suggest flag, position and repeat count. An unknown
				// action imports nothing and returns -110.
				switch (action) {
				case 248:
					photo.poiPk = (Integer) params[1];
					photo.imageFileName = this.idPrefix;
					photo.position = 0;

					photo.setTimeMillisIfPositive(file.lastModified());
					photo.setFromCoordinate(exifCoord);
					done = PhotoDao.savePicture(uri, photo, context, false,
							database, false);
					break;
				case 81:
					photo.poiPk = (Integer) params[1];
					photo.imageFileName = this.idPrefix;
					photo.isSuggest = true;
					photo.setTimeMillisIfPositive(file.lastModified());
					photo.setFromCoordinate(exifCoord);
					done = PhotoDao.savePicture(uri, photo, context, true,
							database, false);
					break;
				case 83:
					// Action 83 asks the database for the position before the other fields are
					// set.
					photo.position = Picture.nextPosition(database,
							this.idPrefix);
					photo.poiPk = (Integer) params[1];
					photo.imageFileName = this.idPrefix;
					photo.isSuggest = true;
					photo.setTimeMillisIfPositive(file.lastModified());
					photo.setFromCoordinate(exifCoord);
					done = PhotoDao.savePicture(uri, photo, context, true,
							database, false);
					break;
				case 298:
					photo.poiPk = -5;
					photo.imageFileName = this.idPrefix;
					photo.position = 0;
					photo.setTimeMillisIfPositive(file.lastModified());
					photo.setFromCoordinate(exifCoord);
					done = PhotoDao.savePicture(uri, photo, context, false,
							database, false);
					break;
				case 444:
					// The count of copies to import. Zero or less leaves done true with nothing
					// imported.
					final int maxCount = (Integer) params[1];
					photo.poiPk = -5;
					photo.position = 0;
					photo.setTimeMillisIfPositive(file.lastModified());
					photo.updateLocation();
					done = true;
					for (int i = 0; i < maxCount; i++) {
						// append just a unique number
						photo.imageFileName = this.idPrefix
								+ System.currentTimeMillis() + i;
						// The non-short-circuit & still attempts every copy after a failure. done
						// ends false if any single import failed.
						done = done
								& PhotoDao.savePicture(uri, photo, context,
										false, database, false);
					}
					break;
				default:
					done = false;
					break;
				}
				// The only results this task produces are -1 for success and -110 for failure.
				return (done ? -1 : -110);
			}
		} catch (Exception e) {
			final boolean report = false;
			AndroidUtils.reportException(e, report);
		}

		return -110;
	}

	/**
	 * Tells whether this task is aborted or not.
	 * 
	 * @return {@code true} if aborted, {@code false} otherwise.
	 */
	private boolean isAborted() {
		// Starts as aborted, so a collected listener counts as aborted without calling isActive.
		boolean isAborted = true;

		if (listenerRef.get() != null) {
			isAborted = !listenerRef.get().isActive();
		}

		return isAborted;
	}

}
