/*
 * Route button handler installed by CarServiceTask. It always requests a fresh location for
 * mapRouteBtn, and the dialog's onLocationResult then opens the maps route.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.aruba.guide.R;

final class MapRouteClickListener2 implements View.OnClickListener {
    private final CarServiceTask carServiceTask;

    public MapRouteClickListener2(CarServiceTask carServiceTask) {
        this.carServiceTask = carServiceTask;
    }

    @Override
    public final void onClick(View view) {
        carServiceTask.owner.requestLocation(R.id.mapRouteBtn, true);
    }
}
