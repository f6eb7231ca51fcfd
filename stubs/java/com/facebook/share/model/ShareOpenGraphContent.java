// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; an Open Graph action to share.
package com.facebook.share.model;

public final class ShareOpenGraphContent extends ShareContent {
	final String previewPropertyName;
	final ShareOpenGraphAction action;

	ShareOpenGraphContent(String previewPropertyName, ShareOpenGraphAction action) {
		this.previewPropertyName = previewPropertyName;
		this.action = action;
	}

	public static final class Builder {
		private String previewPropertyName;
		private ShareOpenGraphAction action;

		public Builder setPreviewPropertyName(String name) { this.previewPropertyName = name; return this; }
		public Builder setAction(ShareOpenGraphAction action) { this.action = action; return this; }
		public ShareOpenGraphContent build() { return new ShareOpenGraphContent(previewPropertyName, action); }
	}
}
