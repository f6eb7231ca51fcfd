/*
 * Extends the transport segment parsing with cruise fields: the ship name, the cruise image URL
 * with a local file name derived from it, and the first shore trip id. The base constructor runs
 * first, so the supplier check here replaces the logo it set whenever the supplier has a positive
 * external id.
 */
package com.velbevik.model.travel;

import android.content.Context;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.velbevik.tools.AppUtils.emptyIfNull;
import static com.velbevik.tools.AppUtils.getFileName;

public final class CruiseSegment extends TransportSegment {
    public String shipName = "", cruiseImagePath, cruiseImageUrl, shoreTripId = "";

    public CruiseSegment(int index, JSONObject json, SimpleDateFormat sdf, Context context) {
        super(index, json, sdf, context);
        final JSONObject ship = json.optJSONObject("ship");
        if (ship != null) shipName = ship.optString("name");
        cruiseImageUrl = json.optString("cruise_image_url");
        cruiseImagePath = getFileName(cruiseImageUrl);
        final JSONObject supplier = json.optJSONObject("supplier");
        if (supplier != null) {
            final int externalId = supplier.optInt("external_id");
            if (externalId > 0) {
                companyLogo = "https://cdn.travelapp.example/assets/images/manage/cruises-tours/" + externalId + ".jpg";
            }
        }
        // Only the first shore trip id is kept; shoreTripId stays empty when the array is absent
        // or empty.
        final JSONArray shoreTripsIds = json.optJSONArray("shore_trips_ids");
        if (shoreTripsIds != null && shoreTripsIds.length() > 0) {
            shoreTripId = emptyIfNull(shoreTripsIds.optString(0));
        }
    }
}
