// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; a login attempt ends as cancelled, reported on the main thread.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();
	private FacebookCallback<LoginResult> callback;
	private LoginBehavior behavior = LoginBehavior.NATIVE_WITH_FALLBACK;

	public static LoginManager getInstance() { return INSTANCE; }

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) { this.callback = callback; }

	public void setLoginBehavior(LoginBehavior behavior) { this.behavior = behavior; }

	public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
		final FacebookCallback<LoginResult> c = callback;
		if (c != null) new Handler(Looper.getMainLooper()).post(c::onCancel);
	}

	public void logOut() {}
}
