// Stand-in for Cloud Firestore (firebase-firestore, not served): a collection; add() stores an object under a new id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class CollectionReference extends Query {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	CollectionReference(FirebaseFirestore db, String path) { super(db, path); }

	public DocumentReference document(String id) { return new DocumentReference(db, path + "/" + id); }

	public Task<DocumentReference> add(Object data) {
		final StringBuilder id = new StringBuilder();
		for (int i = 0; i < 20; i++) id.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		final DocumentReference doc = document(id.toString());
		return doc.set(data).continueWith(t -> doc);
	}
}
