package com.velbevik.types;

/** Options of an HTML message dialog: extra is the request code its answer comes back with. */
public final class MessageConfig {
	public int extra;
}
