package com.velbevik.constants;

/** Where a browse started from. */
public enum BrowseSource {
	GUIDE
}
