/*
 * Fieldless protobuf lite message holding one immutable default instance, made at class load, from
 * which its parser and builders start.
 */
package com.google.ops.mutation;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class Update extends FieldlessMessage<Update, Update.Builder> {
	private static final Update DEFAULT_INSTANCE;
	static {
		DEFAULT_INSTANCE = new Update();
		DEFAULT_INSTANCE.makeImmutable();
	}

	private Update() {
	}

	public static Update getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public static Parser<Update> parser() {
		return DEFAULT_INSTANCE.getParserForType();
	}

	@Override
	Update newMessage() {
		// A fresh empty message, never the shared default, for the library to fill.
		return new Update();
	}

	@Override
	Builder newMessageBuilder() {
		return new Builder();
	}

	@Override
	Update defaultMessage() {
		return DEFAULT_INSTANCE;
	}

	public static final class Builder extends GeneratedMessageLite.Builder<Update, Builder> {
		private Builder() {
			super(DEFAULT_INSTANCE);
		}
	}
}
