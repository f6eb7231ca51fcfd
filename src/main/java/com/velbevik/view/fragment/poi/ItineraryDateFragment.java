/*
 * Shows a dialog that hosts a TowDateFragment child for picking arrival and departure dates, and
 * writes those dates to the main trip. show replaces any open copy. onCreateView attaches the
 * child or reuses it, and hands both this dialog and the child to the create button's listener.
 * createItinerary then saves the picked dates on the trip, refreshes its itinerary, signals
 * completion and dismisses. applyItineraryDates pushes the trip's stored dates back into the
 * child.
 */
package com.velbevik.view.fragment.poi;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.BaseLocationFragment;
import com.velbevik.view.fragment.dialog.DialogCallbacks;

public class ItineraryDateFragment extends BaseLocationFragment implements TowDateFragment.OnDatesListener {

  public static void show(FragmentManager fragmentManager) {
    // Removing a dialog already shown under the same tag keeps a single copy on screen.
    BaseDialogFragment.removeExistingDialog(fragmentManager, ItineraryDateFragment.class.toString());
    ItineraryDateFragment dialogFragment = new ItineraryDateFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("facebook-session", 39);
    dialogFragment.setArguments(bundle);
    dialogFragment.show(fragmentManager, ItineraryDateFragment.class.toString());
  }

  public void onActivityCreated(Bundle arg) {
    super.onActivityCreated(arg);
    AnalyticsLogger.logActivityView("Set date setting");
  }

  @Override
  public final boolean isLocationAllowed() {
    return false;
  }

  @Override
  public final void onLocationResult(int requestCode, int resultCode, Location result) {

  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.guide_html_set_itinerary_dialog, container);
    FragmentManager fragmentManager = getChildFragmentManager();
    TowDateFragment towDateFragment;
    // After recreation the child manager still holds the earlier date fragment under this tag, so
    // it is reused instead of a second one being added.
    Fragment frag = fragmentManager.findFragmentByTag(TowDateFragment.class.toString());
    if (frag == null) {
      towDateFragment = new TowDateFragment();
      fragmentManager.beginTransaction().replace(R.id.tripDateFL, towDateFragment, TowDateFragment.class.toString())
          .commit();
    } else {
      towDateFragment = (TowDateFragment)frag;
    }
    view.findViewById(R.id.createYourItineraryBtn).setOnClickListener(new BaseDateFragment(this, towDateFragment));
    return view;
  }

  @Override
  public final void applyItineraryDates() {
    // Does nothing when the child date fragment is not attached yet; otherwise the main trip's
    // start and end millis are copied into it.
    Trip trip = Trip.loadMainTrip(TripDao.getInstance(getContext()));
    Fragment frag = getChildFragmentManager().findFragmentByTag(TowDateFragment.class.toString());
    if (null != frag) {
      TowDateFragment towDateFragment = (TowDateFragment)frag;
      towDateFragment.updateDates(trip.getStartMillis(), trip.getEndMillis(), true, getContext());
    }
  }

  /** Stores the chosen dates on the main trip and closes the dialog. */
  static void createItinerary(ItineraryDateFragment dialog, TowDateFragment towDateFragment) {
    // A null date fragment makes the whole call a no-op: nothing is logged, saved or dismissed.
    if (towDateFragment != null) {
      AnalyticsLogger.logUserAction("create itinerary");
      Trip trip = Trip.loadMainTrip(TripDao.getInstance(dialog.getContext()));
      // Departure fills the trip's end date and arrival its start date, each converted from UTC
      // millis by AppUtils.utcToLocal.
      trip.setEndDate(AppUtils.utcToLocal(towDateFragment.getDepartureMillis()));
      trip.setStartDate(AppUtils.utcToLocal(towDateFragment.getArrivalMillis()));
      // Saving comes first, so the refresh and the done callback both run after the new dates are
      // stored.
      Trip.saveAndCache(trip, true, TripDao.getInstance(dialog.getContext()));
      Trip.refreshItinerary(trip.dbId, TripDao.getInstance(dialog.getContext()));
      DialogCallbacks.notifyDone(dialog);
      dialog.dismiss();
    }
  }
}
