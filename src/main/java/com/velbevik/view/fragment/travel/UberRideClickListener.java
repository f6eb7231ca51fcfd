/*
 * Uber button handler that builds an address label for the destination. It passes the label, the
 * dialog's destination location, the API key and the place name to UberRideLauncher. A blank API
 * key makes the click do nothing.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import com.velbevik.tools.AppUtils;
import com.velbevik.uber.UberRideLauncher;

import org.json.JSONObject;

final class UberRideClickListener implements View.OnClickListener {
    private final CarServiceTask carServiceTask;
    private final String apiKey;
    private final JSONObject voyage;
    private final Context context;

    public UberRideClickListener(CarServiceTask carServiceTask, String apiKey, JSONObject voyage, Context context) {
        this.carServiceTask = carServiceTask;
        this.apiKey = apiKey;
        this.voyage = voyage;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        if (!AppUtils.isBlank(apiKey)) {
            // The label uses street1, falls back to name, and appends the city when present. For
            // example, a blank street1 with name Harbor Terminal and city Springfield gives
            // "Harbor Terminal, Springfield".
            String street = voyage.optString("street1");
            if (AppUtils.isBlank(street)) {
                street = AppUtils.emptyIfNull(voyage.optString("name"));
            }

            String city = voyage.optString("city");
            if (!AppUtils.isBlank(city)) {
                street += ", " + city;
            }
            UberRideLauncher.requestRide(carServiceTask.owner.destinationLocation, street, apiKey, voyage.optString("name"), context);
        }
    }
}
