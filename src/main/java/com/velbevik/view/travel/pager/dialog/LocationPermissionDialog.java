/*
 * Shows a dialog whose whole root view takes clicks. A click requests location permission and
 * branches on the returned code: it either opens a confirm dialog with Cancel and Settings
 * choices, or checks GPS and dismisses when that check fails. Location results are ignored, and
 * isLocationAllowed always reports false.
 */
package com.velbevik.view.travel.pager.dialog;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.BaseLocationFragment;

public class LocationPermissionDialog extends BaseLocationFragment {

	public static void show3(final FragmentManager fragmentManager) {
		// Any dialog already shown under the class-name tag is removed first, so repeated calls do
		// not stack copies.
		BaseDialogFragment.removeExistingDialog(fragmentManager, LocationPermissionDialog.class.getName());		
		final LocationPermissionDialog dialog = new LocationPermissionDialog();
		dialog.show(fragmentManager, LocationPermissionDialog.class.getName());
	}
	
	@Override
	public final void onLocationResult(int locX, int locY, Location location) {
		// Not needed
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.remenber_ship_location_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		view.setOnClickListener(new LocationDialogClickListener(this));
	}

	/**
	 * Handle a click on the dialog: point to the permission settings or check the location settings
	 * @param dialog Dialog
	 */
	static void onDialogClicked(final LocationPermissionDialog dialog) {
		final int permission = dialog.requestLocationPermission(52);
		// Codes 1140 and 1148 end the handler with no action; every other code goes on.
		if (permission != 1140 && permission != 1148) {
			// Code 1149 shows the settings prompt with the app name filled into the message and
			// returns, so the dialog stays open.
			if (permission == 1149) {
				final Context context = dialog.getContext();
				Navigator.showConfirmDialog(dialog.getActivity().getSupportFragmentManager(),
						context.getString(R.string.Cancel),
						context.getString(R.string.Settings),
						context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
								context.getString(R.string.app_icone_name)), 1445, null);
				return;
			}
			// This is reached for every code other than 1140, 1148 and 1149, and the dialog closes
			// only when the GPS check returns false.
			if (!((BaseMtripActivity) dialog.getActivity())
					.checkGpsEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)) {
				dialog.dismiss();
			}
		}
	}

	@Override
	public final boolean isLocationAllowed() {
		return false;
	}
}
