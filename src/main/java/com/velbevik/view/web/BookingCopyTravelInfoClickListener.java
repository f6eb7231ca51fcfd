/*
 * Click listener that holds a BookingActivity and, on each click, passes it to the static
 * BookingActivity.showTransportInfo.
 */
package com.velbevik.view.web;

import android.view.View;

final class BookingCopyTravelInfoClickListener implements View.OnClickListener {
    private final BookingActivity activity;

    public BookingCopyTravelInfoClickListener(BookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BookingActivity.showTransportInfo(activity);
    }
}
