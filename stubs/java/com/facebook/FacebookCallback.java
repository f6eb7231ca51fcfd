// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; the outcome of a login or share.
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);
	void onCancel();
	void onError(FacebookException error);
}
