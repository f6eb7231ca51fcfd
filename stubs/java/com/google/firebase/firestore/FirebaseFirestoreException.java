// Stand-in for Cloud Firestore (firebase-firestore, not served): a failed store operation.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
	public FirebaseFirestoreException(String message) { super(message); }
}
