/*
 * Fieldless protobuf lite message: a single immutable default instance is made at class load, and
 * the parser and builder both start from it.
 */
package com.google.ops.mutation;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class Transform extends FieldlessMessage<Transform, Transform.Builder> {
	private static final Transform DEFAULT_INSTANCE;
	static {
		DEFAULT_INSTANCE = new Transform();
		DEFAULT_INSTANCE.makeImmutable();
	}

	private Transform() {
	}

	public static Transform getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public static Parser<Transform> parser() {
		return DEFAULT_INSTANCE.getParserForType();
	}

	@Override
	Transform newMessage() {
		// A new, empty message each time the library asks for a mutable instance.
		return new Transform();
	}

	@Override
	Builder newMessageBuilder() {
		return new Builder();
	}

	@Override
	Transform defaultMessage() {
		return DEFAULT_INSTANCE;
	}

	public static final class Builder extends GeneratedMessageLite.Builder<Transform, Builder> {
		private Builder() {
			super(DEFAULT_INSTANCE);
		}
	}
}
