// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; posting needs a signed-in user, so it fails.
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;

public final class ShareApi {
	public static void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
		if (callback != null) callback.onError(new FacebookException("No Facebook user is signed in"));
	}
}
