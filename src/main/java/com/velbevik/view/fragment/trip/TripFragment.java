/*
 * Runs the trip screen: it embeds a TripPagerFragment as a child, wires the top banner and the
 * map, online and done buttons, and routes dialog and login results to the next step. After the
 * activity is created, it loads the main trip on a background AsyncTask. The result shows or hides
 * the map icon and may prompt for an accommodation or an itinerary. The child pager reports back
 * through PageListener: onEditModeChanged swaps the normal and edit banners, and onPagesUpdated
 * re-reads the cached trip after the pager saves the current day. The map, online and done actions
 * pass connection and credential checks before they open the next screen or a login selection.
 */
package com.velbevik.view.fragment.trip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.GuideLauncher;
import com.velbevik.dao.Database;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;
import com.velbevik.constants.ActionType;
import com.velbevik.types.RouteType;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.AddDialog;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.ItineraryAddDialog;
import com.velbevik.view.fragment.trip2.ShareTripLinkDialog;
import com.velbevik.view.fragment.dialogs.ConfirmDialog;
import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.velbevik.view.fragment.login.LoginSelectionFragment;
import com.velbevik.view.trip.switchdialog.OnlineTripManager;

@SuppressLint("StaticFieldLeak")
public class TripFragment extends BaseMtripFragment implements View.OnClickListener, BaseMtripFragment.Callback2, AlertDialogFragment.AlertDialogListener, LoginSelectionFragment.LoginResultListener, ConfirmDialog.ConfirmListener, TripPagerFragment.PageListener {

    /**
     * Kept so the trip-loading tasks can set its visibility. It is cleared in onDestroy, and those
     * tasks skip it when it is null.
     */
    View mapIcon;

    /**
     * Normal and edit-mode banners. onEditModeChanged makes exactly one of them visible and
     * dereferences both without a check, so onViewCreated must have run first.
     */
    private View topBanner;
    private View topBannerEdit;

