// Stand-in for Firebase Auth (firebase-auth, not served), with the member names the code calls: a() is the
// current user, a(token) signs in with a custom token (a JWT whose payload carries the "uid"); nobody is signed in
// until then. There is no server: the token's signature is not checked.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
	private static final FirebaseAuth INSTANCE = new FirebaseAuth();
	private FirebaseUser currentUser;

	public static FirebaseAuth getInstance() { return INSTANCE; }

	public FirebaseUser a() { return currentUser; }

	public Task<FirebaseUser> a(String customToken) {
		try {
			final String payload = new String(Base64.decode(customToken.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
			currentUser = new FirebaseUser(new JSONObject(payload).getString("uid"));
			return Tasks.forResult(currentUser);
		} catch (Exception e) {
			return Tasks.forException(new IllegalArgumentException("The custom token format is incorrect", e));
		}
	}
}
