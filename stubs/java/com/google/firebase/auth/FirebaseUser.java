// Stand-in for Firebase Auth (firebase-auth, not served), with the member names the code calls: a() is the uid,
// b() tells whether the user is anonymous (custom-token users never are).
package com.google.firebase.auth;

public class FirebaseUser {
	private final String uid;

	FirebaseUser(String uid) { this.uid = uid; }

	public String a() { return uid; }

	public boolean b() { return false; }
}
