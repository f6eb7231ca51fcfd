// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; there is no Facebook app to show the dialog, so showing it reports an error to its callback.
package com.facebook.share.widget;

import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public final class ShareDialog {
	private final Fragment fragment;
	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Fragment fragment) { this.fragment = fragment; }

	public static boolean canShow(Class<? extends ShareContent> contentType) { return false; }

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) { this.callback = callback; }

	public void show(ShareContent content) {
		if (callback != null) callback.onError(new FacebookException("The Facebook share dialog is not available"));
	}
}
