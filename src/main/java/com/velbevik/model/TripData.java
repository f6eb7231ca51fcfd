/*
 * Builds a trip record from a JSON object, using a date format supplied by the caller for the
 * start and end dates.
 */
package com.velbevik.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velbevik.tools.AndroidUtils;

public final class TripData {

    public int id;
    public String name;
    public Date startDate;
    public Date endDate;
    public String nbHours;
    public String nbMinutes;
    public int userId;
    public JSONArray visits;
    public String identifier;

    /**
     * Missing keys fall back to the org.json defaults: 0 for numbers, an empty string for text and
     * null for visits. A date that is missing or fails to parse is reported and left null.
     */
    public TripData(JSONObject object, SimpleDateFormat simpleDate) {
        this.id = object.optInt("id");
        this.name = object.optString("name");
        try { this.startDate = simpleDate.parse(object.optString("start_date")); } catch (ParseException e) { AndroidUtils.reportException(e, false); }
        try { this.endDate = simpleDate.parse(object.optString("end_date")); } catch (ParseException e) { AndroidUtils.reportException(e, false); }
        this.nbHours = object.optString("nb_hours");
        this.nbMinutes = object.optString("nb_minutes");
        this.userId = object.optInt("user_id");
        this.visits = object.optJSONArray("visits");
        this.identifier = object.optString("identifier");
    }
}
