/*
 * Handles the publish button: saves the typed trip name as the main journal's name, then opens the
 * publish dialog only when the host activity reports a connection.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

import com.aruba.guide.R;
import com.velbevik.view.BaseMtripActivity;

final class PublishButtonListener implements View.OnClickListener
{

  public PublishButtonListener(final PublishJournalFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(final View view)
  {
    // The rename runs before the connection check, so the name is kept even when publishing is
    // refused.
    fragment.getJournalDao().renameMainJournal(fragment.tripNameField.getText().toString());
    if (((BaseMtripActivity) fragment.getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet))
    {
      PublishDialog.showPublishDialog(fragment.getChildFragmentManager());
    }
  }

  private final PublishJournalFragment fragment;
}
