/*
 * Picks a point-of-interest query from a stored device location and a mode string passed in as
 * subjectTypes. A positive radius overrides every mode. Otherwise "distance" sorts by distance,
 * "ac_date" and "trip_dates" build an in-memory table of POIs that are available within a date
 * range, and any other value goes to a tag or section query driven by the filter. Exceptions in
 * query are reported and produce a null cursor, so callers must handle null.
 */
package com.velbevik.core;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;

import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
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
public final class LocationCursorProvider implements CursorQuery {
	
	/**
	 * May be null; with no location, distance mode runs a section or filter query instead of a
	 * coordinate-based one.
	 */
	private Location location;
	
	public LocationCursorProvider(Location location) {
		this.location = location;
	}
	
	@Override
	public final Cursor query(ArrayList<Integer> typeIds, int categoryId, String subjectTypes, Date sd, Date ed, TripDao db,
			int tripId, String locale, int tabletMode, Object orderParam, int radius, String searchPhrase, FilterCriteria filterData, int days, boolean showHidden) {
		try {
			// A positive radius takes the radius search whatever the mode string says; zero or a
			// negative value falls through to the modes.
			if (radius > 0) {
				return PointOfInterest.queryPoisByLocation(db, locale, categoryId, radius, subjectTypes, location, showHidden);
			}
			else {
				boolean distanceMode = "distance".equalsIgnoreCase(subjectTypes);
				boolean ascending = true;
								
				if (distanceMode) {
					// Descending is the default here: ascending stays true only when filter data
					// exists and asks for it, so a null filterData sorts descending.
					if (!(filterData != null && filterData.isAscending())) {
						ascending = false;
					}
					
					// With no location, the outcome depends on permission: with location access
					// the section query still gets "distance" as its sort field, and without
					// access the default sort field replaces it.
					if (location == null && AndroidUtils.hasLocationAccess(db.context)) {
						return PointOfInterest.queryPoiSection(locale, categoryId,
								subjectTypes, ascending, showHidden, db);
					}
					else if (location == null) {
						return queryByFilter(TripUtils.getDefaultSortField(), categoryId, db, locale, filterData, showHidden);
					}
					else {
						
						return PointOfInterest.queryPoisFiltered(categoryId, subjectTypes, new GeoCoordinate(location), locale, ascending, db);
					}
					
				}
				else if ("ac_date".equalsIgnoreCase(subjectTypes) || "trip_dates".equalsIgnoreCase(subjectTypes)){
					return loadDatedAttractions(categoryId, subjectTypes, sd, ed, db, locale, showHidden);
				}
				else {
					
					return queryByFilter(subjectTypes, categoryId, db, locale, filterData, showHidden);
				}
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

	/**
	 * Returns a MatrixCursor with the columns below, holding only POIs that become available on
	 * some day from sd to ed, sorted by ItineraryItemComparator. If either date is null, or
	 * reading the query fails before the copy step, the table comes back with no rows rather than
	 * null.
	 */
	@SuppressWarnings("deprecation")
	private Cursor loadDatedAttractions(int categoryId, String subjectTypes, Date sd, Date ed, Database db, String locale, boolean showHidden) {
		MatrixCursor table = new MatrixCursor(new String[]{
				"_id", "ZA_ZNAME", "ZA_ZRATING", "ZA_ZPICTURE",
				"ZA_ZPRICERANGE", "ZCATEGORY_ZNAME", 
				"ZA_ZDISTANCE", "ZA_ZUSEDINTRIP",
				"ZSUBJECT_ZIDMTRIP", "ZA_ZIDMTRIP",
				"ZA_ZFAVORITE", "ZPOIVISIT_ZVISITED", "ZPOIVISIT_ZTRIP", "ZCITYAREA_ZNAME", "ZA_ZMUNICIPALITY", "ZA_ZFEATURED", "ZSYMBOL",
				"ZSHOW_PICTURE", "ZTYPE", "ZA_ZPICTURE_IDMTRIP", "ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD"
		});
		
		ArrayList<PointOfInterest> spois = new ArrayList<PointOfInterest>();
		
		if (sd != null && ed != null) {
		//select poi updated_at for given day period
		//create new collection that is send to the view
			Cursor res = null;
			try {
				res = PointOfInterest.queryPoisInDateRange(locale, categoryId, subjectTypes, sd, ed, location, db);
				boolean tabletLayout = SettingsManager.fromContext(db.context).tabletLayout;
				Calendar cal = Calendar.getInstance();
				// This fractional day count bounds the availability scan. For example, 2.5 lets
				// the loop test three days: sd, sd+1 and sd+2.
				double days = AppUtils.daysBetweenExact(sd.getTime(), ed.getTime());

				while (res != null && res.moveToNext()) {
					int pid = res.getInt(res.getColumnIndex("_id"));
					// The picture and price range columns are optional: a missing column gives
					// null and 0 instead of an error.
					int pic = res.getColumnIndex("ZA_ZPICTURE");
					String picture = pic >= 0 ? res.getString(pic) : null;
					pic = res.getColumnIndex("ZA_ZPRICERANGE");
					int priceRange = pic >= 0 ? res.getInt(pic) : 0;

					PointOfInterest poiImpl = new PointOfInterest(pid);
					poiImpl.name = res.getString(res.getColumnIndex("ZA_ZNAME"));
					poiImpl.rating = res.getFloat(res.getColumnIndex("ZA_ZRATING"));
					poiImpl.picture = picture;
					poiImpl.priceRange = priceRange;
					poiImpl.categoryName = res.getString(res.getColumnIndex("ZCATEGORY_ZNAME"));
					poiImpl.cityAreaName = res.getString(res.getColumnIndex("ZCITYAREA_ZNAME"));
					poiImpl.subjectId = res.getInt(res.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
					poiImpl.symbol = res.getString(res.getColumnIndex("ZSYMBOL"));
					poiImpl.municipality = res.getString(res.getColumnIndex("ZA_ZMUNICIPALITY"));
					poiImpl.mtripId = res.getInt(res.getColumnIndex("ZA_ZIDMTRIP"));
					poiImpl.usedInTrip = res.getInt(res.getColumnIndex("ZA_ZUSEDINTRIP")) == 1 ? true : false;
					poiImpl.favorite = res.getInt(res.getColumnIndex("ZA_ZFAVORITE")) == 1 ? true : false;
					poiImpl.bookable = res.getInt(res.getColumnIndex("ZPOIVISIT_ZVISITED")) == 1 ? true : false;
					poiImpl.visitTripId = res.getInt(res.getColumnIndex("ZPOIVISIT_ZTRIP"));
					poiImpl.subjectType = res.getString(res.getColumnIndex("ZTYPE"));
					poiImpl.showPicture = res.getInt(res.getColumnIndex("ZSHOW_PICTURE")) == 1 ? true : false; 
					poiImpl.cityId = res.getInt(res.getColumnIndex("ZA_ZPICTURE_IDMTRIP"));
					poiImpl.selected = res.getInt(res.getColumnIndex("ZA_ZFEATURED")) == 1 ? true : false;

					int distanceColIndex = res.getColumnIndex("ZA_ZDISTANCE");
					// The stored distance is angular and is converted to meters, with -1 marking a
					// row that has no distance column. The table later shows distanceText in the
					// distance column.
					double distance = distanceColIndex != -1 ? MapUtils.angularToMeters(res.getDouble(distanceColIndex)) : -1;
					poiImpl.setDistance(db.context, distance, tabletLayout);

					// Reset to the range start for each row, because the scan below advances the
					// calendar one day at a time.
					cal.setTime(sd);

					poiImpl.usedInPeriod = res.getInt(res.getColumnIndex("ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD")) == 1 ? 1 : 0;
					
					poiImpl.creatorId = res.getInt(res.getColumnIndex("ZVISIT_ZCREATORID"));

					// first day of the range on which the poi is available
					for (int i = 0;i < days;i ++) {
						Date aDate = cal.getTime();
						// The first day from sd on which the POI is available becomes its
						// updatedAt and ends the scan; later days are not checked.
						if (poiImpl.isAvailableInRange(aDate, ed, db)) {
							poiImpl.updatedAt = aDate;
							break;
						}

						cal.add(Calendar.DATE, 1);
					}
					// POIs whose updatedAt is still null after the scan are left out of the
					// result.
					if (poiImpl.updatedAt != null) {
						spois.add(poiImpl);

					}
				}

				// Sorting is done on the model objects, so the table rows follow comparator order
				// rather than query order.
				Collections.sort(spois, new ItineraryItemComparator());

				for (PointOfInterest poiImpl : spois) {
					// Values must match the column array in order. Flags are stored as 1 or 0, and
					// the distance column carries the formatted distanceText rather than a number.
					table.addRow(new Object[]{
							poiImpl.poiId, poiImpl.name, poiImpl.rating, poiImpl.picture, poiImpl.priceRange
							, poiImpl.categoryName, poiImpl.distanceText, poiImpl.usedInTrip ? 1 : 0,
							poiImpl.subjectId, poiImpl.mtripId, poiImpl.favorite ? 1 : 0, poiImpl.bookable ? 1 : 0,
							poiImpl.visitTripId, poiImpl.cityAreaName, poiImpl.municipality, poiImpl.selected ? 1 : 0
							, poiImpl.symbol, poiImpl.showPicture, poiImpl.subjectType, poiImpl.cityId, poiImpl.usedInPeriod
					});
				}

			}  catch (Exception e) {
				AndroidUtils.reportException(e, false);
			} finally {
				// Closes the source cursor on both the success and the failure path.
				AndroidUtils.closeCursor(res);
			}
		}
				
		return table;
	}
	
	private static Cursor queryByFilter(String subjectTypes, int categoryId, TripDao db,
			String locale, FilterCriteria filterData, boolean showHidden) {
		// A null filterData throws here; query catches the exception, reports it and returns null.
		if (filterData.isTagged()) {
			
			return PointOfInterest.queryTaggedPois(locale, categoryId, subjectTypes, showHidden, db);
		}
		else {
			// Untagged filters read the plain section, using the filter's own sort direction.
			return PointOfInterest.queryPoiSection(locale, categoryId,
					subjectTypes, filterData.isAscending(), showHidden, db);
		}
		
	}

}
