// Stand-in for Cloud Firestore (firebase-firestore, not served): a document as it was when read.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
	private final String path;
	private final Map<String, Object> data;

	@SuppressWarnings("unchecked")
	DocumentSnapshot(String path, Map<String, Object> data) {
		this.path = path;
		this.data = data == null ? null : (Map<String, Object>) FirebaseFirestore.encode(data);
	}

	public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

	public boolean exists() { return data != null; }

	public Map<String, Object> getData() { return data; }

	public <T> T toObject(Class<T> type) { return data == null ? null : FirebaseFirestore.decode(data, type); }
}
