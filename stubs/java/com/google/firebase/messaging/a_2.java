// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging), with the names the code calls:
// a() is the instance, a(topic) subscribes to a topic (kept in a set).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class a_2 {
	private static final a_2 INSTANCE = new a_2();
	private final Set<String> topics = new HashSet<>();

	public static a_2 a() { return INSTANCE; }

	public Task<Void> a(String topic) {
		topics.add(topic);
		return Tasks.forResult(null);
	}
}
