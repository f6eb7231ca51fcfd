/*
 * Click listener that holds a BookingActivity and, on each click, passes it to the static
 * BookingActivity.shareByEmail.
 */
package com.velbevik.view.web;

import android.view.View;

final class ShareEmailClickListener implements View.OnClickListener {
    private final BookingActivity activity;

    public ShareEmailClickListener(BookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BookingActivity.shareByEmail(activity);
    }
}
