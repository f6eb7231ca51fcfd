package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

final class RestoreRadioCheckTask implements Runnable
{
  public RestoreRadioCheckTask(final JournalSettingsDialogListener fragment, final RadioGroup radioGroup)
  {
    this.owner = fragment;
    this.radioGroup = radioGroup;
  }

  @Override
  public final void run()
  {
    JournalSettingsDialogListener.access$4900(owner, radioGroup);
  }

  private final JournalSettingsDialogListener owner;
  private final RadioGroup                     radioGroup;
}
