/*
 * Runnable that selects the radio button matching the stored main-journal privacy. A value of 1
 * checks the private button; 0 and any other value check the public button.
 */
package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

import com.aruba.guide.R;

final class RestorePrivacyCheckTask implements Runnable
{
  public RestorePrivacyCheckTask(final PublishJournalFragment fragment, final RadioGroup radioGroup)
  {
    this.fragment = fragment;
    this.radioGroup = radioGroup;
  }

  @Override
  public final void run()
  {
    switch (fragment.getJournalDao().getMainJournalPrivacy())
    {
      case 1:
        radioGroup.check(R.id.privateJournalRB);
        break;
      case 0:
      default:
        radioGroup.check(R.id.publicJournalRB);
        break;
    }
  }

  private final PublishJournalFragment fragment;
  private final RadioGroup radioGroup;

}
