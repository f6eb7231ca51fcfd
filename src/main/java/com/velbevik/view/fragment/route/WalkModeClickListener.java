/*
 * Click handler for the walk route-mode button that mirrors the subway handler. It clears
 * KEY_ROUTE_MODIFY_BY_USER, unchecks subway if present, checks walk and stores route mode 1. It
 * then notifies the parent fragment if that is a RouteModeListener, or else the activity.
 */
package com.velbevik.view.fragment.route;

import android.view.View;

import com.velbevik.tools.AppPreferences;
import com.velbevik.view.component.AddRemoveButtonTextView;

final class WalkModeClickListener implements View.OnClickListener
{
  private final TransportModeFragment       fragment;

  private final AppPreferences              prefs;
  private final AddRemoveButtonTextView     subwayButton;
  private final AddRemoveButtonTextView     walkButton;
  private final AddRemoveButtonTextView     carButton;

  public WalkModeClickListener(final TransportModeFragment fragment, final AppPreferences prefs, final AddRemoveButtonTextView secondMode, final AddRemoveButtonTextView firstMode,
      final AddRemoveButtonTextView thirdMode)
  {
    this.fragment = fragment;
    this.prefs = prefs;
    this.subwayButton = secondMode;
    this.walkButton = firstMode;
    this.carButton = thirdMode;
  }

  @Override
  public final void onClick(final View v)
  {
    prefs.removeKey("KEY_ROUTE_MODIFY_BY_USER");
    // Without premium the subway button is null, so only walk changes here and the stored
    // second-button state is false.
    if (subwayButton != null)
    {
      subwayButton.setChecked(false);
    }
    walkButton.setChecked(true);
    AppPreferences.setSecondBtnChecked(subwayButton != null && subwayButton.isButtonChecked(), fragment.getActivity().getApplicationContext());
    prefs.putInt("KEY_ROUTE_MODE", 1);
    // Only one receiver is told: a listening parent fragment takes precedence, and the activity is
    // then not called.
    if (fragment.getParentFragment() instanceof TransportModeFragment.RouteModeListener)
    {
      ((TransportModeFragment.RouteModeListener) fragment.getParentFragment()).onRouteModeSelected(1);
    }
    else
    {
      if (fragment.getActivity() instanceof TransportModeFragment.RouteModeListener)
      {
        ((TransportModeFragment.RouteModeListener) fragment.getActivity()).onRouteModeSelected(1);
      }
    }
  }
}
