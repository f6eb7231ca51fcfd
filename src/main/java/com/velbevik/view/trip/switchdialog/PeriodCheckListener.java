/*
 * Rechecks the owning dialog's closed indicator whenever a different period radio button becomes
 * checked.
 */
package com.velbevik.view.trip.switchdialog;

import android.widget.RadioGroup;

final class PeriodCheckListener implements RadioGroup.OnCheckedChangeListener {
  private final PeriodLoader loader;

  public PeriodCheckListener(PeriodLoader loader) {
    this.loader = loader;
  }

  @Override
  public final void onCheckedChanged(RadioGroup group, int checkedId) {
    // checkedId is the period type id, because PeriodLoader uses it as each button's view id.
    loader.owner.updateCloseButton(checkedId);
  }
}
