/*
 * Adds an optional date to a geographic point, converting between local and UTC time on some
 * paths.
 */
package com.velbevik.model;

import java.util.Date;

import com.velbevik.tools.AppUtils;

import org.mapsforge.geo.GeoCoordinate;

public abstract class DatedPoint extends GeoCoordinate {
    private Date date;

    public DatedPoint(double paramLat, double paramLon) {
        super(paramLat, paramLon);
    }

    public DatedPoint() {
        super();
    }

    public final void setTimeMillis(long time) {
        date = new Date(time);
    }

    public final void setDate(Date d) {
        date = d;
    }

    public final long getTimeMillis() {
        Date d = date;
        // With no date set, returns the start of today from AppUtils instead.
        return (d == null ? new Date(AppUtils.todayStartMillis()) : d).getTime();
    }

    public final Date getDate() {
        if (date == null) {
            return null;
        } else {
            // The stored time is shifted from local to UTC on read, the reverse of
            // setTimeMillisIfPositive. setTimeMillis and setDate store their value unchanged.
            return new Date(AppUtils.localToUtc(date.getTime()));
        }
    }

    public final void setTimeMillisIfPositive(long time) {
        if (time > 0) {
            date = new Date(AppUtils.utcToLocal(time));
        }
    }

    public final Date getDateOrNow() {
        Date d = getDate();
        return (d == null) ? new Date() : d;
    }
}
