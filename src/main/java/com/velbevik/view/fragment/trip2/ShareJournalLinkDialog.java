/*
 * Offers sharing the trip journal by mail or Facebook. Each button's listener calls one of the
 * static share methods, which does the work and then dismisses the dialog.
 */
package com.velbevik.view.fragment.trip2;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.share.ShareHelper;
import com.velbevik.dao.TripDao;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.BaseLocationFragment;

public class ShareJournalLinkDialog extends BaseLocationFragment {

	public static void open(FragmentManager fm) {
		BaseDialogFragment.removeExistingDialog(fm, ShareJournalLinkDialog.class.toString());
		final ShareJournalLinkDialog dialog = new ShareJournalLinkDialog();
		dialog.show(fm, ShareJournalLinkDialog.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.guide_trip_journal_share_journal_link_dialog, container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.shareByMailBtn).setOnClickListener(new JournalMailShareListener(this));
		view.findViewById(R.id.shareByFacebookBtn).setOnClickListener(
				new JournalFacebookShareListener(this));
	}

	static void shareByMail(ShareJournalLinkDialog dialog) {
		((BaseMtripActivity) dialog.getActivity()).sendAnalyticsEvent("Journal", "Share", "Email");
		ShareHelper.shareJournal((BaseMtripActivity) dialog.getActivity(),
				dialog.getDao(), TripDao.getInstance(dialog.getContext()));
		dialog.dismiss();
	}

	static void shareOnFacebook(ShareJournalLinkDialog dialog) {
		((BaseFacebookActivity) dialog.getActivity()).requestFacebookShare(311);
		dialog.dismiss();
	}

	@Override
	public final void onLocationResult(int resultCode, int what, Location ll) {
	}

	/**
	 * Returns false, and onLocationResult above is empty, so this dialog does nothing with
	 * location.
	 */
	@Override
	public final boolean isLocationAllowed() {
		return false;
	}

}
