package com.velbevik.enums;

/** Range type of an opening-hours row (column zrangetype). */
public enum PeriodType {
	ALL_YEAR("all_year"),
	FOR_PERIOD("for_period"),
	ON_DATE("on_date");

	public final String value;

	PeriodType(String value) {
		this.value = value;
	}

	/** The type stored as this value (any letter case), or null. */
	public static PeriodType fromValue(String value) {
		for (PeriodType t : values()) {
			if (t.value.equalsIgnoreCase(value)) {
				return t;
			}
		}
		return null;
	}
}
