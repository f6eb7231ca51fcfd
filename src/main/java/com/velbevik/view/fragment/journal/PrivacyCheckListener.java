/*
 * Applies the same radio-to-privacy mapping for the journal settings dialog: private stores 2,
 * public stores 0, and any other checked id writes nothing.
 */
package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

import com.aruba.guide.R;

final class PrivacyCheckListener implements RadioGroup.OnCheckedChangeListener
{

  public PrivacyCheckListener(final JournalSettingsDialog owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onCheckedChanged(final RadioGroup group, final int checkedId)
  {
    if (checkedId == R.id.privateJournalRB) {
      owner.getJournalDao().setMainJournalPrivacy(2);
    } else if (checkedId == R.id.publicJournalRB) {
      owner.getJournalDao().setMainJournalPrivacy(0);
    }
  }

  private final JournalSettingsDialog owner;
}
