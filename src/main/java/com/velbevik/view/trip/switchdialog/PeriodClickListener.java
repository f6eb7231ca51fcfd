/*
 * Tapping a period radio button starts VisitDeleteTask, which stores that period for the visit.
 */
package com.velbevik.view.trip.switchdialog;

import android.view.View;

final class PeriodClickListener implements View.OnClickListener {
  private final PeriodLoader loader;

  public PeriodClickListener(PeriodLoader loader) {
    this.loader = loader;
  }

  @Override
  public final void onClick(View v) {
    // The view id is the period type id that PeriodLoader assigned to the button.
    new VisitDeleteTask(loader.owner, v.getId()).execute();
  }
}
