package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

final class PrivacyCheckListener implements RadioGroup.OnCheckedChangeListener
{

  public PrivacyCheckListener(final JournalSettingsDialogListener owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onCheckedChanged(final RadioGroup group, final int checkedId)
  {
    JournalSettingsDialogListener.access$5000(owner, checkedId);
  }

  private final JournalSettingsDialogListener owner;
}
