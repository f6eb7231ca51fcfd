/*
 * Opens a yes/cancel confirmation about removing the visit when the owning dialog's delete row is
 * tapped.
 */
package com.velbevik.view.trip.switchdialog;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.Navigator;

final class DeleteClickListener implements View.OnClickListener {
  private final SwitchPoiDialog owner;
  private final FragmentManager manager;

  public DeleteClickListener(SwitchPoiDialog owner, FragmentManager manager) {
    this.owner = owner;
    this.manager = manager;
  }

  @Override
  public final void onClick(View v) {
    // The message's string resource id is also the request code, the same value
    // SwitchPoiDialog.handleDelayedEvent compares against before starting VisitSaveTask.
    Navigator.showConfirmDialog(manager, owner.getString(R.string.YES), owner.getString(R.string.Cancel), owner
        .getString(R.string.Do_you_want_to_delete_this_visit_from_your_trip__), R.string.Do_you_want_to_delete_this_visit_from_your_trip__, null, true, "loading", true);
  }
}
