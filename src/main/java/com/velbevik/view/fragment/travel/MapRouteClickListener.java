/*
 * Forwards a map-route click to the dialog's location request, tagged with the map-route button id
 * that onLocationResult acts on.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.aruba.guide.R;

final class MapRouteClickListener implements View.OnClickListener {

	private final TransportDetailDialog owner;

	public MapRouteClickListener(final TransportDetailDialog dialog) {
		owner = dialog;
	}

	@Override
	public final void onClick(final View v) {
		owner.requestLocation(R.id.mapRouteBtn, true);
	}

}
