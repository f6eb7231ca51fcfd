package com.velbevik.view.fragment.guide.subject;

import com.velbevik.osm.airport.AirportGate;

/**
 * A page of the airport guide: the places of one subject.
 */
public interface GuideFragment {
    void selectSubject(int subjectId);

    void onOffsetChanged(float offset);

    /**
     * The fragment holding the pages and the airport map they centre.
     */
    interface GuideFragmentHost {
        AirportGate getGateInfo();

        void onOffsetChanged(float offset);

        void showDefaultCenter();

        void centerOn(org.mapsforge.geo.GeoCoordinate point);

        void onGateSelected(AirportGate gate);

        /** False while a gate-linked guide holds the back key for its pages. */
        boolean isBackAllowed();
    }
}
