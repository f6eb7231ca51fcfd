/*
 * The ten constructor values are stored unchanged and passed to openArrivalAirportGuide in the
 * same order, so the constructor and that method's parameter list must stay aligned. Both JSON
 * objects are held by reference, so any change made to them before the click reaches the guide.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

/**
 * Carries the arrival airport and flight values fixed when the view is bound. A click opens the
 * arrival airport guide.
 */
final class TripCardClickListener implements View.OnClickListener {
    private final TransportFlightDialog owner;
    private final JSONObject arrivalAirport;
    private final String flightState;
    private final String estimatedGate;
    private final String estimatedArrival;
    private final String arrival;
    private final boolean hasEstimatedGate;
    private final JSONObject flight;
    private final String terminal;
    private final int previousFlightId;

    /**
     * No value is checked here: nulls and any previousFlightId reach openArrivalAirportGuide as
     * given.
     */
    public TripCardClickListener(TransportFlightDialog owner, JSONObject arrivalAirport, String flightState, String estimatedGate,
            String estimatedArrival, String arrival, boolean hasEstimatedGate, JSONObject flight, String terminal, int previousFlightId) {
        this.owner = owner;
        this.arrivalAirport = arrivalAirport;
        this.flightState = flightState;
        this.estimatedGate = estimatedGate;
        this.estimatedArrival = estimatedArrival;
        this.arrival = arrival;
        this.hasEstimatedGate = hasEstimatedGate;
        this.flight = flight;
        this.terminal = terminal;
        this.previousFlightId = previousFlightId;
    }

    @Override
    public final void onClick(View v) {
        owner.openArrivalAirportGuide(arrivalAirport, flightState, estimatedGate, estimatedArrival, arrival, hasEstimatedGate,
                flight, terminal, previousFlightId);
    }
}
