/*
 * Stores starting point 0 on each touch event of the first toggle. The value setIntPref returns
 * decides whether Android treats the touch as consumed.
 */
package com.velbevik.view.trip.switchdialog;

import android.view.MotionEvent;
import android.view.View;

import com.velbevik.tools.AppPreferences;

final class StartingPointTouchListener implements View.OnTouchListener
{
	private final SwitchOrderDialog dialog;
	
	public StartingPointTouchListener(SwitchOrderDialog dialog) { this.dialog = dialog; }
	
	@Override public final boolean onTouch(View view, MotionEvent event)
	{ return AppPreferences.setIntPref(dialog.getContext(), "U_ORDER_STARTING_POINT", 0); }
}
