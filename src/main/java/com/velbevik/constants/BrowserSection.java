package com.velbevik.constants;

/** The browser section a POI detail was opened from. */
public enum BrowserSection {
	MORE_PICTURE,
	GUIDE_BROWSER_ACCO,
	GUIDE_BROWSER_ADD_TO_MY_TRIP,
	GUIDE_BROWSER_ADD_TO_MY_TRIP_FROM_FAVORITE
}
