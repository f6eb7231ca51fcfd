/*
 * Writes the journal privacy chosen in the publishing dialog's radio group to the journal DAO. The
 * private button stores 2 and the public button stores 0.
 */
package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

import com.aruba.guide.R;

final class PrivacyChangeListener implements RadioGroup.OnCheckedChangeListener
{

  public PrivacyChangeListener(final PublishJournalFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onCheckedChanged(final RadioGroup group, final int checkedId)
  {
    // Any other checked id is ignored and nothing is stored, including -1, which RadioGroup
    // reports when the group is cleared.
    switch (checkedId)
    {
      case R.id.privateJournalRB:
        fragment.getJournalDao().setMainJournalPrivacy(2);
        break;
      case R.id.publicJournalRB:
        fragment.getJournalDao().setMainJournalPrivacy(0);
        break;
    }
  }

  private final PublishJournalFragment fragment;
}
