/*
 * Runs after the user confirms removal: it removes the visit in the background, then tells the
 * host through onVisitUpdated and dismisses the dialog.
 */
package com.velbevik.view.trip.switchdialog;

import android.os.AsyncTask;

import com.velbevik.constants.DayPart;
import com.velbevik.dao.TripDao;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;
import com.velbevik.tools.AndroidUtils;

final class VisitSaveTask extends AsyncTask<Void, Void, Boolean> {
  final SwitchPoiDialog owner;

  VisitSaveTask(SwitchPoiDialog owner) {
    this.owner = owner;
  }

  @Override
  protected final Boolean doInBackground(Void... params) {
    return saveVisit();
  }

  private Boolean saveVisit() {
    try {
      // The day number of the date currently selected in the owner's calendar.
      int selectedDate = owner.calendarView.getSelectedDayNumber();
      // subject 900000 always uses the accommodation period type
      int selectedPeriodType = owner.subjectId == 900000 ? DayPart.ACCOMMODATION.id : owner.periodGroup.getCheckedRadioButtonId();

      TripDao tripDao = TripDao.getInstance(owner.getContext());
      Trip trip = Trip.loadMainTrip(tripDao);
      // An accommodation period type removes every accommodation visit of the main trip; any other
      // type removes only this point of interest's visit on the selected day and period.
      if(PeriodTypeQueries.isAccommodationPeriodType(tripDao, selectedPeriodType)) {
        return TripVisit.removeAccommodationVisits(trip.dbId, tripDao);
      } else {
        return TripVisit.removeVisit(owner.poiId, selectedDate, selectedPeriodType, true, true, trip.dbId, true, null, tripDao);
      }
    } catch(Exception e) {
      // Any exception is reported and the task returns false.
      AndroidUtils.reportException(e, false);
    }
    return false;
  }

  @Override
  protected final void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    boolean fragmentDetached = owner.isActivityFinishing();
    // When the host is finishing, neither the callback nor dismiss runs.
    if(!fragmentDetached) {
      // The result flag is not checked, so the host is notified even when the removal returned
      // false.
      if(owner.getParentFragment() instanceof SwitchPoiDialog.Callback2) {
        ((SwitchPoiDialog.Callback2) owner.getParentFragment()).onVisitUpdated();
      } else if(owner.getActivity() instanceof SwitchPoiDialog.Callback2) {
        ((SwitchPoiDialog.Callback2) owner.getActivity()).onVisitUpdated();
      }
      owner.dismiss();
    }
  }
}
