/*
 * Settings-dialog version of the privacy restore: it checks the private button when the stored
 * privacy equals 1, and the public button for every other value.
 */
package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

import com.aruba.guide.R;

final class RestoreRadioCheckTask implements Runnable
{
  public RestoreRadioCheckTask(final JournalSettingsDialog fragment, final RadioGroup radioGroup)
  {
    this.owner = fragment;
    this.radioGroup = radioGroup;
  }

  @Override
  public final void run()
  {
    radioGroup.check(owner.getJournalDao().getMainJournalPrivacy() == 1 ? R.id.privateJournalRB : R.id.publicJournalRB);
  }

  private final JournalSettingsDialog owner;
  private final RadioGroup                     radioGroup;
}
