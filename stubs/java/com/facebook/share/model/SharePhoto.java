// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; a photo to share.
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {
	final Bitmap bitmap;

	SharePhoto(Bitmap bitmap) { this.bitmap = bitmap; }

	public static final class Builder {
		private Bitmap bitmap;

		public Builder setBitmap(Bitmap bitmap) { this.bitmap = bitmap; return this; }

		public SharePhoto build() { return new SharePhoto(bitmap); }
	}
}
