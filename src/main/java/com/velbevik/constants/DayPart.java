package com.velbevik.constants;

/** Itinerary periods; the id is the period type stored with each visit. */
public enum DayPart {
	MORNING(1, 9, 13, true, -1),
	AFTERNOON(2, 13, 19, true, -1),
	DAY(7, 9, 19, false, -1),
	ACCOMMODATION(8, 0, 24, false, -1),
	ALL(0, 0, 24, false, -1);

	public final int id;
	public final int startHour;
	public final int endHour;
	/** Whether a day plan hands visits out to this part. */
	public final boolean used;
	/** Most visits in this part of a day plan; negative for no cap. */
	public final int maxVisits;

	DayPart(int id, int startHour, int endHour, boolean used, int maxVisits) {
		this.id = id;
		this.startHour = startHour;
		this.endHour = endHour;
		this.used = used;
		this.maxVisits = maxVisits;
	}

	/** The part with this period type id, or null. */
	public static DayPart fromId(int id) {
		for (DayPart p : values()) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}
}
