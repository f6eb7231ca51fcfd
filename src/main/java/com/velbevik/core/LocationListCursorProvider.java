/*
 * Picks a list query for points of interest from a stored device location and a mode string passed
 * in as subjectTypes. "distance" works from the location when one is known. "ac_date" and
 * "trip_dates" with both dates set build an in-memory table of POIs and their first available day.
 * Everything else, including a date mode with a missing date, goes to queryDefault. Any exception
 * is reported and gives a null cursor.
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
import com.velbevik.tools.TripUtils;
import com.velbevik.view.sort.ItineraryItemComparator;

import org.mapsforge.geo.GeoCoordinate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * CursorProvider for queries with location sorting.
 */
public final class LocationListCursorProvider implements CursorQuery {
	
	/**
	 * May be null; in that case distance mode falls back to queryDefault.
	 */
	private Location location;
	
	public LocationListCursorProvider(Location location) {
		this.location = location;
	}
	
	@Override
	public final Cursor query(ArrayList<Integer> typeIds, int categoryId, String subjectTypes, Date sd, Date ed, TripDao db,
			int tripId, String locale, int tabletMode, Object orderParam, int radius, String searchPhrase, FilterCriteria filterData, int days, boolean showHidden) {
		try {

			boolean distanceMode = "distance".equalsIgnoreCase(subjectTypes);
			
			if (distanceMode) {
				boolean locationAccess = AndroidUtils.hasLocationAccess(db.context);
				// With access but no location, "distance" is still passed as the sort field;
				// without access, the default sort field from TripUtils replaces it.
				if (location == null && locationAccess) {
					return queryDefault(locale, categoryId, subjectTypes, db, searchPhrase, showHidden);
				}
				else if (location == null && !locationAccess) {
					return queryDefault(locale, categoryId, TripUtils.getDefaultSortField(), db, searchPhrase, showHidden);
				}
				// Reached only with a non-null location, which is passed to queryPois as a
				// coordinate together with the true flag.
				return PointOfInterest.queryPois(db, locale, categoryId, subjectTypes, true, new GeoCoordinate(location), showHidden);
			}
			else if (("ac_date".equalsIgnoreCase(subjectTypes) || "trip_dates".equalsIgnoreCase(subjectTypes))
					&& sd != null && ed != null){
				
				ArrayList<PointOfInterest> spois = new ArrayList<PointOfInterest>();
				
				if (sd != null && ed != null) {
				//select poi updated_at for given day period
				//create new collection that is send to the view
					
					Cursor res = PointOfInterest.queryPoisInDateRange(locale, categoryId, subjectTypes, sd, ed, location, db);
					Calendar cal = Calendar.getInstance();
					// This fractional day count bounds the scan. For example, 1.2 tests two days:
					// sd and the day after.
					double days1 = AppUtils.daysBetweenExact(sd.getTime(), ed.getTime());

					// Unlike LocationCursorProvider, this keeps every row whether or not an
					// available day is found, and it carries the raw ZA_ZDISTANCE value as
					// distance2 with no unit conversion.
					while (res != null && res.moveToNext()) {
						int pic = res.getColumnIndex("ZA_ZPICTURE");
						String picture = pic >= 0 ? res.getString(pic) : null;
						pic = res.getColumnIndex("ZA_ZPRICERANGE");
						int priceRange = pic >= 0 ? res.getInt(pic) : 0;
						PointOfInterest poiImpl = new PointOfInterest(res.getInt(res.getColumnIndex("_id")));
						poiImpl.name = res.getString(res.getColumnIndex("ZA_ZNAME"));
						poiImpl.rating = res.getFloat(res.getColumnIndex("ZA_ZRATING"));
						poiImpl.picture = picture;
						poiImpl.priceRange = priceRange;
						poiImpl.categoryName = res.getString(res.getColumnIndex("ZCATEGORY_ZNAME"));
						poiImpl.hasYelp2 = res.getString(res.getColumnIndex("ZA_HAS_YELP"));
						poiImpl.cityAreaName = res.getString(res.getColumnIndex("ZCITYAREA_ZNAME"));
						poiImpl.subjectId = res.getInt(res.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
					    poiImpl.symbol = res.getString(res.getColumnIndex("ZSYMBOL"));
						poiImpl.mtripId = res.getInt(res.getColumnIndex("ZA_ZIDMTRIP"));
						poiImpl.usedInTrip = res.getInt(res.getColumnIndex("ZA_ZUSEDINTRIP")) == 1 ? true : false;
						poiImpl.favorite = res.getInt(res.getColumnIndex("ZA_ZFAVORITE")) == 1 ? true : false;
						poiImpl.bookable = res.getInt(res.getColumnIndex("ZPOIVISIT_ZVISITED")) == 1 ? true : false;
						poiImpl.visitTripId = res.getInt(res.getColumnIndex("ZPOIVISIT_ZTRIP"));
						poiImpl.showPicture = res.getInt(res.getColumnIndex("ZSHOW_PICTURE")) == 1 ? true : false;
						poiImpl.selected = res.getInt(res.getColumnIndex("ZA_ZFEATURED")) == 1 ? true : false;
						poiImpl.distance2 = res.getDouble(res.getColumnIndex("ZA_ZDISTANCE"));
						poiImpl.creatorId = res.getInt(res.getColumnIndex("ZVISIT_ZCREATORID"));

						// Reset for each row, because the scan advances the calendar.
						cal.setTime(sd);

						// first day of the range on which the poi is available
						for (int i = 0;i < days1;i ++) {
							Date aDate = cal.getTime();
							// The first available day from sd onward becomes updatedAt and stops
							// the scan.
							if (poiImpl.isAvailableInRange(aDate, ed, db)) {
								poiImpl.updatedAt = aDate;
								break;
							}

							cal.add(Calendar.DATE, 1);
						}
						
						spois.add(poiImpl);
					}

					// Rows are sorted as model objects before the table is filled, so the result
					// follows ItineraryItemComparator order.
					Collections.sort(spois, new ItineraryItemComparator());
					// Reached only after every row is read; an exception earlier ends in the outer
					// catch, which returns null.
					AndroidUtils.closeCursor(res);
				}
				// A 19-column layout that differs from LocationCursorProvider's: it adds
				// ZA_HAS_YELP and has no type, picture id or day-period columns.
				MatrixCursor table = new MatrixCursor(new String[]{
						"_id", "ZA_ZNAME", "ZA_ZRATING", "ZA_ZPICTURE",
						"ZA_ZPRICERANGE", "ZCATEGORY_ZNAME", 
						"ZA_ZDISTANCE", "ZA_ZUSEDINTRIP",
						"ZSUBJECT_ZIDMTRIP", "ZA_ZIDMTRIP",
						"ZA_ZFAVORITE", "ZPOIVISIT_ZVISITED", "ZPOIVISIT_ZTRIP", "ZCITYAREA_ZNAME", "ZA_ZMUNICIPALITY", "ZA_ZFEATURED", "ZSYMBOL", "ZSHOW_PICTURE", "ZA_HAS_YELP"
				});
				
				for (PointOfInterest poiImpl : spois) {
					// Values follow the column order. Flags become 1 or 0, and ZA_ZDISTANCE holds
					// the raw distance2 value.
					table.addRow(new Object[]{
							poiImpl.poiId, poiImpl.name, poiImpl.rating, poiImpl.picture, poiImpl.priceRange
							, poiImpl.categoryName, poiImpl.distance2, poiImpl.usedInTrip ? 1 : 0,
							poiImpl.subjectId, poiImpl.mtripId, poiImpl.favorite ? 1 : 0, poiImpl.bookable ? 1 : 0,
							poiImpl.visitTripId, poiImpl.cityAreaName, poiImpl.municipality, poiImpl.selected ? 1 : 0
							, poiImpl.symbol, poiImpl.showPicture ,poiImpl.hasYelp2
					});
				}				
				
				return table;
			}
			else {				
				return queryDefault(locale, categoryId, subjectTypes, db, searchPhrase, showHidden);
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return null;
	}
	
	/**
	 * Always queries with false and a null coordinate, so the location never feeds this query.
	 */
	private static Cursor queryDefault(String locale, int categoryId, String subjectTypes, TripDao db, String searchPhrase, boolean showHidden) {
		GeoCoordinate coord = null;
		return PointOfInterest.queryPois(db, locale, categoryId, subjectTypes, false, coord, showHidden);

	}

}
