/*
 * A click forwards to ShareJournalLinkDialog.shareOnFacebook for the dialog given at construction.
 */
package com.velbevik.view.fragment.trip2;

import android.view.View;

final class JournalFacebookShareListener implements View.OnClickListener {
	private final ShareJournalLinkDialog owner;

	JournalFacebookShareListener(ShareJournalLinkDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		ShareJournalLinkDialog.shareOnFacebook(owner);
	}
}
