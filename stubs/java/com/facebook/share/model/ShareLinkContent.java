// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; a link to share.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
	final Uri contentUrl;

	ShareLinkContent(Uri contentUrl) { this.contentUrl = contentUrl; }

	public static final class Builder {
		private Uri contentUrl;

		public Builder setContentUrl(Uri contentUrl) { this.contentUrl = contentUrl; return this; }

		public ShareLinkContent build() { return new ShareLinkContent(contentUrl); }
	}
}
