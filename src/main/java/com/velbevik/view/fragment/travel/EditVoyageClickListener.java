/*
 * Click handler for the cruise edit button. It opens FlightResultDialog in the host dialog's child
 * fragment manager, passing the cruise JSON turned back into a string and the flag true.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.view.fragment.flight.FlightResultDialog;

import org.json.JSONObject;

final class EditVoyageClickListener implements View.OnClickListener {
    private final CruiseDetailDialog dialog;
    private final JSONObject voyage;

    public EditVoyageClickListener(CruiseDetailDialog dialog, JSONObject voyage) {
        this.dialog = dialog;
        this.voyage = voyage;
    }

    @Override
    public final void onClick(View view) {
        FlightResultDialog.showFlightResult(dialog.getChildFragmentManager(), voyage.toString(), true);
    }
}
