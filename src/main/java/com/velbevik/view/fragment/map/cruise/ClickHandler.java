package com.velbevik.view.fragment.map.cruise;

import android.view.View;

/** Takes the taps on a balloon so they do not reach the map under it. */
final class ClickHandler implements View.OnClickListener {

	static final ClickHandler instance = new ClickHandler();

	@Override
	public void onClick(View v) {
	}
}
