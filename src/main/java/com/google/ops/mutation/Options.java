/*
 * Fieldless protobuf lite message with one shared, immutable default instance built at class load;
 * parsing and building start from it, and anything parsed survives only as unknown fields.
 */
package com.google.ops.mutation;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class Options extends FieldlessMessage<Options, Options.Builder> {
	private static final Options DEFAULT_INSTANCE;
	static {
		DEFAULT_INSTANCE = new Options();
		DEFAULT_INSTANCE.makeImmutable();
	}

	private Options() {
	}

	public static Options getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public static Parser<Options> parser() {
		// The parser comes from FieldlessMessage's GET_PARSER case, built around this default
		// instance.
		return DEFAULT_INSTANCE.getParserForType();
	}

	@Override
	Options newMessage() {
		return new Options();
	}

	@Override
	Builder newMessageBuilder() {
		return new Builder();
	}

	@Override
	Options defaultMessage() {
		return DEFAULT_INSTANCE;
	}

	public static final class Builder extends GeneratedMessageLite.Builder<Options, Builder> {
		private Builder() {
			super(DEFAULT_INSTANCE);
		}
	}
}
