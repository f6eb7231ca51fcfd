package com.velbevik.view.fragment.trip;

import com.velbevik.model.Trip;

/**
 * Operations the trip pager exposes to its host. TripPagerFragment implements them.
 */
public interface TripHost {
    void setBannerEditMode(boolean b);
    void saveSelectedTab();
    Trip getTrip();
    void reloadTrip();
    void showTripDatePicker();
}
