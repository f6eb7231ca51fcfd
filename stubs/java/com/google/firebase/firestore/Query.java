// Stand-in for Cloud Firestore (firebase-firestore, not served): the documents of one collection, in the order
// they were first written.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
	final FirebaseFirestore db;
	final String path;

	Query(FirebaseFirestore db, String path) {
		this.db = db;
		this.path = path;
	}

	QuerySnapshot snapshot() {
		final List<DocumentSnapshot> docs = new ArrayList<>();
		synchronized (db) {
			// Documents come in the order they were first written, where the real Firestore orders
			// them by document id.
			for (Map.Entry<String, Map<String, Object>> e : db.documents.entrySet()) {
				final String p = e.getKey();
				if (p.startsWith(path + "/") && p.indexOf('/', path.length() + 1) < 0) docs.add(new DocumentSnapshot(p, e.getValue()));
			}
		}
		return new QuerySnapshot(docs);
	}

	public Task<QuerySnapshot> get() { return Tasks.forResult(snapshot()); }

	public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
		return new FirebaseFirestore.Registration(db, path, true, listener);
	}
}
