/*
 * Keeps a link, its title and the activity, and on every click hands all three to
 * AndroidUtils.openTitledLink, so one listener can be set on any view that should open that link.
 */
package com.velbevik.tools;

import android.view.View;

import com.velbevik.view.BaseMainMtripActivity;

/** Opens its link in a titled web dialog when clicked. */
final class LinkClickListener implements View.OnClickListener {
	private final String link;
	private final BaseMainMtripActivity activity;
	private final String title;

	LinkClickListener(String link, BaseMainMtripActivity activity, String title) {
		this.link = link;
		this.activity = activity;
		this.title = title;
	}

	@Override
	public void onClick(View v) {
		AndroidUtils.openTitledLink(link, activity, title);
	}
}
