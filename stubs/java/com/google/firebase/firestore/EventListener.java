// Stand-in for Cloud Firestore (firebase-firestore, not served): hears snapshots of a document or a collection.
package com.google.firebase.firestore;

public interface EventListener<T> {
	void onEvent(T value, FirebaseFirestoreException error);
}
