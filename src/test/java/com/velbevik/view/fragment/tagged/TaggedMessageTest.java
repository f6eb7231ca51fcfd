/*
 * Checks TaggedMessage equality: tags that differ only in letter case make two messages equal even
 * when every MessageInfo field differs, while a null tag makes them unequal.
 */
package com.velbevik.view.fragment.tagged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.velbevik.view.fragment.chat.model.MessageInfo;

import org.junit.Test;

import java.util.Date;

public class TaggedMessageTest {

	@Test
	public void messagesAreTheSameByTagIgnoringCaseAndText() {
		TaggedMessage a = new TaggedMessage("AbC", new MessageInfo("hello", "u1", true, 0, new Date(1)));
		TaggedMessage b = new TaggedMessage("abc", new MessageInfo("other", "u2", false, 1, new Date(2)));
		assertEquals(a, b);
		assertNotEquals(a, new TaggedMessage(null, new MessageInfo("hello", "u1", true, 0, new Date(1))));
	}
}
