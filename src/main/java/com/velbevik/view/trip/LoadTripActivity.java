/*
 * Lists the signed-in user's itineraries fetched from the server and imports the one the user
 * taps. A support-library loader with id 0 fetches and parses the trip list off the main thread,
 * and also imports the user's points of interest. onLoadFinished then swaps in a new TripAdapter
 * or shows the empty view. Pull-to-refresh and the refresh button restart that same loader through
 * the static helpers. Tapping a row runs SaveTripTask, which imports the trip in the background
 * and, on success, moves on to the trip or map.
 */
package com.velbevik.view.trip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.api.UserDataSync;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.SyncCondition;
import com.velbevik.model.TripData;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.waiting.DotProgressView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class LoadTripActivity extends BaseMtripActivity implements LoaderManager.LoaderCallbacks<ArrayList<TripData>> {

	private StickyListHeadersRecyclerGridView recyclerGridView;
    SwipeRefreshLayout refreshLayout;
	private DateFormat dateFormat;
    private DotProgressView loadingView;
    private View emptyView;

    /**
     * {@inheritDoc}
     * 
     * @see com.velbevik.view.BaseMtripActivity#handleBackPressed()
     */
    @Override
	public final void handleBackPressed() {
		// When the launching intent carries a parcelable parent intent under KY_PARENT_INTENT,
		// that screen is started again. Any exception is reported, and the finally block closes
		// this screen in every case.
		Intent backIntent = getIntent(); 
		try{
			if(backIntent.hasExtra("KY_PARENT_INTENT")){
				backIntent = backIntent.getParcelableExtra("KY_PARENT_INTENT");
				startActivity(backIntent);
			}
		}catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}finally {
			finish();
		}
	}

	@Override
	protected final void initServices(final Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		setContentView(R.layout.guide_load_trip_activity);
		loadingView = (DotProgressView) findViewById(R.id.loadingViewProgress);
		// The progress dots stay up and the empty view stays hidden until onLoadFinished decides
		// what to show.
		loadingView.setVisibility(View.VISIBLE);
		emptyView = findViewById(R.id.no_itinerarie_found_ll);
		emptyView.setVisibility(View.GONE);
		dateFormat = AndroidUtils.getShortDateFormat(getApplicationContext());
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		refreshLayout.setColorSchemeResources(R.color.mainColor,R.color.mainColor_pressed);
        // The pull distance is 128 converted to pixels through the display metrics, so it scales
        // with screen density.
        refreshLayout.setDistanceToTriggerSync(AndroidUtils.toPixels(128, getResources().getDisplayMetrics()));
        refreshLayout.setOnRefreshListener(new RefreshListener(this));
		recyclerGridView = (StickyListHeadersRecyclerGridView) findViewById(R.id.recyclerViewList);
		UtilsRecyclerView.setupSpeedyList(recyclerGridView, getApplicationContext(), false, 2);
		findViewById(R.id.refreshBtn).setOnClickListener(new RefreshButtonListener(this));
        // Loader id 0 here must match the id used by reloadTrips, refreshTrips and onDestroy.
        getSupportLoaderManager().initLoader(0, null, this);
	}

    // Restarts the trip loader.
    static void reloadTrips(LoadTripActivity activity) {
        activity.getSupportLoaderManager().restartLoader(0, null, activity);
    }

    // Shows the refresh indicator and restarts the trip loader.
    static void refreshTrips(LoadTripActivity activity) {
        // The spinner turned on here is turned off in the finally block of onLoadFinished.
        activity.refreshLayout.setRefreshing(true);
        activity.getSupportLoaderManager().restartLoader(0, null, activity);
    }

    /**
     * Adapter over the fetched list. A position outside the list, or a null list, resolves to no
     * trip rather than throwing.
     */
    private final class TripAdapter extends RecyclerView.Adapter {

        private final ArrayList<TripData> trips;

        private TripAdapter(ArrayList<TripData> trips) {
            this.trips = trips;
        }

        final class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            /**
             * The row position is remembered at bind time so a click can look the trip up again.
             */
            private int position;
            public final TextView titleView;
            public final TextView dateView;

            public TripViewHolder(final View view) {
                super(view);
                this.titleView = (TextView) view.findViewById(R.id.titleNameTV);
                this.dateView = (TextView) view.findViewById(R.id.dateTV);
                view.setOnClickListener(this);
            }

            public final void bind(final TripData trip, final int position) {
                this.position = position;
                titleView.setText(trip.name);
                // dateFormat is nulled in onDestroy, and when it is null the date text is left
                // unchanged. Otherwise the range is the start and end dates joined by a hyphen,
                // each in the short date format.
                if (dateFormat != null) {
                    dateView.setText(String.format("%s-%s", dateFormat.format(trip.startDate),
                        dateFormat.format(trip.endDate)));
                }
            }

            @Override
            public final void onClick(final View v) {
                // Each click starts a new task for the trip at the remembered position.
                final SaveTripTask saveTrip = new SaveTripTask();
                final TripData trip = getTrip(position);
                saveTrip.execute(trip);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new TripViewHolder(inflater.inflate(R.layout.guide_load_trip_items, parent, false));
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final TripData trip = getTrip(position);
            if (trip == null) {
                return;
            }
            ((TripViewHolder) holder).bind(trip, position);
        }

        @Override
        public final long getItemId(final int position) {
            final TripData trip = getTrip(position);
            if (trip != null) {
                return trip.id;
            }
            // -1 stands for a position with no trip.
            return -1;
        }

        @Override
        public final int getItemCount() {
            if (trips != null) {
                return trips.size();
            }
            return 0;
        }

        private TripData getTrip(final int position) {
            if (position >= 0 && trips != null && position < trips.size()) {
                return trips.get(position);
            }
            return null;
        }
    }

    @Override
	public Loader<ArrayList<TripData>> onCreateLoader(int arg0, Bundle arg1) {
        return new AsyncTaskLoader<ArrayList<TripData>>(this) {
            @Override
            public final ArrayList<TripData> loadInBackground() {
                return buildTrips();
            }

            private ArrayList<TripData> buildTrips() {
                final ArrayList<TripData> trips = new ArrayList<TripData>();
                JSONObject itinerariesJson = null;
                try {
                    // The pattern carries no zone, so dates are parsed in the device's default
                    // time zone.
                    final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    final TripDao tripDao = TripDao.getInstance(getApplicationContext());
                    itinerariesJson = UserDataSync.fetchItineraries(getApplicationContext(), tripDao);
                    // A null return means no data, and onLoadFinished then clears the list and
                    // shows the empty view.
                    if (itinerariesJson == null) {
                        return null;
                    }
                    // A result code of 203 logs the user out and is also reported as no data.
                    if (itinerariesJson.optInt("result") == 203) {
                        AppPreferences.getInstance(getApplicationContext()).logout(getApplicationContext(), TripDao.getInstance(getApplicationContext()));
                        return null;
                    }
                    final JSONArray jsonItineraries = itinerariesJson.optJSONArray("trips");
                    if (jsonItineraries != null) {
                        final int count = jsonItineraries.length();
                        // Parsing stops early once the activity is finishing, and the trips parsed
                        // so far are returned.
                        for (int i = 0; i < count && !isFinishing(); i++) {
                            final JSONObject jsonItinerary = jsonItineraries.getJSONObject(i);
                            final TripData data = new TripData(jsonItinerary, formatter);
                            trips.add(data);
                        }
                    }
                    // The user_pois array is imported with a condition whose only non-empty hook
                    // stops the import once the activity is finishing.
                    UserDataSync.importPois(formatter, tripDao, itinerariesJson.optJSONArray("user_pois"), getApplicationContext(), new SyncCondition() {
                        @Override
                        public final void onItemImported(double[] latLon, String fileName, DownloadItem item) {}

                        @Override
                        public final void run() {}

                        @Override
                        public final boolean shouldContinue() {
                            return !(LoadTripActivity.this.isFinishing());
                        }
                    });
                } catch (Exception e) {
                    // A failure part-way through is reported, and the trips parsed before it are
                    // still returned.
                    AndroidUtils.reportException(e, false);
                }
                return trips;
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                emptyView.setVisibility(View.GONE);
                // forceLoad on every start makes the loader fetch again instead of keeping an
                // earlier result.
                forceLoad();
            }
        };
    }

    @Override
	public void onLoadFinished(Loader<ArrayList<TripData>> arg0, ArrayList<TripData> trips) {
		try {
			final boolean isFinishing = isFinishing();
			// Returning early still runs the finally block, so the refresh spinner is cleared.
			if (isFinishing) {
                return;
            }
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
            // A null or empty list removes the adapter and shows the empty view.
            if (trips != null && trips.size() > 0) {
                TripAdapter adapter = new TripAdapter(trips);
                recyclerGridView.setAdapter(adapter);
            } else {
                if (recyclerGridView != null) {
                    recyclerGridView.setAdapter(null);
                }
                emptyView.setVisibility(View.VISIBLE);
            }
		}catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}finally {
			refreshLayout.setRefreshing(false);
		}
	}

    @Override
	public void onLoaderReset(Loader<ArrayList<TripData>> arg0) {
		if(isFinishing()){
			return;
		}
		if (recyclerGridView != null) {
			recyclerGridView.setAdapter(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroys loader 0 and releases the list. The fields nulled below are the ones the null
		// checks elsewhere test.
		getSupportLoaderManager().destroyLoader(0);
        if (recyclerGridView != null) {
            recyclerGridView.release();
        }
		recyclerGridView = null;
        refreshLayout = null;
		dateFormat = null;
		emptyView = null;
		loadingView = null;
	}

    final class SaveTripTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected final void onPreExecute() {
            // The list is disabled while the import runs and is re-enabled in onPostExecute unless
            // the activity is finishing. 95 is the id passed to both showProgress and
            // hideProgress.
            recyclerGridView.setEnabled(false);
            showProgress(95);
        }

        @Override
        protected final Object doInBackground(final Object... params) {
            // params[0] must be the TripData passed to execute. The importer's result is handed on
            // to onPostExecute as an Object.
            final TripData data = (TripData) params[0];
            return UserDataSync.importTrip(data, TripDao.getInstance(getApplicationContext()));
        }

        @Override
        protected final void onPostExecute(final Object imported) {
            if (!isFinishing()) {
                hideProgress(95);
                recyclerGridView.setEnabled(true);
                // The result is read as a Boolean. Only true sends the Load analytics event and
                // moves on to the trip or map, while false just leaves the list enabled.
                final Boolean isSuccess = (Boolean) imported;
                if (isSuccess){
                    sendAnalyticsEvent("Itinerary", "Load", "", (Boolean)isSuccess);
                    Navigator.openTripOrMap(LoadTripActivity.this, (Boolean) isSuccess);
                }
            }
        }
    }
}
