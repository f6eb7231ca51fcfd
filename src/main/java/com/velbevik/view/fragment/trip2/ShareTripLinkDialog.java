/*
 * Provides the dialog shell for sharing a trip link. open sets a style without a title and stores
 * an int under "facebook-session". onViewCreated places a ShareTripLinkContentFragment in the
 * container and hands it this dialog's own arguments, so the child sees that value.
 */
package com.velbevik.view.fragment.trip2;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class ShareTripLinkDialog extends BaseDialogFragment {

	public static void open(FragmentManager fm) {
		// Removal uses the same toString tag as show below, so opening again replaces any dialog
		// already showing.
		removeExistingDialog(fm, ShareTripLinkDialog.class.toString());
		final ShareTripLinkDialog d = new ShareTripLinkDialog();
		d.setStyle(STYLE_NO_TITLE, 0);
		Bundle args = new Bundle();
		args.putInt("facebook-session", 0xffffff91);
		d.setArguments(args);
		d.show(fm, ShareTripLinkDialog.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_share_trip_link_dialog, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		final ShareTripLinkContentFragment fragment = new ShareTripLinkContentFragment();
		fragment.setArguments(getArguments());
		ft.add(R.id.fragment_container, fragment);
		ft.commit();
	}
}
