/*
 * Handles taps on the current-location button while it is disabled: it disables the button, asks
 * the host activity for location permission, and branches on the returned code. With no fix yet it
 * asks the GPS child fragment for one, and with a fix it hands the fix to the activity.
 */
package com.velbevik.view.fragment.dialog;

import com.velbevik.Navigator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.OnClickWhenDisableButton;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.aruba.guide.R;

final class RouteUserEnabledListener implements OnClickWhenDisableButton.OnDisabledClickListener {

	private final RouteUserDialog dialog;

	public RouteUserEnabledListener(RouteUserDialog routeUserDialog) {
		this.dialog = routeUserDialog;
	}

	@Override
	public final boolean onDisabledClick() {
		dialog.currentLocationButton.setEnabled(false);
		int permissionResponse = ((BaseMtripActivity) dialog.getActivity()).requestLocationPermission(true, 51);
		// Code 1140 does nothing more, code 1149 offers the settings dialog, and every other code
		// goes to the location handling below.
		switch (permissionResponse) {
			case 1140:
				break;
			default:
				if (dialog.location == null) {
					WaitingGPSFragment f = dialog.gpsFragment;
					if (f != null)
					f.updateLocation(false, R.id.currentLocationBtn);
				} else {
					boolean currentSlot = ((BaseMtripActivity) dialog.getActivity()).onLocationChosen(dialog.location);
					if (!currentSlot) {
						// The activity declined the fix, so the button is re-enabled and false is
						// returned; every other path returns true.
						dialog.currentLocationButton.setEnabled(true);
						return false;
					}
				}
				break;
			// location permission is off: offer the settings dialog
			case 1149:
				Navigator.showConfirmDialog(dialog.getActivity().getSupportFragmentManager(),
						dialog.getString(R.string.Cancel),
						dialog.getString(R.string.Settings),
						dialog.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
								dialog.getString(R.string.app_icone_name)),
						1445,null);
				break;
		}
		return true;
	}
}
