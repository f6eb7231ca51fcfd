// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; an SDK error.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) { super(message); }
}
