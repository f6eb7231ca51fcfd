/*
 * Click listener that stores an AncillaryModel together with the title, subtitle and detail texts.
 * Each click passes all four, in that order, to openParkingLink on the owning AirportServicesTask.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.entity.AncillaryModel;

final class TripOptionClickListener implements View.OnClickListener {

    private final AncillaryModel item;
    private final String title;
    private final String subtitle;
    private final String detail;
    /**
     * openParkingLink is reached only through this owner reference, so the owner must outlive the
     * bound view.
     */
    private final AirportServicesTask owner;

    public TripOptionClickListener(AirportServicesTask owner, AncillaryModel item, String title,
            String subtitle, String detail) {
        this.owner = owner;
        this.item = item;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
    }

    @Override
    public final void onClick(View v) {
        owner.openParkingLink(item, title, subtitle, detail);
    }
}
