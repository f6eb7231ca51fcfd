/*
 * A click forwards to ShareJournalLinkDialog.shareByMail for the dialog given at construction.
 */
package com.velbevik.view.fragment.trip2;

import android.view.View;

final class JournalMailShareListener implements View.OnClickListener {
	private final ShareJournalLinkDialog owner;

	JournalMailShareListener(ShareJournalLinkDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		ShareJournalLinkDialog.shareByMail(owner);
	}
}
