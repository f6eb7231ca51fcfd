/*
 * Copies the auto-sync switch state into app preferences each time the user toggles it, using the
 * context of the fragment that created the listener.
 */
package com.velbevik.view.fragment.journal;

import android.widget.CompoundButton;

import com.velbevik.tools.AppPreferences;
import com.velbevik.view.component.SwitchButton;

final class AutoSyncListener implements SwitchButton.OnCheckedChangeListener
{

  public AutoSyncListener(final PublishJournalFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onCheckedChanged(final CompoundButton view, final boolean isChecked)
  {
    AppPreferences.setAutoSyncEnabled(fragment.getContext(), isChecked);
  }

  private final PublishJournalFragment fragment;
}
