/*
 * Base for fragments that log in to Facebook and share links, photos or Open Graph place stories
 * through the Facebook SDK. onActivityCreated builds the CallbackManager and share dialog and
 * registers the login callback; if that throws, Facebook is turned off and shareToFacebook returns
 * early. shareToFacebook routes by connectivity and login: offline shares are saved as posts for
 * later, logged-out users go through web login, and logged-in users share at once. After login,
 * the login callback calls shareFacebookLink with pendingRequestCode. Codes 303, 315 and 311
 * select the dashboard, itinerary or journal link, and onActivityResult must feed the
 * CallbackManager so dialogs report back.
 */
package com.velbevik.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.aruba.guide.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.velbevik.Navigator;
import com.velbevik.compass.facebook.FacebookCallback2;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Facebook Login and Sharing
 */
public abstract class FacebookShareFragment extends BaseMtripFragment {

	/**
	 * Null before onActivityCreated, after onDestroy, or when SDK setup failed.
	 */
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	/**
	 * Capability flags that choose between the share dialog and a direct ShareApi call.
	 */
	protected boolean canSharePhoto;
	protected boolean canShareLink;
	/**
	 * Keeps the share kind across the login round trip; -1 until a share is requested.
	 */
	public int pendingRequestCode = -1;
	/**
	 * Default share callback: cancel and success do nothing, and an error shows a dialog with the
	 * SDK message appended when there is one.
	 */
	FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onCancel() {

		}

		@Override
		public void onError(FacebookException error) {
			if (error != null) {
				Navigator.showCancelMessageDialog(
						getActivity(),
						getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later) +
								"\n\n" + error.getMessage());

			} else {
				Navigator.showCancelMessageDialog(
						getActivity(),
						getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
			}
		}

