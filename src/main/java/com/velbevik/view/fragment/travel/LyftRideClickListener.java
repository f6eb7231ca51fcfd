/*
 * Click handler for the Lyft button. It checks location permission and settings, then offers a
 * Lyft ride link from the user's position to the cruise dialog's destination. It reaches the owner
 * dialog through the CarServiceTask that created it. When no last known location exists, it
 * requests one tagged with the lyft_l view id, which is the id CruiseDetailDialog.onLocationResult
 * checks to build the same link.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.location.Location;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.services.LocationService;
import com.velbevik.location.LocationProvider;
import com.velbevik.view.BaseMtripActivity;

import java.util.Locale;

final class LyftRideClickListener implements View.OnClickListener {
    private final CarServiceTask carServiceTask;

    public LyftRideClickListener(CarServiceTask carServiceTask) {
        this.carServiceTask = carServiceTask;
    }

    @Override
    public final void onClick(View view) {
        CruiseDetailDialog owner = carServiceTask.owner;
        // Statuses 1140 and 1148 end the click with no action. Status 1149 shows a dialog pointing
        // the user to the app's settings, and any other status continues.
        int permissionStatus = owner.checkLocationPermission(52);
        if (permissionStatus != 1140 && permissionStatus != 1148) {
            if (permissionStatus == 1149) {
                Context context = owner.getContext();
                Navigator.showConfirmDialog(owner.getChildFragmentManager(), context.getString(R.string.Cancel), context.getString(R.string.Settings), context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, context.getString(R.string.app_icone_name)), 1445, null);
                return;
            }
            boolean locationSettings = ((BaseMtripActivity) owner.getActivity()).checkGpsEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
            // The link is built only when checkGpsEnabled returns false.
            if (!locationSettings) {
                Location locationI = LocationProvider.getInstance().getLastLocation();
                if (locationI != null) {
                    FragmentManager supportFragmentManager = owner.getActivity().getSupportFragmentManager();
                    // Locale.US keeps dots as decimal separators in all four %f values.
                    String mapURL = String.format(Locale.US, "https://lyft.com/ride?id=lyft&pickup[latitude]=%f&pickup[longitude]=%f&destination[latitude]=%f&destination[longitude]=%f", locationI.getLatitude(), locationI.getLongitude(), owner.destinationLocation.getLatitude(), owner.destinationLocation.getLongitude());
                    Navigator.showUrlDialog(supportFragmentManager, "", mapURL, locationSettings);
                } else {
                    ((BaseMtripActivity) owner.getActivity()).showProgress(95);
                    LocationService.requestLocationForActivity((BaseMtripActivity) owner.getActivity(), true, R.id.lyft_l);
                }
            }
        }
    }
}
