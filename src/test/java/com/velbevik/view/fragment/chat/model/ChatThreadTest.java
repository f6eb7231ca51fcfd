/*
 * Runs ChatThread against the Firestore instance under Robolectric, with users under
 * apps/aruba/users and threads and their messages under apps/aruba/threads. createThread makes a
 * group thread for a voyage and captures the new document id in the completion listener. It then
 * idles the main looper so the listener runs before the id is read. The tests read the user's
 * threads map back, add a message and read it back, and check the thread's last-created and
 * last-read markers.
 */
package com.velbevik.view.fragment.chat.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.velbevik.view.fragment.tagged.TaggedMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ChatThreadTest {

	private final FirebaseFirestore db = FirebaseFirestore.getInstance();

	/**
	 * The thread starts with an empty id, and the id Firestore assigns comes from the task result;
	 * the method returns null if the listener never ran.
	 */
	private String createThread(String voyageId, String me, String leader) {
		AtomicReference<String> id = new AtomicReference<>();
		ChatThread.createChatThread(new ChatThread("", new Date(), voyageId, "Group", false, null), me, leader, db,
				task -> id.set(task.getResult().getId()));
		shadowOf(Looper.getMainLooper()).idle();
		return id.get();
	}

	@Test
	public void groupMessageIsWrittenAndReadBack() throws Exception {
		// The member and the leader both get user documents, and the second test shows what a
		// missing leader document changes.
		db.collection("apps/aruba/users").document("u1").set(new User("Ann", "Lee", "ann", "u1", null));
		db.collection("apps/aruba/users").document("tl").set(new User("Tom", "Ray", "tom", "tl", null));
		String threadId = createThread("v1", "u1", "tl");

		User me = db.collection("apps/aruba/users").document("u1").get().getResult().toObject(User.class);
		// The member's threads map is keyed by voyage id and then by thread id and holds 1;
		// Firestore hands whole numbers back as Long, so the value is read through Number.
		assertEquals(1L, ((Number) me.threads.get("v1").get(threadId)).longValue());

		// add assigns the message id, so the looper is idled before the DocumentReference is taken
		// from the task.
		Task<DocumentReference> sending = db.collection("apps/aruba/threads/" + threadId + "/messages")
				.add(new MessageInfo("Meet at the port", "u1", false, 0, new Date()));
		shadowOf(Looper.getMainLooper()).idle();
		DocumentReference sent = sending.getResult();
		QuerySnapshot read = db.collection("apps/aruba/threads/" + threadId + "/messages").get().getResult();
		DocumentSnapshot doc = read.getDocuments().get(0);
		// TaggedMessage pairs the document id, kept as its tag, with the decoded MessageInfo, so
		// the tag must equal the id that add produced.
		TaggedMessage message = new TaggedMessage(doc.getId(), doc.toObject(MessageInfo.class));
		assertEquals("Meet at the port", message.text);
		assertEquals("u1", message.creatorID);
		assertEquals(sent.getId(), message.tag);

		// updateLastCreatedMessage writes the message id both as the thread's lastCreatedMessage
		// and as the sender's lastReadMessage inside the users map.
		ChatThread.updateLastCreatedMessage(message.tag, "u1", threadId, db);
		Map<String, Object> thread = db.document("apps/aruba/threads/" + threadId).get().getResult().getData();
		assertEquals(message.tag, thread.get("lastCreatedMessage"));
		assertEquals(message.tag, ((Map<?, ?>) ((Map<?, ?>) thread.get("users")).get("u1")).get("lastReadMessage"));
	}

	@Test
	public void threadIsNotJoinedWhenTheLeaderHasNoUserDocument() throws Exception {
		db.collection("apps/aruba/users").document("u2").set(new User("Bo", "Li", "bo", "u2", null));
		// With no user document for the leader, the thread document is still created but the
		// member's threads field stays null.
		String threadId = createThread("v2", "u2", "missing");

		assertTrue(db.document("apps/aruba/threads/" + threadId).get().getResult().exists());
		assertNull(db.collection("apps/aruba/users").document("u2").get().getResult().toObject(User.class).threads);
	}
}
