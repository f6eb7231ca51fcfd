package com.velbevik.model;

import com.velbevik.dao.Database;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PointOfInterest extends org.mapsforge.geo.GeoCoordinate {

    public int locmarkerId;
    public int mtripId;
    private String name;
    private String city;
    public String description;
    public double duration;
    public String phone;
    public String transportInfo;

    public boolean selected;
    private ArrayList<OperationHour> operationHours;

    private HashMap<String, ArrayList<String>> attributes;

    private ArrayList<PriceCategory> alerts;

    public int creatorId;

    private String openingTextCache;

    //####################################

    /**
     * Releases the loaded lists and text fields.
     */
    public final void clear() {
        if (operationHours != null) {
            operationHours.clear();
            operationHours = null;
        }
        if (alerts != null) {
            alerts.clear();
        }
        alerts = null;
        if (operationHours != null) {
            operationHours.clear();
        }
        operationHours = null;
        if (attributes != null) {
            attributes.clear();
        }
        attributes = null;
        description = null;
        name = null;
        transportInfo = null;
        city = null;
        openingTextCache = null;
    }

    /**
     * @return eg. tel:...
     */
    public final String getPhoneUri() {
        // A null phone gives "tel:null"; the number is appended as is.
        return "tel:" + phone;
    }

    /**
     * @param userId user id, or a value of 0 or less for none
     * @return true if this document is valid for the given user id or not restricted to any user
     */
    public final boolean matchesKind(int userId) {
        // A creatorId or userId of 0 or below disables the check; e.g. creator 5 matches user 5 or
        // user 0, but not user 7.
        return creatorId <= 0 || userId <= 0 || creatorId == userId;
    }

    //####################################

    // loads the operation hours for this trip id when none are cached yet
    private ArrayList<OperationHour> loadTrips(Database db, Date start, Date end) {
        // An empty list counts as not loaded, so a trip without hours queries the database again
        // on every call; once hours are cached, later start and end dates are ignored.
        if (operationHours.isEmpty()) {
            operationHours = OperationHour.loadHours(db, mtripId, start, end);
        }
        return operationHours;
    }

}
