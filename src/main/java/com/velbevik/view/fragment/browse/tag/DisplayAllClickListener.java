package com.velbevik.view.fragment.browse.tag;

import android.view.View;

/** The tag filter's display-all button: every tag selected again. */
final class DisplayAllClickListener implements View.OnClickListener {

	private final TagFilterFragment fragment;

	DisplayAllClickListener(final TagFilterFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		fragment.displayAll();
	}
}
