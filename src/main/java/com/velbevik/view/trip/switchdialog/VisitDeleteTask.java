/*
 * Stores a newly tapped period for the dialog's visit in the background. It then rechecks the
 * closed indicator for that period and notifies the host through onVisitRemoved.
 */
package com.velbevik.view.trip.switchdialog;

import android.os.AsyncTask;

import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.tools.AndroidUtils;

final class VisitDeleteTask extends AsyncTask<Void, Void, Void> {
  final SwitchPoiDialog owner;
  final int periodId;

  VisitDeleteTask(SwitchPoiDialog owner, int periodId) {
    this.owner = owner;
    this.periodId = periodId;
  }

  @Override
  protected final Void doInBackground(Void... params) {
    return deleteVisit();
  }

  private Void deleteVisit() {
    try {
      // Failures are reported, and onPostExecute still runs and notifies the host.
      Trip.setVisitPeriod(owner.visitId, periodId, TripDao.getInstance(owner.getContext()));
    } catch(Exception e) {
      AndroidUtils.reportException(e, false);
    }
    return null;
  }

  @Override
  protected final void onPostExecute(Void result) {
    super.onPostExecute(result);
    // This runs after the write, so the check uses the newly stored period.
    owner.updateCloseButton(periodId);

    if(owner.getParentFragment() instanceof SwitchPoiDialog.Callback2) {
      ((SwitchPoiDialog.Callback2) owner.getParentFragment()).onVisitRemoved();
    } else if(owner.getActivity() instanceof SwitchPoiDialog.Callback2) {
      ((SwitchPoiDialog.Callback2) owner.getActivity()).onVisitRemoved();
    }
  }
}
