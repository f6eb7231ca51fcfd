/*
 * Touch listener that consumes every touch event while AccommodationDialog.isTouchBlocked() is
 * true and lets it pass on otherwise; one shared INSTANCE serves all views.
 */
package com.velbevik.view.fragment.travel;

import android.view.MotionEvent;
import android.view.View;

final class TouchBlockListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent ev) {
        if (AccommodationDialog.isTouchBlocked()) {
            return true;
        }
        return false;
    }

   public static final TouchBlockListener INSTANCE = new TouchBlockListener();
		    
    public TouchBlockListener() {
    }
}
