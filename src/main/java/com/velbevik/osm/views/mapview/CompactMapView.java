package com.velbevik.osm.views.mapview;

import android.content.Context;
import android.view.View;

import com.velbevik.dao.TripDao;
import com.velbevik.osm.airport.AirportGate;

import org.mapsforge.android.maps.c.f;

import java.util.List;

/**
 * The small airport map of a flight: the departure and arrival gates of the airport with the given
 * IATA code.
 */
public final class CompactMapView extends BaseMapView {

	private final String iataCode;
	private AirportGate departureGate;
	private AirportGate arrivalGate;
	private View balloonView;

	public CompactMapView(Context context, TripDao dao, String iataCode) {
		super(context, dao);
		this.iataCode = iataCode;
	}

	public String getIataCode() {
		return iataCode;
	}

	@Override
	protected f createOverlay(AirportGate item) {
		return createItem(item);
	}

	public f toOverlayItem(AirportGate gate) {
		return createOverlay(gate);
	}

	/** True once a gate is known: only the gates are shown then. */
	public boolean isFiltered() {
		return departureGate != null || arrivalGate != null;
	}

	public void setGateDepArr(AirportGate gate) {
		departureGate = gate;
		updateOverlays(false, false);
	}

	public void setGateArrDep(AirportGate gate) {
		arrivalGate = gate;
		updateOverlays(false, false);
	}

	public void setNewViewBalon(View balloon) {
		balloonView = balloon;
	}

	public View getBalloonView() {
		return balloonView;
	}

	/** Puts the known gates on the map as its start and end markers. */
	public void updateOverlays(boolean finishing, boolean repaint) {
		if (finishing || secondaryOverlay == null) {
			return;
		}
		List<MarkerItem> items = secondaryOverlay.getItems();
		if (departureGate != null) {
			items.remove(startItem);
			startItem = createItem(departureGate);
			items.add(startItem);
		}
		if (arrivalGate != null) {
			items.remove(endItem);
			endItem = createItem(arrivalGate);
			items.add(endItem);
		}
		if (repaint) {
			getOverlayController().l();
		}
	}

	/** Reloads the map file and the favourite and gate layers. */
	public void refreshLayers() {
		loadMapFile();
		m();
		updateOverlays(false, true);
	}
}
