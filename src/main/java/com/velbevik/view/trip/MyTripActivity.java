/*
 * Screen where the user picks trip dates before choosing to add places by hand or to use the
 * genius planner. The main trip is loaded in the background at start-up and its dates are shown in
 * the date fragment. Each action button runs validateAndProceed, which checks the chosen dates off
 * the main thread, saves them into that trip and then dispatches through onDialogAction with
 * request 1045. Returns from the planner arrive under request code 30 in onActivityResult, which
 * reopens the trip or map once the trip has dates.
 */
package com.velbevik.view.trip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.velbevik.view.fragment.login.LoginSelectionFragment;

import java.util.Date;

/**
 * MyTrip screen.
 */
@SuppressLint({"WrongViewCast", "StaticFieldLeak"})
public class MyTripActivity extends BaseMtripActivity implements View.OnClickListener,
		AlertDialogFragment.AlertDialogListener,
		LoginSelectionFragment.LoginResultListener
{

	private com.velbevik.view.component.calendar.TowDateFragment dateFragment;
    private View addPlaceView;
    private Trip trip;
    private View geniusView;

	@Override
	public final void handleBackPressed() {
		// Back always goes to the guide activity instead of the previous screen.
		Navigator.startGuideActivity(this);
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Request 30, the code onDialogAction passes to the genius planner, is handled here
		// whatever the result code. The main trip is reloaded and opened only when it now has
		// dates, and super is skipped.
		if (requestCode == 30) {
			final Trip trip = Trip.loadMainTrip(TripDao.getInstance(getApplicationContext()));
			final boolean hasDates = trip.hasDates();
			if (hasDates) {
				Navigator.openTripOrMap(this, hasDates);
			}
			return;
		}

		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == 30) {
				final Trip trip = Trip.loadMainTrip(TripDao.getInstance(getApplicationContext()));
				final boolean hasDates = trip.hasDates();
				if (hasDates) {
					Navigator.openTripOrMap(this, hasDates);
				}
				return;
			} 
			else if (requestCode == 34 && data != null
					&& data.getIntExtra("facebook-session", resultCode) == 30) {
				// trip from Facebook was validated
				Navigator.openTripOrMap(this, true);
				// Reached for request 34 with RESULT_OK only when the facebook-session extra is
				// 30. A missing extra falls back to the result code, which is -1 for RESULT_OK, so
				// it does not match.
				finish();
			} 
		}
		if (requestCode == 30) {
			final Trip trip = Trip.loadMainTrip(TripDao.getInstance(getApplicationContext()));
			final boolean hasVisits = trip.hasVisits();
			if (hasVisits) {
				Navigator.openTripOrMap(this, hasVisits);
				return;
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		trip = null;
		dateFragment = null;
        geniusView = null;
        addPlaceView = null;
	}

	@Override
	public final void onLoginResult(final int request, final int result) {
		// 54 is the code this screen passes to the login dialog, and stored credentials must also
		// exist before the load-trip screen opens.
		if (result == 54 && AppPreferences.hasUserCredentials(getApplicationContext())) {
            Navigator.openLoadTrip(this);
        }
	}

	@Override
	public void onClick(final View v) {
		final int id = v.getId();
		// Screen actions
		if (id == R.id.manualyAddPlaceLL) {
			// Each action button passes its own code, which onDialogAction uses to pick the next
			// screen after validation.
			validateAndProceed(12111111);
		} 
		// Genius
		else if (id == R.id.geniusLL) {
            validateAndProceed(12111112);
		} else if (id == R.id.loadTripBtn) {
		    getApplicationContext();
		    // Without stored credentials the login dialog opens with 54, which onLoginResult
		    // checks.
		    if (AppPreferences.hasUserCredentials(getApplicationContext())) {
                Navigator.openLoadTrip(this);
            } else {
                LoginSelectionDialog.showLoginSelection(getSupportFragmentManager(), 54, 54);
            }
		}
	}

    // Outcome of the date checks; message is set only when valid is false.
    public static final class ValidationResult {
        public String message;
        public boolean valid;
    }

    // The checks run in order and the first failure wins: a span over 30 days, then the end before
    // the start, then a span under half a day. For example, a 31-day span fails the first check
    // with 30 in the message.
    protected final ValidationResult validateDates() {
        final ValidationResult v = new ValidationResult();
        v.valid = true;
        final long start = dateFragment.getArrivalMillis();
        final long end = dateFragment.getDepartureMillis();

        final double daysBetween = AppUtils.absDaysBetween(start, end);
        if (daysBetween > 30.0) {
            v.valid = false;
            v.message = getString(R.string.Maximum_duration_of_the_itinerary_is_decimalValue__days____Please_review_your_trip_dates, Integer.valueOf(30));
            return v;
        }
        // arriveal wraps end and departure wraps start, so the check is true when end precedes
        // start.
        final Date arriveal = new Date(end);
        final Date departure = new Date(start);
        final boolean departureBeforeArrival = arriveal.before(departure);
        if (departureBeforeArrival) {
            v.valid = false;
            v.message = getString(R.string.Your_departure_date_must_be_after_your_arrival_date);
            return v;
        }

        final double between = AppUtils.daysBetweenExact(start, end);
        if (between < 0.5) {
            // departureBeforeArrival is false by this point, so a span under half a day is marked
            // invalid.
            v.valid = departureBeforeArrival;
            v.message = getString(R.string.Your_trip_starts_and_ends_the_same_day_tow_points__invalid_arrival_and_departure_start_periods);
            return v;
        }
        getApplicationContext();
        SettingsManager.isDevBuild();
        return v;
    }

	// which is the action code from onClick, and it is carried unchanged to onDialogAction.
	private void validateAndProceed(final int which) {
		new AsyncTask<Void, Void, ValidationResult>() {

            @Override
            protected ValidationResult doInBackground(final Void... params) {
                return validateInBackground();
            }

            private ValidationResult validateInBackground() {
                try {
                    final ValidationResult v = validateDates();
                    if (v.valid && dateFragment != null) {
                        // Only a valid result with a date fragment writes the dates, converted
                        // with utcToLocal, into the loaded trip and saves it.
                        trip.setStartDate(AppUtils.utcToLocal(dateFragment.getArrivalMillis()));
                        trip.setEndDate(AppUtils.utcToLocal(dateFragment.getDepartureMillis()));
                        Trip.saveAndCache(trip, v.valid, TripDao.getInstance(getApplicationContext()));
                    }
                    return v;
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
                // Null after an exception. onPostExecute treats this as no result and only
                // re-enables the buttons.
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Both buttons stay disabled until the background check finishes.
                if (geniusView != null) {
                    geniusView.setEnabled(false);
                }
                if (addPlaceView != null) {
                    addPlaceView.setEnabled(false);
                }
            }

            @Override
            protected void onPostExecute(final ValidationResult validation) {
                super.onPostExecute(validation);
                // When the activity is finishing, the method returns before the try, so the
                // buttons are not re-enabled.
                if (isFinishing()) {
                    return;
                }
                try {
                    if (validation != null) {
                        if (validation.valid) {
                            onDialogAction(1045, which);
                        } else {
                            Navigator.showOkMessageDialog(
                                    MyTripActivity.this, validation.message);
                        }
                    }
                } finally {
                    if (geniusView != null) {
                        geniusView.setEnabled(true);
                    }
                    if (addPlaceView != null) {
                        addPlaceView.setEnabled(true);
                    }
                }
            }
        }.execute();
	}

	@Override
	public final void onDialogAction(int request, int result) {
		if (request == 1045) {
			switch (result) {
			case 12111111:
                // 12111111 marks this screen's result as OK and opens the trip in edit mode.
                // 12111112 opens the genius planner with request code 30.
                setResult(Activity.RESULT_OK);
				Navigator.openTripInEditMode(this, true);
				break;
			case 12111112:
				Navigator.openTripGenius(this, false, 30);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected final void initServices(final Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		AppPreferences.getSchemaVersion();
		setContentView(R.layout.my_trip_activity_alternative);
		final int mScreenHeight = preferences.screenHeight;
		final View v = findViewById(R.id.hack_fakeViewToPlace);
		final ViewGroup.LayoutParams lp = v.getLayoutParams();
		// The placeholder view is sized to a third of the stored screen height, for example 640
		// pixels for 1920.
		lp.height = mScreenHeight / 3;
		dateFragment = (com.velbevik.view.component.calendar.TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.dateFragment);

        findViewById(R.id.loadTripBtn).setVisibility(View.GONE);

        // Genius enable
        geniusView = findViewById(R.id.geniusLL);
        final SettingsManager settings = SettingsManager.fromContext(getApplicationContext());
        // The genius button gets a listener only when voice is enabled; otherwise it is removed
        // from the layout.
        if (settings.voiceEnabled) {
            geniusView.setOnClickListener(this);
        } else {
            geniusView.setVisibility(View.GONE);
        }

        addPlaceView = findViewById(R.id.manualyAddPlaceLL);
        addPlaceView.setOnClickListener(this);

        new AsyncTask<Void, Void, Trip>() {
            @Override
            protected Trip doInBackground(Void... params) {
                return loadMainTripInBackground();
            }

            private Trip loadMainTripInBackground() {
                Trip trip = null;
                try {
                    final TripDao tripDao = TripDao.getInstance(getApplicationContext());
                    // Any exception leaves trip null, and the date fragment is then left as it is.
                    trip = Trip.loadMainTrip(tripDao);
                } catch (final Exception e) {
                    // no main trip available
                }
                return trip;
            }

            @Override
            protected void onPostExecute(final Trip result) {
                super.onPostExecute(result);
                if (isFinishing()) {
                    return;
                }
                // The field is set here on the main thread, and validateAndProceed later writes
                // the chosen dates into this object.
                trip = result;
                if (trip != null) {
                    getApplicationContext();
                    SettingsManager.isDevBuild();
                    dateFragment.updateDates(trip.getStartMillis(), trip.getEndMillis(), true, getApplicationContext());
                }
            }
        }.execute();
	}
}
