package com.velbevik.tools;

/** Marks a traced section; the tags only tell the call sites apart. */
public final class Diagnostics {
	public Diagnostics() {
	}

	public Diagnostics(char tag) {
	}

	public Diagnostics(byte tag) {
	}

	public Diagnostics(short tag) {
	}

	public Diagnostics(int tag) {
	}
}
