/*
 * Holds the content of the trip link share dialog: buttons to share the itinerary by mail or
 * Facebook and to open the itinerary page. Each button listener calls a static method here. Every
 * path that finishes a share or opens the page closes the host dialog through dismissHost.
 */
package com.velbevik.view.fragment.trip2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.facebook.FacebookException;
import com.velbevik.Navigator;
import com.velbevik.compass.facebook.FacebookCallback2;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.FacebookShareFragment;

public final class ShareTripLinkContentFragment extends FacebookShareFragment {

	/**
	 * A successful or cancelled Facebook share closes the host dialog, while an error leaves it
	 * open.
	 */
	private FacebookCallback2 shareCallback2 = new FacebookCallback2() {

		@Override
		public final void onError(FacebookException error) {}

		@Override
		public final void onSuccess(Object result) {
			dismissHost();
		}

		@Override
		public final void onCancel() {
			dismissHost();
		}

	};

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// The callback is an anonymous class that refers to this fragment; clearing it drops that
		// reference once the fragment is destroyed.
		shareCallback2 = null;
	}

	@Override
	public final void shareLink(Bundle bundle, int what) {
		shareLinkWithCallback(bundle, shareCallback2, what);
		
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_share_trip_link_activity, container,
				false);
	}

	@Override
	public final void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);
		root.findViewById(R.id.shareByMailBtn).setOnClickListener(new TripMailShareListener(this));
		root.findViewById(R.id.shareByFacebookBtn).setOnClickListener(
				new TripFacebookShareListener(this));
		// With no itinerary path, the visit button is hidden rather than left without a listener.
		final String url = TripUtils.getItineraryPath(getDatabase());
		if (!AppUtils.isBlank(url)) {
			root.findViewById(R.id.visitPageBtn).setOnClickListener(
					new VisitPageListener(
							this, url));
		} else {
			root.findViewById(R.id.visitPageBtn).setVisibility(View.GONE);
		}
	}

	static void shareByMail(ShareTripLinkContentFragment fragment) {
		((BaseMtripActivity) fragment.getActivity()).sendAnalyticsEvent("UserPage", "Share", "Itinerary");
		ShareHelper.shareJournalLink((BaseMtripActivity) fragment.getActivity(), fragment.getDatabase());
		fragment.dismissHost();
	}

	static void shareOnFacebook(ShareTripLinkContentFragment fragment) {
		// The host stays open here; shareCallback2 closes it on success or cancel.
		fragment.shareToFacebook(315);
	}

	static void visitPage(ShareTripLinkContentFragment fragment, String url) {
		if (fragment.isAdded()) {
			Navigator.openUrlInBrowser("https://".concat(String.valueOf(url)),
					(BaseMtripActivity) fragment.getActivity());
			fragment.dismissHost();
		}
	}
}
