/*
 * A click forwards to ShareTripLinkContentFragment.shareByMail for the fragment given at
 * construction.
 */
package com.velbevik.view.fragment.trip2;

import android.view.View;

final class TripMailShareListener implements View.OnClickListener {
	private final ShareTripLinkContentFragment owner;

	TripMailShareListener(ShareTripLinkContentFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		ShareTripLinkContentFragment.shareByMail(owner);
	}
}
