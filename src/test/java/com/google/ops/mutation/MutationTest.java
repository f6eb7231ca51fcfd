/*
 * Round-trips the generated Mutation and Update protocol buffer messages through their byte
 * encoding and checks which operation the oneof reports.
 */
package com.google.ops.mutation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MutationTest {
	@Test
	public void oneofKeepsTheLastOperationAndSurvivesTheWire() throws Exception {
		// Update and delete share the operation oneof, so setting delete after update replaces it,
		// while options sits outside the oneof and is kept.
		Mutation m = Mutation.newBuilder()
				.setUpdate(Update.getDefaultInstance())
				.setDelete("trips/7")
				.setOptions(Options.getDefaultInstance())
				.build();
		assertEquals(Mutation.OperationCase.DELETE, m.getOperationCase());

		Mutation back = Mutation.parser().parseFrom(m.toByteArray());
		assertEquals(Mutation.OperationCase.DELETE, back.getOperationCase());
		assertEquals("trips/7", back.getDelete());
		assertTrue(back.hasOptions());
		assertFalse(back.hasCondition());
		assertEquals(m.getSerializedSize(), back.toByteArray().length);
	}

	@Test
	public void unknownFieldsOfASiblingAreKept() throws Exception {
		// field 1, varint 150
		byte[] wire = {0x08, (byte) 0x96, 0x01};
		Update u = Update.parser().parseFrom(wire);
		assertEquals(3, u.getSerializedSize());
		// Nesting the parsed Update in a Mutation and parsing again must keep all three input
		// bytes, as the size check after the round trip shows.
		Mutation back = Mutation.parser().parseFrom(Mutation.newBuilder().setUpdate(u).build().toByteArray());
		assertEquals(Mutation.OperationCase.UPDATE, back.getOperationCase());
		assertEquals(3, back.getUpdate().getSerializedSize());
	}
}
