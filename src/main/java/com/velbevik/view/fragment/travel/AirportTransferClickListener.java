/*
 * Captures one partner link and the flight's details when the row is built. Each click passes them
 * unchanged to the owning AirportServicesTask's openPartnerLink, so a later change to the flight
 * needs a new listener.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.entity.AncillaryModel;

/**
 * Opens a partner offer of the departure airport (transfer, baggage insurance, lounge) with the
 * flight's details.
 */
final class AirportTransferClickListener implements View.OnClickListener {

	/**
	 * The task that owns the partner links and performs the opening.
	 */
	private final AirportServicesTask owner;
	private final AncillaryModel link;
	private final String departureIata;
	private final String flightNumber;
	private final String departureDate;
	private final String reservation;
	private final String airlineIcao;

	AirportTransferClickListener(AirportServicesTask owner, AncillaryModel link, String departureCity, String departureIata,
			String flightNumber, String departureDate, String reservation, String airlineIcao) {
		this.owner = owner;
		this.link = link;
		this.departureIata = departureIata;
		this.flightNumber = flightNumber;
		this.departureDate = departureDate;
		this.reservation = reservation;
		this.airlineIcao = airlineIcao;
	}

	@Override
	public void onClick(View v) {
		owner.openPartnerLink(link, departureIata, flightNumber, departureDate, reservation, airlineIcao);
	}
}
