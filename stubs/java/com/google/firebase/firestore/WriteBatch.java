// Stand-in for Cloud Firestore (firebase-firestore, not served): updates that commit together, or not at all when
// one of their documents does not exist.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WriteBatch {
	private final FirebaseFirestore db;
	private final List<Object[]> updates = new ArrayList<>();

	WriteBatch(FirebaseFirestore db) { this.db = db; }

	public WriteBatch update(DocumentReference doc, String field, Object value, Object... moreFieldsAndValues) {
		updates.add(new Object[]{doc, field, value});
		// Extra field-value arguments are read in pairs, so an odd count silently drops the last
		// one, where Firestore throws IllegalArgumentException instead.
		for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) updates.add(new Object[]{doc, moreFieldsAndValues[i], moreFieldsAndValues[i + 1]});
		return this;
	}

	public Task<Void> commit() {
		final Set<String> paths = new LinkedHashSet<>();
		synchronized (db) {
			for (Object[] u : updates) {
				final String path = ((DocumentReference) u[0]).path;
				if (!db.documents.containsKey(path)) return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
			}
			for (Object[] u : updates) {
				((DocumentReference) u[0]).apply((String) u[1], u[2]);
				paths.add(((DocumentReference) u[0]).path);
			}
		}
		db.changed(paths);
		return Tasks.forResult(null);
	}
}
