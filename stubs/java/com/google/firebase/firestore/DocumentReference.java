// Stand-in for Cloud Firestore (firebase-firestore, not served): one document. update() fails when the document
// does not exist; dotted keys ("a.b.c") change nested values only.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
	final FirebaseFirestore db;
	final String path;

	DocumentReference(FirebaseFirestore db, String path) {
		this.db = db;
		this.path = path;
	}

	public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

	DocumentSnapshot snapshot() {
		synchronized (db) { return new DocumentSnapshot(path, db.documents.get(path)); }
	}

	@SuppressWarnings("unchecked")
	public Task<Void> set(Object data) {
		// Objects are stored through all their non-static, non-transient fields, private ones
		// included, unlike the real mapper, which reads public fields and getters.
		synchronized (db) { db.documents.put(path, (Map<String, Object>) FirebaseFirestore.encode(data)); }
		db.changed(Collections.singleton(path));
		return Tasks.forResult(null);
	}

	public Task<Void> update(Map<String, Object> fields) {
		synchronized (db) {
			if (!db.documents.containsKey(path)) return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
			for (Map.Entry<String, Object> e : fields.entrySet()) apply(e.getKey(), e.getValue());
		}
		db.changed(Collections.singleton(path));
		return Tasks.forResult(null);
	}

	@SuppressWarnings("unchecked")
	void apply(String fieldPath, Object value) {
		Map<String, Object> m = db.documents.get(path);
		final String[] keys = fieldPath.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) {
			Object next = m.get(keys[i]);
			if (!(next instanceof Map)) m.put(keys[i], next = new LinkedHashMap<String, Object>());
			m = (Map<String, Object>) next;
		}
		m.put(keys[keys.length - 1], FirebaseFirestore.encode(value));
	}

	public Task<DocumentSnapshot> get() { return Tasks.forResult(snapshot()); }

	public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
		return new FirebaseFirestore.Registration(db, path, false, listener);
	}
}
