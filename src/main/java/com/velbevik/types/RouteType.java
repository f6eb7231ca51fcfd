package com.velbevik.types;

/** How the map is opened; the id is what is stored as the saved map mode. */
public enum RouteType {
	EXPLORATION(0),
	ROUTAGE(1),
	STREETS(2),
	LOCATE_POI(3),
	LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME(4),
	LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_PLACE(5),
	LOCATE_POI_PICTURE_EXPLORATION(6),
	LOCATE_POI_TRIP_JOURNAL(7),
	TRIP_JOURNAL(8);

	public final int id;

	RouteType(int id) {
		this.id = id;
	}

	/** The type with this id; EXPLORATION for an unknown id. */
	public static RouteType fromId(int id) {
		for (RouteType t : values()) {
			if (t.id == id) {
				return t;
			}
		}
		return EXPLORATION;
	}
}
