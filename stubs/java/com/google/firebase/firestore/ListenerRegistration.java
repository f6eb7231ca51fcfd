// Stand-in for Cloud Firestore (firebase-firestore, not served): a snapshot listener's registration.
package com.google.firebase.firestore;

public interface ListenerRegistration {
	void remove();
}
