// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; an Open Graph action on objects.
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ShareOpenGraphAction {
	final String actionType;
	final Map<String, ShareOpenGraphObject> objects;

	ShareOpenGraphAction(String actionType, Map<String, ShareOpenGraphObject> objects) {
		this.actionType = actionType;
		this.objects = objects;
	}

	public static final class Builder {
		private String actionType;
		private final Map<String, ShareOpenGraphObject> objects = new LinkedHashMap<>();

		public Builder setActionType(String actionType) { this.actionType = actionType; return this; }
		public Builder putObject(String key, ShareOpenGraphObject object) { objects.put(key, object); return this; }
		public ShareOpenGraphAction build() { return new ShareOpenGraphAction(actionType, new LinkedHashMap<>(objects)); }
	}
}
