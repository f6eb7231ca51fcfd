package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.aruba.guide.R;
import com.velbevik.share.ShareHelper;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.BaseMtripActivity;

/**
 * The menu's share entry: the guide's download links go out through the system share. Unless
 * social networks are left out, a host that posts to Facebook also offers the app's store page
 * there.
 */
public final class ShareDialog extends ConfirmDialogFragment {

	public static void show(final FragmentManager fm, final boolean noSocialNetwork) {
		removeExistingDialog(fm, ShareDialog.class.toString());
		final ShareDialog dialog = new ShareDialog();
		final Bundle args = new Bundle();
		args.putBoolean("no_social_network", noSocialNetwork);
		dialog.setArguments(args);
		dialog.show(fm, ShareDialog.class.toString());
	}

	@Override
	protected AlertDialog createDialog() {
		final boolean facebook = !getArguments().getBoolean("no_social_network") && getActivity() instanceof BaseFacebookActivity;
		final CharSequence[] items = facebook ? new CharSequence[] {getString(R.string.Share_on_Facebook), getString(R.string.Share)}
				: new CharSequence[] {getString(R.string.Share)};
		return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int which) {
				if (facebook && which == 0) {
					((BaseFacebookActivity) getActivity()).publishLink(-1, getString(R.string.app_icone_name),
							"https://play.google.com/store/apps/details?id=" + getActivity().getPackageName(), "", null, null);
				} else {
					ShareHelper.shareText((BaseMtripActivity) getActivity(), null);
				}
			}
		}).create();
	}
}
