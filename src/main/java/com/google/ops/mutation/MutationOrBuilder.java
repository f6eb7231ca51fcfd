/*
 * Marker interface over protobuf lite's message-or-builder contract, adding nothing.
 */
package com.google.ops.mutation;

import com.google.protobuf.MessageLiteOrBuilder;

public interface MutationOrBuilder extends MessageLiteOrBuilder {
}
