package com.velbevik.view.fragment.travel;

import android.view.View;

/** The back button of a travel detail: closes it. */
final class DialogShowListener implements View.OnClickListener {

	private final BaseTravelFragment fragment;

	DialogShowListener(BaseTravelFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.dismiss();
	}
}
