/*
 * A click passes the fragment and the url fixed at construction to
 * ShareTripLinkContentFragment.visitPage.
 */
package com.velbevik.view.fragment.trip2;

import android.view.View;

final class VisitPageListener implements View.OnClickListener {
	private final ShareTripLinkContentFragment owner;
	private final String url;

	VisitPageListener(ShareTripLinkContentFragment owner, String url) {
		this.owner = owner;
		this.url = url;
	}

	@Override
	public final void onClick(View v) {
		ShareTripLinkContentFragment.visitPage(owner, url);
	}
}
