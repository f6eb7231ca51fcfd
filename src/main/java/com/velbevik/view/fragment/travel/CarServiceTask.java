/*
 * Loads the ancillary car-service map off the main thread, then, back on the UI thread, reveals
 * the Uber, map-route and Lyft views that CruiseDetailDialog created hidden. Each revealed view
 * gets a click listener that holds this task, and the listeners reach the owning dialog through
 * the owner field. The owner and all three views must be set before execute() is called, because
 * onPostExecute uses them directly.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.AncillaryModel;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.util.HashMap;

import org.json.JSONObject;

final class CarServiceTask extends AsyncTask {
    final CruiseDetailDialog owner;
    final JSONObject voyage;
    final boolean hasLocation;
    final View uberButton;
    final Context context;
    final View mapRouteView;
    final View lyftButton;

    CarServiceTask(CruiseDetailDialog owner, JSONObject voyage, boolean hasLocation, View uberButton, Context context, View mapRouteView, View lyftButton) {
        this.owner = owner;
        this.voyage = voyage;
        this.hasLocation = hasLocation;
        this.uberButton = uberButton;
        this.context = context;
        this.mapRouteView = mapRouteView;
        this.lyftButton = lyftButton;
    }


    @Override
    protected final Object doInBackground(Object[] objects) {
        return fetchCarServices();
    }

    @Override
    protected final void onPostExecute(Object o) {
        HashMap<String, AncillaryModel> carServiceANC = (HashMap<String, AncillaryModel>) o;
        super.onPostExecute(carServiceANC);

        // Nothing is shown once the host activity is finishing. Inside the block below show is
        // therefore true, so every setVisibility there picks VISIBLE.
        boolean show = !owner.isActivityFinishing();
        // A null map means loading failed in fetchCarServices. Null and empty maps both skip all
        // button setup.
        if (show && carServiceANC != null && !carServiceANC.isEmpty()) {
            // The Uber branch needs the car_service_uber key, a non-null airport JSON, a valid
            // destination and the Uber app installed. The map-route button is revealed in this
            // branch even when the API key turns out blank.
            if (carServiceANC.containsKey("car_service_uber") && voyage != null && hasLocation && AndroidUtils.isPackageInstalled("com.ubercab", owner.getContext())) {

                // Create ride request with Uber
                final String uberApiKey = owner.getString(R.string.uber_api_key);
                // With a blank uber_api_key the Uber button stays hidden.
                if (!AppUtils.isBlank(uberApiKey)) {
                    uberButton.setVisibility(show ? View.VISIBLE : View.GONE);
                    uberButton.setOnClickListener(new UberRideClickListener(this, uberApiKey, voyage, context));
                }

                mapRouteView.setVisibility(show ? View.VISIBLE : View.GONE);
                mapRouteView.setOnClickListener(new MapRouteClickListener2(this));
            }

            // Lyft is checked separately from Uber, so either button, both or neither may appear.
            // The finishing state is read again here.
            if (!owner.isActivityFinishing() && carServiceANC.containsKey("car_service_lyft") && AndroidUtils.isPackageInstalled("me.lyft.android", owner.getContext()) && hasLocation) {

                lyftButton.setVisibility(show ? View.VISIBLE : View.GONE);
                lyftButton.setOnClickListener(new LyftRideClickListener(this));
            }
        }
    }

    private HashMap<String, AncillaryModel> fetchCarServices() {
        try {
            String hotelHot = "";
            // The map is loaded through the TripDao instance for the owner's context.
            return AncillaryInfo.loadAncillaryMap(hotelHot, -1, TripDao.getInstance(owner.getContext()));
        } catch (Exception error) {
            // Any failure is reported and turned into null, which onPostExecute treats the same as
            // having no services.
            AndroidUtils.reportException(error, false);
            return null;
        }
    }


}