    /**
     * Acts only on RESULT_OK. Request 30 asks the child found under the tag to rebuild its pages.
     * Requests 645 and 923 read a start coordinate from the result and open a route from it to the
     * end point id stored in AppPreferences.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 30:
                    Fragment f = getChildFragmentManager().findFragmentByTag("KY_KEY_TAG");
                    if (f != null && f instanceof TripPagerFragment) {
                        ((TripPagerFragment) f).reloadTrip();
                    }
                    break;
                case 645:
                case 923:
                    if (data != null) {
                        // A missing extra falls back to -500 and is passed on unchanged. A null
                        // Intent skips routing entirely.
                        double focusLat = data.getDoubleExtra("start_lat", -500);
                        double focusLon = data.getDoubleExtra("start_lon", -500);
                        final org.mapsforge.geo.GeoCoordinate centerPosition = new org.mapsforge.geo.GeoCoordinate(focusLat, focusLon);
                        Navigator.openRouteTo(AppPreferences.getEndPoiId(getActivity().getApplicationContext()), centerPosition, RouteType.ROUTAGE, getActivity());
                    }
                    break;
            }
        }
    }

    /**
     * Drops the view references, so the trip-loading callbacks, which test mapIcon for null, leave
     * the icon alone after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapIcon = null;
        topBannerEdit = null;
        topBanner = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        TripPagerFragment tripPagerFragment = new TripPagerFragment();
        // The tag is TripPagerFragment.class.toString(). onClick and prepareNavigation look the
        // pager up by this same string, so all three must stay in step.
        fragmentTransaction.add(R.id.container_fragment_trip, tripPagerFragment,
                TripPagerFragment.class.toString());
        fragmentTransaction.commit();

        topBanner = view.findViewById(R.id.topBannerLL);
        topBannerEdit = view.findViewById(R.id.topBannerEditLL);
        mapIcon = view.findViewById(R.id.mapIcon1);
        mapIcon.setOnClickListener(this);

        // The online button is wired for clicks but starts hidden.
        view.findViewById(R.id.onlineBtn).setOnClickListener(this);
        view.findViewById(R.id.onlineBtn).setVisibility(View.GONE);
        view.findViewById(R.id.doneBtn).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getClass().getName();
        new Diagnostics();
        // Fetches the main trip off the UI thread. A failure is reported and yields null, which
        // makes onPostExecute do nothing.
        new AsyncTask<Object, Object, Trip>() {
            @Override
            protected final Trip doInBackground(Object[] params) {
                return fetchTrip();
            }

            @Override
            protected final void onPostExecute(Trip trip) {
                super.onPostExecute(trip);
                if (trip != null) {
                    boolean fin = isActivityFinishing();
                    if (!fin) {
                        if (getView() != null) {
                            if (mapIcon != null) {
                                // The icon ends up visible only when trip.hasVisitInCd is true.
                                // The finishing and getView checks keep the update away from a
                                // closing or detached screen.
                                mapIcon.setVisibility(((!trip.hasVisitInCd) ? View.GONE : ((fin) ? View.GONE : View.VISIBLE)));
                            }
                            // When the trip has visits and all of them are accommodation, the user
                            // is prompted. With voice disabled in SettingsManager, the request
                            // goes through onDialogAction as code 1045; otherwise the itinerary
                            // dialog opens.
                            if (trip.hasVisits() && !trip.hasNonAccommodationVisits()
                                    && !isActivityFinishing()) {
                                SettingsManager settings = SettingsManager.fromContext(getActivity().getApplicationContext());
                                if (!settings.voiceEnabled) {
                                    onDialogAction(1045, 12111111);
                                } else {
                                    ItineraryAddDialog.showItineraryDialog(getChildFragmentManager());
                                }
                            }
                        }
                    }
                }
            }

            private Trip fetchTrip() {
                Trip trip = null;
                try {
                    trip = Trip.fetchMainTrip(getDatabase());
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, false);
                }
                return trip;
            }
        }.execute();

        // Runs as soon as the task is queued and does not wait for the trip to load.
        checkConnection();
    }

    /**
     * Dispatches first on the dialog's request code, then on the chosen option id.
     */
    @Override
    public final void onDialogAction(int requestCode, int selectedId) {
        switch (requestCode) {
            case 1043:
                switch (selectedId) {
                    case 900000:
                    case 12111111:
                        // Checks the database for an accommodation point of interest in the
                        // background. If one exists, the guide options open with the accommodation
                        // action; otherwise the add-place dialog opens for a private place.
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected void onPostExecute(Boolean hasAddress) {
                                super.onPostExecute(hasAddress);
                                if (!isActivityFinishing()) {
                                    if (hasAddress) {
                                        GuideLauncher.openGuideOptions(900000, getActivity(), hasAddress, ActionType.ACCOMODATION);
                                    } else {
                                        Navigator.showAddPoiDialog(-1, 102, 900000,
                                                R.string.Private_Place, getActivity().getSupportFragmentManager(), true);
                                    }
                                }
                            }

                            @Override
                            protected Boolean doInBackground(Void[] params) {
                                return PointOfInterest.hasAccommodationPoi(getDatabase());
                            }
                        }.execute();
                        break;
                    case 12111112:
                        AddDialog.show(getActivity().getSupportFragmentManager(), 900000);
                        break;
                    case 12111113:
                        GuideLauncher.openGuideOptions(900001, getActivity(), false, ActionType.ACCOMODATION);
                        break;
                }
                break;
            // Code 90 resumes the same three actions as onLoginResult, chosen by option id.
            case 90:
                switch (selectedId) {
                    case 12111111:
                        checkLoginForMap(selectedId);
                        break;
                    case 12111112:
                        checkLoginForOnline(selectedId);
                        break;
                    case 12111113:
                        checkLoginForDone(selectedId);
                        break;
                }
                break;
            // Within 1045, only option 12111112 leads anywhere: it opens the trip genius screen
            // with this fragment receiving the result.
            case 1045:
                switch (selectedId) {
                    case 12111112:
                        Navigator.openTripGeniusForResult(this);
                        break;
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.doneBtn:
                // Switches this fragment's banners first, then tells the pager to leave edit mode.
                // The pager's setBannerEditMode calls back into onEditModeChanged and reloads its
                // pages in normal mode.
                onEditModeChanged(false);
                TripPagerFragment f = (TripPagerFragment) getChildFragmentManager().findFragmentByTag(TripPagerFragment.class.toString());
                if (f != null) {
                    f.setBannerEditMode(false);
                }
                break;
            // Both map buttons open the same trip map.
            case R.id.mapIcon1:
            case R.id.mapBtn:
                Navigator.openTripMap(getActivity());
                break;
            case R.id.onlineBtn:
                OnlineTripManager.show(getChildFragmentManager());
                break;
        }
    }

    /**
     * Answers the Callback2 queries: isDismissed and canProceed both return false.
     */
    @Override
    public final boolean isDismissed() {
        return false;
    }

    /**
     * Opens the share-link dialog in the child fragment manager. The pager's showTripDatePicker
     * forwards here when this fragment is its parent.
     */
    @Override
    public final void showTripDatePicker() {
        ShareTripLinkDialog.open(getChildFragmentManager());
    }

    @Override
    public final boolean canProceed() {
        return false;
    }

