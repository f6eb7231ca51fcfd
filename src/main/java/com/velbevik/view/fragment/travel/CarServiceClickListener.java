/*
 * Click handler that forwards a tap to AirportServicesTask.openUberRide, passing the API key,
 * voyage JSON and context it captured at construction. It keeps no other state and does nothing
 * else on click.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class CarServiceClickListener implements View.OnClickListener {
    private final AirportServicesTask carServiceTask;
    private final String apiKey;
    private final JSONObject voyage;
    private final Context context;

    public CarServiceClickListener(AirportServicesTask carServiceTask, String apiKey, JSONObject voyage, Context context) {
        this.carServiceTask = carServiceTask;
        this.apiKey = apiKey;
        this.voyage = voyage;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        carServiceTask.openUberRide(apiKey, voyage, context);
    }
}
