/*
 * A click forwards to ShareTripLinkContentFragment.shareOnFacebook for the fragment given at
 * construction.
 */
package com.velbevik.view.fragment.trip2;

import android.view.View;

final class TripFacebookShareListener implements View.OnClickListener {
	private final ShareTripLinkContentFragment owner;

	TripFacebookShareListener(ShareTripLinkContentFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		ShareTripLinkContentFragment.shareOnFacebook(owner);
	}
}
