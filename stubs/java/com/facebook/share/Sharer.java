// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; shares content.
package com.facebook.share;

public interface Sharer {
	final class Result {
		public String getPostId() { return null; }
	}
}
