/*
 * Forwards each list row click to GeneralInfoActivity.onItemClicked with the row's position; the
 * clicked view and the row id are not used.
 */
package com.velbevik.view.settings;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
	private final GeneralInfoActivity activity;

	public ItemClickListener(final GeneralInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		GeneralInfoActivity.onItemClicked(activity, position);
	}
}
