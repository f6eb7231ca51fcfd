/*
 * Route button handler installed by CruiseDetailDialog. With a last known location it opens the
 * maps route at once; otherwise it requests a location for mapRouteBtn, which onLocationResult
 * handles later.
 */
package com.velbevik.view.fragment.travel;

import android.location.Location;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.location.LocationProvider;

final class RouteClickListener implements View.OnClickListener {
    private final CruiseDetailDialog dialog;

    public RouteClickListener(CruiseDetailDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Location locationI = LocationProvider.getInstance().getLastLocation();
        if (locationI != null) {
            dialog.openMapsRoute(locationI, dialog.destinationLocation, dialog.departureAirport);
        } else {
            dialog.requestLocation(R.id.mapRouteBtn, true);
        }
    }
}
