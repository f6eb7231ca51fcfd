/*
 * Fieldless protobuf lite message whose one immutable default instance is built at class load; its
 * parser and builders start from that instance, and each mutable instance the library asks for is
 * a fresh empty one.
 */
package com.google.ops.mutation;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class Condition extends FieldlessMessage<Condition, Condition.Builder> {
	private static final Condition DEFAULT_INSTANCE;
	static {
		DEFAULT_INSTANCE = new Condition();
		// Frozen before getDefaultInstance or the parser can hand it out.
		DEFAULT_INSTANCE.makeImmutable();
	}

	private Condition() {
	}

	public static Condition getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public static Parser<Condition> parser() {
		return DEFAULT_INSTANCE.getParserForType();
	}

	@Override
	Condition newMessage() {
		return new Condition();
	}

	@Override
	Builder newMessageBuilder() {
		return new Builder();
	}

	@Override
	Condition defaultMessage() {
		return DEFAULT_INSTANCE;
	}

	public static final class Builder extends GeneratedMessageLite.Builder<Condition, Builder> {
		private Builder() {
			super(DEFAULT_INSTANCE);
		}
	}
}