    /**
     * Resumes the action that needed a login, chosen by option id alone; the request code is
     * ignored. The ids match those under code 90 in onDialogAction.
     */
    @Override
    public final void onLoginResult(int requestCode, int selectedId) {
        switch (selectedId) {
            case 12111111:
                checkLoginForMap(selectedId);
                break;
            case 12111112:
                checkLoginForOnline(selectedId);
                break;
            case 12111113:
                checkLoginForDone(selectedId);
                break;
        }
    }

    /**
     * Called from onClick and by the pager through PageListener. Passing true hides the normal
     * banner and shows the edit banner; passing false does the reverse.
     */
    @Override
    public final void onEditModeChanged(boolean editMode) {
        if (editMode) {
            topBanner.setVisibility(View.GONE);
            topBannerEdit.setVisibility(View.VISIBLE);
        } else {
            topBanner.setVisibility((editMode) ? View.VISIBLE : View.VISIBLE);
            topBannerEdit.setVisibility(View.GONE);
        }
    }

    /** Keeps the day shown, to come back to it after the trip list. */
    private void prepareNavigation() {
        Fragment pager = getChildFragmentManager().findFragmentByTag(TripPagerFragment.class.toString());
        if (pager instanceof TripHost) {
            ((TripHost) pager).saveSelectedTab();
        }
    }

    /**
     * Proceeds only when showNoConnectionError() returns true. It saves the pager's current tab
     * before leaving. A user with stored credentials then goes to trip loading, with this
     * activity's intent as parent; anyone else gets the login selection with request 54, carrying
     * the option id so onLoginResult can resume the action.
     */
    private void checkLoginForMap(int selectedId) {
        if (!showNoConnectionError()) {
            return;
        }
        prepareNavigation();
        boolean hasCredentials = AppPreferences.hasUserCredentials(getActivity().getApplicationContext());
        if (hasCredentials) {
            Navigator.openLoadTripWithParent(getActivity(), getActivity().getIntent());
        } else {
            LoginSelectionDialog.showLoginSelection(getChildFragmentManager(), 54, selectedId);
        }
    }

    /**
     * Uses the same connection and credential gate as the map path but does not save the tab. A
     * logged-in user gets the confirmation dialog.
     */
    private void checkLoginForOnline(int selectedId) {
        if (!showNoConnectionError()) {
            return;
        }
        boolean hasCredentials = AppPreferences.hasUserCredentials(getActivity().getApplicationContext());
        if (hasCredentials) {
            ConfirmDialog.showConfirm(getActivity().getSupportFragmentManager());
        } else {
            LoginSelectionDialog.showLoginSelection(getChildFragmentManager(), 54, selectedId);
        }
    }

    /**
     * Unlike the other two paths, this checks credentials before connectivity. A trip with a
     * positive shareId opens the share-link dialog with no connection check. Otherwise, the
     * confirmation dialog or the login selection appears only when showNoConnectionError() returns
     * true.
     */
    private void checkLoginForDone(int selectedId) {
        boolean hasCredentials = AppPreferences.hasUserCredentials(getActivity().getApplicationContext());
        if (hasCredentials) {
            // Reads the main trip on the calling thread.
            Trip trip = Trip.fetchMainTrip(getDatabase());
            if (trip.shareId > 0) {
                ShareTripLinkDialog.open(getChildFragmentManager());
            } else if (showNoConnectionError()) {
                ConfirmDialog.showConfirm(getActivity().getSupportFragmentManager());
            }
        } else {
            if (showNoConnectionError()) {
                LoginSelectionDialog.showLoginSelection(getChildFragmentManager(), 54, selectedId);
            }
        }
    }

    /**
     * Called by the pager after it saves the current day. Reads the cached main trip off the UI
     * thread instead of fetching it again, and refreshes only the map icon, using the same
     * visibility rule as onActivityCreated.
     */
    @Override
    public final void onPagesUpdated() {
        new AsyncTask<Object, Object, Trip>() {
            @Override
            protected final Trip doInBackground(Object[] params) {
                return loadTrip();
            }

            @Override
            protected final void onPostExecute(Trip trip) {
                super.onPostExecute(trip);
                if (trip != null) {
                    boolean fin = isActivityFinishing();
                    if (!fin) {
                        if (getView() != null) {
                            if (mapIcon != null) {
                                mapIcon.setVisibility(((!trip.hasVisitInCd) ? View.GONE : ((fin) ? View.GONE : View.VISIBLE)));
                            }
                        }
                    }
                }
            }

            // Exceptions are reported and turn into null, which onPostExecute ignores.
            private Trip loadTrip() {
                Trip trip = null;
                try {
                    trip = Trip.getCachedMainTrip(getDatabase());
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, false);
                }
                return trip;
            }
        }.execute();
    }
}
