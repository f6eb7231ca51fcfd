/*
 * Same date pair, but its pickers are bounded by the main voyage's dates. After the base view is
 * built, both layouts get listeners that pass minMillis and maxMillis to the picker, and
 * onActivityCreated loads those bounds on a background task. Until the task finishes, the bounds
 * keep their previous values, -1 by default.
 */
package com.velbevik.view.component.calendar;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.VoyageQueries;

import java.util.Date;

public class TowDateTravelLimitedFragment extends TowDateFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View res = super.onCreateView(inflater, container, savedInstanceState);

		// Re-set OnClickListeners
		res.findViewById(R.id.dateTripArrivalLL).setOnClickListener(new TravelLimitedArrivalClickListener(this));
		res.findViewById(R.id.dateTripDepartureLL).setOnClickListener(new TravelLimitedDepartureClickListener(this));

		return res;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Determine trip min/max dates using async task
		AsyncTask<Void, Void, Date[]> task = new AsyncTask<Void, Void, Date[]>() {
			@Override
			protected final Date[] doInBackground(Void... params) {
				return loadTravelDates();
			}

			@Override
			protected final void onPostExecute(Date[] result) {
				super.onPostExecute(result);
				final boolean isActivityFinishing = isActivityFinishing();
				if (!isActivityFinishing) {
					// Both bounds are reset first, so a null result or a null entry leaves that
					// side at -1; index 0 gives the lower bound and index 1 the upper.
					minMillis = -1;
					maxMillis = -1;
					if (result != null) {
						if (result[0] != null) {
							minMillis = result[0].getTime();
						}
						if (result[1] != null) {
							maxMillis = result[1].getTime();
						}
					}
				}
			}

			private Date[] loadTravelDates() {
				try {
					return VoyageQueries.getMainVoyage(TripDao.getInstance(getActivity().getApplicationContext())).dates;
				} catch (final Exception e) {
					// Any exception yields null and so clears both limits.
					return null;
				}
			}
		};
		task.execute();
	}
}
