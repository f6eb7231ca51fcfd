// Stand-in for Cloud Firestore (firebase-firestore, not served): a small in-memory document store. Documents are
// maps kept by path ("collection/id", nested as deep as the paths go), objects are stored through their fields,
// and snapshot listeners hear every change on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
	private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
	final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
	final List<Registration> listeners = new ArrayList<>();
	private final Handler main = new Handler(Looper.getMainLooper());

	public static FirebaseFirestore getInstance() { return INSTANCE; }

	public CollectionReference collection(String path) { return new CollectionReference(this, path); }

	public DocumentReference document(String path) { return new DocumentReference(this, path); }

	public WriteBatch batch() { return new WriteBatch(this); }

	/** Tells every listener whose document or collection holds one of the changed paths. */
	synchronized void changed(Collection<String> paths) {
		for (Registration r : listeners) {
			for (String p : paths) {
				if (r.path.equals(r.collection ? p.substring(0, Math.max(0, p.lastIndexOf('/'))) : p)) {
					fire(r);
					break;
				}
			}
		}
	}

	synchronized void fire(final Registration r) {
		final Object snapshot = r.collection ? new Query(this, r.path).snapshot() : new DocumentReference(this, r.path).snapshot();
		main.post(() -> { if (listeners.contains(r)) r.listener.onEvent(snapshot, null); });
	}

	static final class Registration implements ListenerRegistration {
		final FirebaseFirestore db;
		final String path;
		final boolean collection;
		final EventListener listener;

		Registration(FirebaseFirestore db, String path, boolean collection, EventListener listener) {
			this.db = db;
			this.path = path;
			this.collection = collection;
			this.listener = listener;
			synchronized (db) { db.listeners.add(this); }
			db.fire(this);
		}

		@Override
		public void remove() { synchronized (db) { db.listeners.remove(this); } }
	}

	/** Turns a value into what the store keeps: plain values as they are, maps and lists copied, other objects as maps of their fields. */
	static Object encode(Object v) {
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date) return v;
		if (v instanceof Enum) return ((Enum<?>) v).name();
		if (v instanceof Map) {
			final Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), encode(e.getValue()));
			return m;
		}
		if (v instanceof Collection) {
			final List<Object> l = new ArrayList<>();
			for (Object o : (Collection<?>) v) l.add(encode(o));
			return l;
		}
		final Map<String, Object> m = new LinkedHashMap<>();
		try {
			for (Field f : fields(v.getClass())) m.put(f.getName(), encode(f.get(v)));
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		return m;
	}

	/** Builds an object of the given class (it needs a no-argument constructor) from a stored map. */
	@SuppressWarnings("unchecked")
	static <T> T decode(Map<String, Object> data, Class<T> type) {
		try {
			final java.lang.reflect.Constructor<T> c = type.getDeclaredConstructor();
			c.setAccessible(true);
			final T o = c.newInstance();
			for (Field f : fields(type)) {
				final Object v = data.get(f.getName());
				if (v != null) f.set(o, convert(v, f.getType()));
			}
			return o;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Could not deserialize object of " + type.getName(), e);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object convert(Object v, Class<?> t) {
		if (v instanceof Number) {
			final Number n = (Number) v;
			if (t == int.class || t == Integer.class) return n.intValue();
			if (t == long.class || t == Long.class) return n.longValue();
			if (t == double.class || t == Double.class) return n.doubleValue();
			if (t == float.class || t == Float.class) return n.floatValue();
			if (t == Date.class) return new Date(n.longValue());
		}
		if (t.isEnum() && v instanceof String) return Enum.valueOf((Class) t, (String) v);
		if (v instanceof Map && !Map.class.isAssignableFrom(t) && t != Object.class) return decode((Map<String, Object>) v, t);
		return v;
	}

	private static List<Field> fields(Class<?> c) {
		final List<Field> l = new ArrayList<>();
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic()) continue;
				f.setAccessible(true);
				l.add(f);
			}
		}
		return l;
	}
}
