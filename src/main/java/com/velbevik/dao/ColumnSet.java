package com.velbevik.dao;

/** Column lists read by alias. */
public final class ColumnSet {

	/** A bounding box with its tile name: its city area's, city's or guide's name in LANGUAGE. */
	public static final String[] boundingBoxColumns = new String[]{
			"ZBOUNDINGBOX.ZCENTERLATITUDE AS ZBOUNDINGBOX_ZCENTERLATITUDE",
			"ZBOUNDINGBOX.ZCENTERLONGITUDE AS ZBOUNDINGBOX_ZCENTERLONGITUDE",
			"ZBOUNDINGBOX.ZMAXZOOM AS ZBOUNDINGBOX_ZMAXZOOM",
			"ZBOUNDINGBOX.ZMODELTYPE AS ZBOUNDINGBOX_ZMODELTYPE",
			"ZBOUNDINGBOX.ZMODELID AS ZBOUNDINGBOX_ZMODELID",
			"CASE ZBOUNDINGBOX.ZMODELTYPE WHEN 'city_area' THEN " + TripQueries.coalesceTwo("CITYAREATRANSLATION.ZNAME", "CITYAREA.ZNAME")
					+ " WHEN 'city' THEN " + TripQueries.coalesceTwo("CITYTRANSLATION.ZNAME", "CITY.ZNAME")
					+ " ELSE " + TripQueries.coalesceTwo("GUIDETRANSLATION.ZNAME", "ZGUIDE.ZNAME") + " END AS ZBOUNDINGBOX_TILE"};
}
