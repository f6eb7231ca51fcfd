/*
 * Replaces ConfirmDialogFragment's createDialog with a list of one or two share items chosen by
 * the no_social argument; a tap calls ShareHelper.shareAccountInfo, with true only for the first
 * item.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.aruba.guide.R;
import com.velbevik.share.ShareHelper;
import com.velbevik.view.BaseMtripActivity;

/** Shares the trip summary: by email only, or also through any app unless noSocialNetwork. */
public class ShareDialog extends ConfirmDialogFragment {

	public static void show(FragmentManager fm, boolean noSocialNetwork) {
		// A ShareDialog already shown is closed first, so two never stack.
		removeExistingDialog(fm, ShareDialog.class.toString());
		ShareDialog dialog = new ShareDialog();
		Bundle args = new Bundle();
		args.putBoolean("no_social", noSocialNetwork);
		dialog.setArguments(args);
		dialog.show(fm, ShareDialog.class.toString());
	}

	@Override
	protected final AlertDialog createDialog() {
		// Email is item 0 in both lists, so which == 0 below always means email.
		CharSequence[] items = getArguments().getBoolean("no_social")
				? new CharSequence[] {getString(R.string.Email)}
				: new CharSequence[] {getString(R.string.Email), getString(R.string.Share)};
		return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
				.setTitle(R.string.Share)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If the host activity is not a BaseMtripActivity, a tap does nothing.
						if (getActivity() instanceof BaseMtripActivity) {
							ShareHelper.shareAccountInfo((BaseMtripActivity) getActivity(), which == 0);
						}
					}
				}).create();
	}
}