		@Override
		public void onSuccess(Sharer.Result result) {

		}

	};
	/**
	 * Becomes true only when SDK setup throws in onActivityCreated.
	 */
	private boolean facebookDisabled = false;
	/** login manager listener */
	FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onCancel() {
			// A cancelled login still shares when a token is already present.
			if (isLoggedIn()) {
				shareFacebookLink(pendingRequestCode);
			}
		}

		@Override
		public void onError(FacebookException error) {
			if (error != null) {
				Navigator.showCancelMessageDialog(
						getActivity(),
						getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later) +
								"\n\n" + error.getMessage());
			} else {
				Navigator.showCancelMessageDialog(
						getActivity(),
						getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
			}

		}

		@Override
		public void onSuccess(LoginResult result) {
			// Resumes the share that was stored in pendingRequestCode before login.
			shareFacebookLink(pendingRequestCode);
		}

	};

	public static boolean isLoggedIn() {
		// Logged in means that a current access token exists.
		return getAccessToken() != null;
	}

	public static String getAccessToken() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		if (accessToken != null) {
			return accessToken.getToken();
		} else {
			return null;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (isFacebookEnabled()) {
			// Forwarded only when enabled, because callbackManager is null otherwise; super then
			// handles request 116.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		callbackManager = null;
		shareDialog = null;
		loginCallback = null;
		shareCallback = null;
	}

	public boolean isFacebookEnabled() {
		return !facebookDisabled;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Captured so the catch block can record the state it disables.
		boolean fbEnabledTmp = isFacebookEnabled();
		if (fbEnabledTmp) {
			try {
				callbackManager = CallbackManager.Factory.create();
				// The photo capability is probed with MessageDialog, while the photo is later
				// shown through ShareDialog.
				canSharePhoto = MessageDialog.canShow(SharePhotoContent.class);
				canShareLink = ShareDialog.canShow(ShareLinkContent.class);
				shareDialog = new ShareDialog(this);

				// The login callback uses the same CallbackManager that onActivityResult feeds.
				LoginManager.getInstance().registerCallback(callbackManager,
						loginCallback);

			} catch (Throwable e) {
				// fbEnabledTmp is true here, so this turns Facebook off for the rest of the
				// fragment's life and shows the error text.
				facebookDisabled = fbEnabledTmp;
				Navigator.showOkMessageDialog((BaseMtripActivity) getActivity(),
						e.getMessage());
			}

		}

	}

	public final void shareToFacebook(final int currentMode) {
		if (!isFacebookEnabled()) {
			return;
		}
		if (AndroidUtils.isNetworkConnected(getActivity()
				.getApplicationContext())) {
			if (!isLoggedIn()) {
				// Stored before login because the login callback reads it to continue the share.
				pendingRequestCode = currentMode;
				// The user has not yet allowed access to his personal info.
				// Permissions to ask.
				LoginManager.getInstance().setLoginBehavior(
						LoginBehavior.WEB_ONLY);
				LoginManager.getInstance().logInWithReadPermissions(this,
						Arrays.asList("public_profile", "email"));
			} else {
				// User has logged in or has logged in and allowed access.
				shareFacebookLink(currentMode);
			}
		} else {
			// With no network, the share is saved for later instead of being attempted.
			queueShare(currentMode);
		}
	}

	public void shareLink(Bundle shareParams, int requestCode) {
		shareLinkWithCallback(shareParams, shareCallback, requestCode);
	}

	public final void shareLinkWithCallback(Bundle shareParams,
			FacebookCallback<Sharer.Result> callback, int requestCode) {
		pendingRequestCode = requestCode;
		// Only the "link" entry is read; a blank link gives a null content URL.
		String link = shareParams.getString("link");
		ShareLinkContent postParams = new ShareLinkContent.Builder().setContentUrl(
				AppUtils.isBlank(link) ? null : Uri.parse(link)).build();

		if (canShareLink) {
			shareDialog.registerCallback(callbackManager, callback);
			shareDialog.show(postParams);
		} else {
			ShareApi.share(postParams, callback);
		}

	}

	public final void sharePhoto(Bitmap image, int requestCode) {
		FacebookCallback<Sharer.Result> callback = shareCallback;
		pendingRequestCode = requestCode;

		// A null image shares nothing, but pendingRequestCode has already been updated.
		if (image != null) {
			SharePhoto.Builder builder = new SharePhoto.Builder().setBitmap(image);
			SharePhoto photo = builder.build();
			ArrayList<SharePhoto> photos = new ArrayList<SharePhoto>();
			photos.add(photo);
			final SharePhotoContent content = new SharePhotoContent.Builder().setPhotos(photos).build();
			if (canSharePhoto) {
				// The callback is null only after onDestroy.
				if (callback != null) {
					shareDialog.registerCallback(callbackManager, callback);
				}
				shareDialog.show(content);
			} else {
				ShareApi.share(content, callback);
			}
		}

	}

	public final void shareOpenGraphPlace(int requestCode, Date pstartDate,
			String linkUrl, String imageUrl, String msg,
			FacebookCallback2 callback) {

		pendingRequestCode = requestCode;
		// Builds a point_of_interest object titled with msg; the image, URL and start time are
		// added only when present.
		ShareOpenGraphObject.Builder builder = new ShareOpenGraphObject.Builder().putString("og:type", ":point_of_interest").putString("og:title",
				msg);

		if (!AppUtils.isBlank(imageUrl)) {
			builder.putString("og:image", imageUrl);
		}
		if (!AppUtils.isBlank(linkUrl)) {
			builder.putString("og:url", linkUrl);
		}
		if (pstartDate != null) {
			// The start time uses a numeric zone offset and US locale, so digits and the offset do
			// not depend on the device language.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			String startTime = dateFormat.format(pstartDate);
			builder.putString("point_of_interest:start_time", startTime);
		}
		ShareOpenGraphObject object = builder.build();

		// Create an action
		ShareOpenGraphAction action = new ShareOpenGraphAction.Builder().setActionType(":visit")
				.putObject("point_of_interest", object)
				.build();

		ShareOpenGraphContent postParams = new ShareOpenGraphContent.Builder().
				setPreviewPropertyName("point_of_interest").setAction(action).build();

		// The link capability flag also decides how Open Graph content is shared.
		if (canShareLink) {
			shareDialog.registerCallback(callbackManager, callback);
			shareDialog.show(postParams);

		} else {
			ShareApi.share(postParams, callback);

		}

	}

	protected boolean onShareUnavailable(final int currentMode) {
		// Shows dialog 93 and returns false.
		showDialog(93);
		return false;
	}

	protected void shareFacebookLink(final int requestCode) {
		Bundle params = new Bundle();
		final Context context = getActivity().getApplicationContext();

		// Request codes other than 303, 315 and 311 do nothing.
		switch (requestCode) {
			// trip dashboard
			case 303:
				params.putString("link", "https://"
						+ TripUtils.getUserFolderPath(context));
				params.putString("caption", "mtrip.me");
				params.putString("message",
						getString(R.string.Check_out_my_trip_dashboard__));
				shareLink(params, requestCode);
				break;
			// itinerary
			case 315:
				params.putString("link", "https://"
						+ TripUtils.getItineraryPath(TripDao.getInstance(getActivity()
								.getApplicationContext())));
				params.putString("caption", "mtrip.me");
				params.putString("message",
						getString(R.string.Check_out_my_itinerary__));
				shareLink(params, requestCode);
				break;
			// trip journal
			case 311:
				// If building the journal link throws, it is reported and shareLink still runs, so
				// the link may be missing and the content URL null.
				try {
					params.putString(
							"link",
							"https://"
									+ TripUtils.getJournalPath(getJournalDao(),
											context));
					params.putString("caption", "mtrip.me");
					params.putString("description", "");
					params.putString(
							"message",
							getString(R.string.I_just_published_my_trip_journal_with_pictures__notes_and_visits__));
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}

				shareLink(params, requestCode);
				break;
		}

	}

	protected void queueShare(final int requestCode) {
		try {
			Bundle params = new Bundle();
			final Context context = getActivity().getApplicationContext();


			// Builds the same entries as shareFacebookLink, but saves them under a per-kind key
			// instead of sharing.
			switch (requestCode) {
				// trip dashboard
				case 303:
					params.putString("link", "https://"
							+ TripUtils.getUserFolderPath(context));
					params.putString("caption", "mtrip.me");
					params.putString("message",
							getString(R.string.Check_out_my_trip_dashboard__));
					// Saved under "link_dashboard", and then a notice says the post will be shared
					// later.
					TripDao.getInstance(getActivity().getApplicationContext()).savePost(
							"link_dashboard", params);//$NON-NLS-1$
					TripUtils.showNoticeResource(getActivity(), R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
					break;
				// itinerary
				case 315:
					params.putString("link", "https://"
							+ TripUtils.getItineraryPath(TripDao.getInstance(getActivity()
									.getApplicationContext())));
					params.putString("caption", "mtrip.me");
					params.putString("message",
							getString(R.string.Check_out_my_itinerary__));
					TripDao.getInstance(getActivity().getApplicationContext()).savePost(
							"link_itinerary", params);//$NON-NLS-1$
					TripUtils.showNoticeResource(getActivity(), R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
					break;
				// trip journal
				case 311:

					params.putString(
							"link",
							"https://"
									+ TripUtils.getJournalPath(getJournalDao(),
											context));
					params.putString("caption", "mtrip.me");
					params.putString("description", "");
					params.putString(
							"message",
							getString(R.string.I_just_published_my_trip_journal_with_pictures__notes_and_visits__));
					TripDao.getInstance(getActivity().getApplicationContext()).savePost(
							"link_journal", params);
					TripUtils.showNoticeResource(getActivity(), R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
					break;
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}

	}

	/**
	 * Dismisses the parent dialog fragment if there is one, otherwise lets the
	 * activity handle a back press.
	 */
	public final void dismissHost() {
		// Same behaviour as dismissSelf in the base class.
		final Fragment parent = getParentFragment();
		if (parent instanceof DialogFragment) {
			((DialogFragment) parent).dismiss();
		} else {
			((BaseMtripActivity) getActivity()).handleBackPressed();
		}
	}
}
