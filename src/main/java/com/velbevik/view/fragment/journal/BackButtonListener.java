/*
 * Closes the journal publishing dialog when its back button is clicked, by dismissing the fragment
 * that created the listener.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class BackButtonListener implements View.OnClickListener
{

  public BackButtonListener(final PublishJournalFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(final View view)
  {
    fragment.dismiss();
  }

  private final PublishJournalFragment fragment;
}
