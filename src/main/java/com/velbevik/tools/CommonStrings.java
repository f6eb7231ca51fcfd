package com.velbevik.tools;

public final class CommonStrings {
	public static final String EMPTY = "";
	/** Icon-font glyph shown for a subject without a symbol of its own. */
	public static final String DEFAULT_SYMBOL = "r";
}
