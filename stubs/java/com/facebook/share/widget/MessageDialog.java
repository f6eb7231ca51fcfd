// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; there is no Messenger app to share with.
package com.facebook.share.widget;

import com.facebook.share.model.ShareContent;

public final class MessageDialog {
	public static boolean canShow(Class<? extends ShareContent> contentType) { return false; }
}
