/*
 * Models a protocol buffer lite message that holds at most one operation (an update, a delete
 * string or a transform), plus an optional condition and optional options. The Builder stages
 * changes by calling copyOnWrite and then the message's private setters. writeTo and
 * getSerializedSize read the same fields in the same order. dynamicMethod serves the protobuf
 * runtime: it creates instances and builders, merges messages, parses wire input and hands out a
 * shared parser. operationCase_ and operation_ are shared state that every getter, writer and
 * parser branch reads together, so they must always change as a pair.
 */
package com.google.ops.mutation;

import java.io.IOException;

public  final class Mutation extends
    com.google.protobuf.GeneratedMessageLite<
        Mutation, Mutation.Builder> implements
    MutationOrBuilder {
  /**
   * A case of 0 with a null operation_ means that no operation is set.
   */
  private Mutation() {
    operation_ = null;
  }
  /**
   * The values are 0 (none) or the field number of the active member (1, 2 or 6). The getters cast
   * operation_ according to this value, so setting one without the other would make those casts
   * fail.
   */
  private int operationCase_ = 0;
  // Holds the update, delete string or transform selected by operationCase_.
  private Object operation_;
  /**
   * Each constant's number equals its field number. Numbers 3 and 4 are skipped because condition
   * and options use those field numbers.
   */
  public enum OperationCase
      implements com.google.protobuf.Internal.EnumLite {
    UPDATE(1),
    DELETE(2),
    TRANSFORM(6),
    OPERATION_NOT_SET(0);
    private final int value;
    private OperationCase(int value) {
      this.value = value;
    }

    /**
     * Any unlisted number returns null. For example, 4 gives null. The shown setters only ever
     * store 0, 1, 2 or 6.
     */
    public static OperationCase forNumber(int value) {
      switch (value) {
        case 1: return UPDATE;
        case 2: return DELETE;
        case 6: return TRANSFORM;
        case 0: return OPERATION_NOT_SET;
        default: return null;
      }
    }

    @Override
    public int getNumber() {
      return this.value;
    }
  };

  public OperationCase
  getOperationCase() {
    return OperationCase.forNumber(
        operationCase_);
  }

  /**
   * When another member is active, this returns the default Update rather than null. Callers must
   * use getOperationCase to tell an unset update from an empty one.
   */
  public Update getUpdate() {
    if (operationCase_ == 1) {
       return (Update) operation_;
    }
    return Update.getDefaultInstance();
  }

  /**
   * The new value replaces any operation already held. For example, a stored delete string is
   * dropped once an update is set.
   */
  private void setUpdate(Update value) {
    if (value == null) {
      throw new NullPointerException();
    }
    operation_ = value;
    operationCase_ = 1;
  }

  /**
   * Returns the empty string whenever the delete member is not the active one.
   */
  public String getDelete() {
    java.lang.String s = "";
    if (operationCase_ == 2) {
      s = ((java.lang.String) operation_);
    }
    return s;
  }

  private void setDelete(String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    operationCase_ = 2;
    operation_ = value;
  }

  public Transform getTransform() {
    if (operationCase_ == 6) {
       return (Transform) operation_;
    }
    return Transform.getDefaultInstance();
  }

  /**
   * Only the built message is stored, so later changes to the builder do not reach this message.
   */
  private void setTransform(Transform.Builder builderForValue) {
    operation_ = builderForValue.build();
    operationCase_ = 6;
  }

  private Condition condition_;
  /**
   * Presence is tracked by null, so an empty Condition that has been set still counts as present.
   */
  public boolean hasCondition() {
    return condition_ != null;
  }
  public Condition getCondition() {
    return condition_ == null ? Condition.getDefaultInstance() : condition_;
  }

  private void setCondition(Condition value) {
    if (value == null) {
      throw new NullPointerException();
    }
    condition_ = value;
  }

  private Options options_;
  public boolean hasOptions() {
    return options_ != null;
  }
  public Options getOptions() {
    return options_ == null ? Options.getDefaultInstance() : options_;
  }

  private void setOptions(Options value) {
    if (value == null) {
      throw new NullPointerException();
    }
    options_ = value;
  }

  /**
   * Fields are written in ascending field-number order: 1, 2, 3, 4, 6. Because of operationCase_,
   * at most one of fields 1, 2 and 6 is written.
   */
  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
      throws java.io.IOException {
    if (operationCase_ == 1) {
      output.writeMessage(1, (Update) operation_);
    }
    if (operationCase_ == 2) {
      output.writeString(
          2, getDelete());
    }
    if (condition_ != null) {
      output.writeMessage(3, getCondition());
    }
    if (options_ != null) {
      output.writeMessage(4, getOptions());
    }
    if (operationCase_ == 6) {
      output.writeMessage(6, (Transform) operation_);
    }
  }

  @Override
  public int getSerializedSize() {
    // A value of -1 means the size has not been computed yet. After the first call the cached size
    // is returned without looking at the fields again.
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (operationCase_ == 1) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(1, (Update) operation_);
    }
    if (operationCase_ == 2) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(2, getDelete());
    }
    if (condition_ != null) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(3, getCondition());
    }
    if (options_ != null) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(4, getOptions());
    }
    if (operationCase_ == 6) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(6, (Transform) operation_);
    }
    memoizedSerializedSize = size;
    return size;
  }


  /**
   * Starts from the empty default instance, so every field begins unset.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }


  @Override
  protected final Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new Mutation();
      }
      case IS_INITIALIZED: {
        return DEFAULT_INSTANCE;
      }
      case MAKE_IMMUTABLE: {
        return null;
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case VISIT: {
        // Merges the fields of another message through the visitor.
        com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
        Mutation other = (Mutation) arg1;
        condition_ = visitor.visitMessage(condition_, other.condition_);
        options_ = visitor.visitMessage(options_, other.options_);
        // Dispatch follows the other message's active member and hands the visitor whether this
        // message holds the same case.
        switch (other.getOperationCase()) {
          case UPDATE:
            operation_ = visitor.visitOneofMessage(
                operationCase_ == 1, operation_, other.operation_);
            break;
          case DELETE:
            operation_ = visitor.visitOneofString(
                operationCase_ == 2, operation_, other.operation_);
            break;
          case TRANSFORM:
            operation_ = visitor.visitOneofMessage(
                operationCase_ == 6, operation_, other.operation_);
            break;
          case OPERATION_NOT_SET:
            visitor.visitOneofNotSet(
                operationCase_ != 0);
            break;
        }
        // For a merge, the other message's case is adopted when it is set. For example, if this
        // message holds a delete (2) and the other holds an update (1), the case becomes 1. A case
        // of 0 on the other side leaves this message's case as it is.
        if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
          int value = other.operationCase_;
          if (value != 0) {
            operationCase_ = value;
          }
        }
        return this;
      }
      case MERGE_FROM_STREAM: {
        // Reads the fields from the input stream, then falls through.
        com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
        com.google.protobuf.ExtensionRegistryLite extensionRegistry =
            (com.google.protobuf.ExtensionRegistryLite) arg1;
        try {
          boolean done = false;
          while (!done) {
            // A tag is the field number shifted left by three bits, ORed with the wire type. For
            // example, 10 is 1<<3|2 and 50 is 6<<3|2, both length-delimited. A tag of 0 marks the
            // end of the input.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                // Unknown fields are skipped. skipField returns false on an end-group tag, and
                // parsing stops there.
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
              }
              case 10: {
                Update.Builder subBuilder = null;
                // If an update is already held, the newly read update is merged into it, so
                // repeated occurrences of field 1 combine instead of replacing each other.
                if (operationCase_ == 1) {
                  subBuilder = ((Update) operation_).toBuilder();
                }
                operation_ =
                    input.readMessage(Update.parser(), extensionRegistry);
                if (subBuilder != null) {
                  subBuilder.mergeFrom((Update) operation_);
                  operation_ = subBuilder.buildPartial();
                }
                operationCase_ = 1;
                break;
              }
              case 18: {
                // Input that is not valid UTF-8 raises InvalidProtocolBufferException, which is
                // handled by the catch below.
                java.lang.String s = input.readStringRequireUtf8();
                operationCase_ = 2;
                operation_ = s;
                break;
              }
              case 26: {
                Condition.Builder subBuilder = null;
                // A repeated condition field is merged into the existing condition, as is done for
                // the update.
                if (condition_ != null) {
                  subBuilder = condition_.toBuilder();
                }
                condition_ = input.readMessage(Condition.parser(), extensionRegistry);
                if (subBuilder != null) {
                  subBuilder.mergeFrom(condition_);
                  condition_ = subBuilder.buildPartial();
                }

                break;
              }
              case 34: {
                Options.Builder subBuilder = null;
                // A repeated options field is merged into the existing options in the same way.
                if (options_ != null) {
                  subBuilder = options_.toBuilder();
                }
                options_ = input.readMessage(Options.parser(), extensionRegistry);
                if (subBuilder != null) {
                  subBuilder.mergeFrom(options_);
                  options_ = subBuilder.buildPartial();
                }

                break;
              }
              case 50: {
                Transform.Builder subBuilder = null;
                // A repeated transform field is merged only if the transform is already the active
                // member. A different active member is simply replaced.
                if (operationCase_ == 6) {
                  subBuilder = ((Transform) operation_)
                    .toBuilder();
                }
                operation_ =
                    input.readMessage(Transform.parser(), extensionRegistry);
                if (subBuilder != null) {
                  subBuilder.mergeFrom((Transform) operation_);
                  operation_ = subBuilder.buildPartial();
                }
                operationCase_ = 6;
                break;
              }
            }
          }
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // Parse errors are wrapped in an unchecked exception, with the partly filled message
          // attached for the caller.
          throw new RuntimeException(e.setUnfinishedMessage(this));
        } catch (java.io.IOException e) {
          // Other I/O errors are first turned into InvalidProtocolBufferException so that the
          // partial message can still be attached.
          throw new RuntimeException(
              new com.google.protobuf.InvalidProtocolBufferException(
                  e.getMessage()).setUnfinishedMessage(this));
        }
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        // Creates the shared parser once.
        if (PARSER == null) {
          synchronized (Mutation.class) {
            if (PARSER == null) {
              PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<Mutation>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      }
    }
    throw new UnsupportedOperationException();
  }


  /**
   * A single shared empty message. It is made immutable when the class loads, and it is the
   * starting point for newBuilder and the parser.
   */
  private static final Mutation DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Mutation();
    DEFAULT_INSTANCE.makeImmutable();
  }

  private static volatile com.google.protobuf.Parser<Mutation> PARSER;

  /**
   * Delegates to GET_PARSER through the runtime, so every caller gets the same lazily created
   * parser.
   */
  public static com.google.protobuf.Parser<Mutation> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        Mutation, Builder> implements
      MutationOrBuilder {
    /**
     * The builder begins on the shared default instance. Each setter's copyOnWrite copies it
     * before the first change, so the default itself is never modified.
     */
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * Each setter copies if needed, delegates to the message's private setter (which enforces the
     * null checks), and returns this so calls can be chained.
     */
    public Builder setUpdate(Update value) {
      copyOnWrite();
      ((Mutation) instance).setUpdate(value);
      return this;
    }

    public Builder setDelete(String value) {
      copyOnWrite();
      ((Mutation) instance).setDelete(value);
      return this;
    }

    /**
     * Like the message setter, this stores builderForValue.build(), so the transform is fixed at
     * this call.
     */
    public Builder setTransform(
        Transform.Builder builderForValue) {
      copyOnWrite();
      ((Mutation) instance).setTransform(builderForValue);
      return this;
    }

    public Builder setCondition(Condition value) {
      copyOnWrite();
      ((Mutation) instance).setCondition(value);
      return this;
    }

    public Builder setOptions(Options value) {
      copyOnWrite();
      ((Mutation) instance).setOptions(value);
      return this;
    }
  }
}
