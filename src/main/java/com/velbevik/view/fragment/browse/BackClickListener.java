/*
 * Handles a tap on the list's back button. If the list fragment sits inside a DialogFragment, that
 * dialog is dismissed; otherwise the hosting BaseMtripActivity receives a back press.
 */
package com.velbevik.view.fragment.browse;

import android.support.v4.app.DialogFragment;
import android.view.View;

import com.velbevik.view.BaseMtripActivity;

final class BackClickListener implements View.OnClickListener {
	private final OfflineBrowserListFragment fragment;

	public BackClickListener(final OfflineBrowserListFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(final View v) {
		if (fragment.getParentFragment() instanceof DialogFragment) {
			((DialogFragment) fragment.getParentFragment()).dismiss();
		}
		else {
			((BaseMtripActivity) fragment.getActivity()).onBackPressed();
		}
	}
};
