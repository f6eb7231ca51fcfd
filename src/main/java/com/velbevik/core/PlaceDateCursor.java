/*
 * Answers place list queries. Sort keys other than "ac_date" and "trip_dates" are passed to the
 * nearby-places query. For those two keys, when both dates are set, matching places are read from
 * the range query into PointOfInterest objects. Each gets the first day in the range on which it
 * is available. The list is then sorted with ItineraryItemComparator and copied into an in-memory
 * cursor. If either date is null, the result is a cursor with the columns but no rows. Any
 * exception is reported and yields null.
 */
package com.velbevik.core;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;

import com.velbevik.dao.TripDao;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.sort.ItineraryItemComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/** Date-filtered place list query. */
public final class PlaceDateCursor implements CursorQuery {
    @Override
    public final Cursor query(ArrayList<Integer> ids, int groupId, String sortKey, Date startDate, Date endDate, TripDao dao, int journalId, String searchText, int periodId, Object argument, int position, String extraText, FilterCriteria criteria, int dayIndex, boolean flag) {
        try {
            // The sort key is matched ignoring case, so "AC_DATE" also takes the date path.
            if (!"ac_date".equalsIgnoreCase(sortKey) && !"trip_dates".equalsIgnoreCase(sortKey))
                return PointOfInterest.queryNearbyPois(dao, searchText, groupId, sortKey);
            // Only a Location argument is used. Anything else is treated as no location.
            Location location = argument != null && argument instanceof Location ? (Location) argument : null;
            ArrayList<PointOfInterest> pois = new ArrayList<PointOfInterest>();
            if (startDate != null && endDate != null) {
                Cursor c = PointOfInterest.queryPoisInDateRange(searchText, groupId, sortKey, startDate, endDate, location, dao);
                Calendar cal = Calendar.getInstance();
                // The day count may be fractional, and the loop below compares it as a double. A
                // count of 2.5 tries days 0, 1 and 2, so a partial last day still gets checked.
                double dayCount = AppUtils.daysBetweenExact(startDate.getTime(), endDate.getTime());
                // A null cursor skips the loop, leaving the list empty.
                while (c != null && c.moveToNext()) {
                    int pid = c.getInt(c.getColumnIndex("_id"));
                    // Picture and price range are read only if the column exists, since
                    // getColumnIndex returns -1 otherwise. They default to null and 0. The other
                    // columns are read without that check.
                    int picIdx = c.getColumnIndex("ZA_ZPICTURE");
                    String pic = picIdx >= 0 ? c.getString(picIdx) : null;
                    int prIdx = c.getColumnIndex("ZA_ZPRICERANGE");
                    int pr = prIdx >= 0 ? c.getInt(prIdx) : 0;
                    PointOfInterest poi = new PointOfInterest(pid);
                    poi.name = c.getString(c.getColumnIndex("ZA_ZNAME"));
                    poi.rating = c.getFloat(c.getColumnIndex("ZA_ZRATING"));
                    poi.picture = pic;
                    poi.priceRange = pr;
                    poi.categoryName = c.getString(c.getColumnIndex("ZCATEGORY_ZNAME"));
                    poi.cityAreaName = c.getString(c.getColumnIndex("ZCITYAREA_ZNAME"));
                    poi.subjectId = c.getInt(c.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                    poi.symbol = c.getString(c.getColumnIndex("ZSYMBOL"));
                    poi.mtripId = c.getInt(c.getColumnIndex("ZA_ZIDMTRIP"));
                    poi.usedInTrip = c.getInt(c.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
                    poi.favorite = c.getInt(c.getColumnIndex("ZA_ZFAVORITE")) == 1;
                    poi.visited = c.getInt(c.getColumnIndex("ZPOIVISIT_ZVISITED")) == 1;
                    poi.visitTripId = c.getInt(c.getColumnIndex("ZPOIVISIT_ZTRIP"));
                    poi.showPicture = c.getInt(c.getColumnIndex("ZSHOW_PICTURE")) == 1;
                    poi.featured = c.getInt(c.getColumnIndex("ZA_ZFEATURED")) == 1;
                    poi.distance = c.getDouble(c.getColumnIndex("ZA_ZDISTANCE"));
                    poi.hasYelp2 = c.getString(c.getColumnIndex("ZA_HAS_YELP"));
                    // The calendar is reset to the start date for each place, because the search
                    // below moves it forward.
                    cal.setTime(startDate);
                    // first day of the range on which the place is available
                    for (int day = 0; day < dayCount; day++) {
                        Date d = cal.getTime();
                        // The search stops at the first day the place is available. If no day
                        // fits, availableDate is never set here.
                        if (poi.isAvailableInRange(d, endDate, dao)) {
                            poi.availableDate = d;
                            break;
                        }
                        // Calendar field 5 is the day of the month, so this moves forward one day,
                        // rolling into the next month or year when needed.
                        cal.add(5, 1);
                    }
                    pois.add(poi);
                }
                // Places are sorted before being written out, so the cursor rows follow the
                // comparator's order rather than the query's.
                Collections.sort(pois, new ItineraryItemComparator());
                AndroidUtils.closeCursor(c);
            }
            // The row built below must list its values in exactly this column order: 19 columns.
            MatrixCursor mc = new MatrixCursor(new String[] { "_id", "ZA_ZNAME", "ZA_ZRATING", "ZA_ZPICTURE", "ZA_ZPRICERANGE", "ZCATEGORY_ZNAME", "ZA_ZDISTANCE", "ZA_ZUSEDINTRIP", "ZSUBJECT_ZIDMTRIP", "ZA_ZIDMTRIP", "ZA_ZFAVORITE", "ZPOIVISIT_ZVISITED", "ZPOIVISIT_ZTRIP", "ZCITYAREA_ZNAME", "ZA_ZMUNICIPALITY", "ZA_ZFEATURED", "ZSYMBOL", "ZSHOW_PICTURE", "ZA_HAS_YELP" });
            // Most flags are written as 1 or 0 so that readers of the cursor can use getInt on
            // them.
            for (PointOfInterest poi : pois)
                mc.addRow(new Object[] { poi.poiId, poi.name, poi.rating, poi.picture, poi.priceRange, poi.categoryName, poi.distance, poi.usedInTrip ? 1 : 0, poi.subjectId, poi.mtripId, poi.favorite ? 1 : 0, poi.visited ? 1 : 0, poi.visitTripId, poi.cityAreaName, poi.municipality, poi.featured ? 1 : 0, poi.symbol, poi.showPicture, poi.hasYelp });
            return mc;
        }
        catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            return null;
        }
    }
}
