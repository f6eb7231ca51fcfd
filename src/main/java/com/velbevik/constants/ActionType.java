package com.velbevik.constants;

/** What a browser list was opened for. */
public enum ActionType {
	GUIDE,
	FAVORITE_LIST,
	ACCOMODATION,
	ACCOMODATION_GENIUS,
	ADD_TO_MY_TRIP,
	ADD_TO_MY_TRIP_FROM_FAVORITE
}
