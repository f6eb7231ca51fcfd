/*
 * Map variant of the transport-mode picker. Only the layout differs: premiumActive chooses between
 * the no-metro map layout and the full map layout, and all button wiring is inherited from
 * TransportModeFragment.
 */
package com.velbevik.view.fragment.route;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.tools.SettingsManager;

public final class TransportModeMapFragment extends TransportModeFragment
{
  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState)
  {
    FragmentActivity activity = getActivity();
    Context applicationContext = activity.getApplicationContext();
    SettingsManager settingsManager = SettingsManager.fromContext(applicationContext);
    boolean premiumActive = settingsManager.premiumActive;

    // The inherited onViewCreated still needs walkBtn and carBtn in both map layouts, and
    // subwayBtn in the premium one.
    if (!premiumActive)
    {
      return inflater.inflate(R.layout.transport_mode_view_fragment_no_metro_map, container, premiumActive);
    }

    View inflatedView = inflater.inflate(R.layout.transport_mode_view_fragment_map, container, false);
    return inflatedView;
  }
}
