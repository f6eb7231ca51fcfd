/*
 * Decides off the main thread whether to prompt about location tracking for the host's voyage,
 * then acts on that answer on the main thread. The activity is held weakly and cast to
 * TrackingHost, which supplies the voyage and is told when loading starts and stops. checkTracking
 * returns two flags: show the prompt, and start tracking. onPostExecute shows a delayed settings
 * message dialog when the first flag is true, and otherwise passes the second flag to the location
 * service request.
 */
package com.velbevik.view.travel.tracking;

import android.os.AsyncTask;

import com.aruba.guide.R;
import com.velbevik.dao.services.LocationService;
import com.velbevik.model.travel.VoyageInfo;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;

import java.lang.ref.WeakReference;

/**
 * Prompt for location tracking while the trip has not ended more than a day ago
 */
public final class LocationTrackingTask<T extends BaseMtripActivity> extends AsyncTask {
	/**
	 * Reference
	 */
	WeakReference<T> activityRef;
	
	public LocationTrackingTask(final T activity) {
		// A weak reference lets the activity be collected if it goes away while the task runs, so
		// any later read may return null.
		activityRef = new WeakReference<T>(activity);
	}
		
	/**
	 * Start this task  
	 */
	public final void start() {
		super.execute();
	}
	
	@Override
	protected final Object doInBackground(final Object[] params) {
		return checkTracking();
	}
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		
		final TrackingHost host = (TrackingHost) activityRef.get();
		if (host != null) {
			host.onLoadingChanged(true);
		}
	}
		
	@Override
	protected final void onPostExecute(final Object results) {
		final Boolean[] ret = (Boolean[])results;
		super.onPostExecute(ret);
		final BaseMtripActivity activity = activityRef.get();
		// This returns before onLoadingChanged(false) is sent when the activity is gone or
		// finishing, so the loading state is cleared only on the normal path.
		if (activity == null || activity.isFinishing() || ret == null) {
			return;
		}
		
		final TrackingHost host = (TrackingHost) activityRef.get();
		if (host != null) {
			host.onLoadingChanged(false);
		}

		AndroidUtils.noOp();
		
		// checkTracking always returns two entries, so both indexes are in range.
		if (ret[0] && !activity.isFinishing()) {
			activity.sendSettingsMessageDialogDelay(activity
					.getString(R.string.Later), activity
					.getString(
							R.string.Authorization_granted),
					activity
							.getString(
									R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__)
							+ "\n\n" +
							activity
									.getString(
											R.string.You_may_change_this_option_later_on_by_going_to__Settings___),
					R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__);
		} else {		
			LocationService.requestLocationForActivity(activity, ret[1], 3992);
		}
	}
	
	/**
	 * Check tracking  
	 * @return Whether to show the tracking prompt and whether to start tracking
	 */
	private Boolean[] checkTracking() {		
		try {
			final VoyageInfo uto = ((TrackingHost)activityRef.get()).getVoyage();			
			final BaseMtripActivity activity = activityRef.get();
			
			if (uto != null && activity != null && !activity.isFinishing()) {
				final long cur = System.currentTimeMillis();				 
				
				if (uto.dates == null) {
					return new Boolean [] { false, false }; 
				} 
				
				// One day after the end of the trip
				if (cur >= uto.dates[1].getTime() + 86400000L) {
					return new Boolean [] { false, false };
				}
				
				// Without transfers, both flags are false; with transfers but no insurance,
				// tracking starts without a prompt.
				if (!uto.hasTransfers) {						
					new StringBuilder(" no tracking option available for voyageIdMtrip : ")
						.append(uto.type);				
					AndroidUtils.noOp();
					
					return new Boolean [] { false, false };
				} 
				
				if (!uto.hasInsurance) { 
					new StringBuilder(" has tracking option without prompt : ")
						.append(uto.type);	
					AndroidUtils.noOp();
					
					return new Boolean [] { false, true };
				}
								
				final AppPreferences appConfig = AppPreferences.getInstance(activity.getApplicationContext());
				
				final int pGoogleType = appConfig.getInt("UTA", -1);		
				final int googleOK = 3;
				// A value of -1 means no answer is stored under key UTA, which leads to the
				// prompt.
				if (pGoogleType == -1) {
					new StringBuilder(" has tracking option with prompt but no anwser yet : ")
						.append(uto.type);
					
					AndroidUtils.noOp();
					
					return new Boolean [] { true, false };
				}			
						
				new StringBuilder(" prompt if there is issue with current location setting and user has been allowed tracking ")
					.append(uto.type);				
				AndroidUtils.noOp();
					
				// Any stored answer skips the prompt, and tracking is requested only when that
				// answer equals 3.
				return new Boolean [] { false, pGoogleType == googleOK };				
			}
		} catch (final Exception e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(null);
		}
		
		// This is reached when the voyage or activity is missing, when the activity is finishing,
		// or after an exception has been reported; it means neither a prompt nor tracking.
		return new Boolean [] { false, false };
	}

	/**
	 * Tracking host callback
	 */
	public static interface TrackingHost extends TrackingListener {
		/**
		 * Get travel information
		 * @return Travel information
		 */
		VoyageInfo getVoyage();
	}

	/**
	 * Tracker listener
	 */
	public static interface TrackingListener {
		/**
		 * Loading changed
		 * @param loading Is loading preparing data
		 */
		void onLoadingChanged(boolean loading);
	}
}
