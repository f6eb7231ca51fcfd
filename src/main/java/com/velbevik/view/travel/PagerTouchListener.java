package com.velbevik.view.travel;

import android.view.MotionEvent;
import android.view.View;

/** Keeps the scrolling parent from taking the picture pager's swipes. */
final class PagerTouchListener implements View.OnTouchListener {

	static final PagerTouchListener INSTANCE = new PagerTouchListener();

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		v.getParent().requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP
				&& event.getAction() != MotionEvent.ACTION_CANCEL);
		return false;
	}
}
