// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; photos to share.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {
	final List<SharePhoto> photos;

	SharePhotoContent(List<SharePhoto> photos) { this.photos = photos; }

	public static final class Builder {
		private final List<SharePhoto> photos = new ArrayList<>();

		public Builder setPhotos(List<SharePhoto> photos) { this.photos.clear(); this.photos.addAll(photos); return this; }

		public SharePhotoContent build() { return new SharePhotoContent(new ArrayList<>(photos)); }
	}
}
