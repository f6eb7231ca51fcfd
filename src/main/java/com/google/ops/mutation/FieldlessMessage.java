/*
 * Base for protobuf lite messages with no declared fields: parsing keeps every field it reads as
 * an unknown field, and serializing writes those back unchanged. Subclasses supply a new message,
 * a new builder and their default instance, which dynamicMethod returns to the library for each
 * request.
 */
package com.google.ops.mutation;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

/**
 * A message of this package whose fields this app never reads: what it receives is kept as unknown
 * fields and written back unchanged.
 */
abstract class FieldlessMessage<M extends FieldlessMessage<M, B>, B extends GeneratedMessageLite.Builder<M, B>>
		extends GeneratedMessageLite<M, B> {
	abstract M newMessage();

	abstract B newMessageBuilder();

	abstract M defaultMessage();

	@Override
	public void writeTo(CodedOutputStream output) throws IOException {
		unknownFields.writeTo(output);
	}

	@Override
	public int getSerializedSize() {
		// -1 marks the size as not yet computed; after the first call the cached value is
		// returned.
		if (memoizedSerializedSize == -1) {
			memoizedSerializedSize = unknownFields.getSerializedSize();
		}
		return memoizedSerializedSize;
	}

	@Override
	protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
		switch (method) {
			case NEW_MUTABLE_INSTANCE:
				return newMessage();
			case IS_INITIALIZED:
				// Any non-null result is read as initialized; with no fields, none can be missing.
				return defaultMessage();
			case MAKE_IMMUTABLE:
				return null;
			case NEW_BUILDER:
				return newMessageBuilder();
			case VISIT:
				return this;
			case MERGE_FROM_STREAM: {
				CodedInputStream input = (CodedInputStream) arg0;
				try {
					int tag;
					// Reads tags until end of input (tag 0) or until parseUnknownField returns
					// false, keeping each field as an unknown one.
					while ((tag = input.readTag()) != 0 && parseUnknownField(tag, input)) {
					}
				} catch (InvalidProtocolBufferException e) {
					throw new RuntimeException(e.setUnfinishedMessage(this));
				} catch (IOException e) {
					// Other I/O errors become the same protocol-buffer exception, carrying the
					// partly read message.
					throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
				}
				return defaultMessage();
			}
			case GET_DEFAULT_INSTANCE:
				return defaultMessage();
			case GET_PARSER:
				return new DefaultInstanceBasedParser<M>(defaultMessage());
		}
		throw new UnsupportedOperationException();
	}
}
