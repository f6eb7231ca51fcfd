// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; there is never a current access token.
package com.facebook;

public final class AccessToken {
	private final String token;

	AccessToken(String token) { this.token = token; }

	public static AccessToken getCurrentAccessToken() { return null; }

	public String getToken() { return token; }
}
