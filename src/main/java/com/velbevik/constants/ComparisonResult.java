package com.velbevik.constants;

/** Results of compareTo, under their Foundation names. */
public enum ComparisonResult {
	NSOrderedAscending(-1),
	NSOrderedSame(0),
	NSOrderedDescending(1);

	public final int value;

	ComparisonResult(int value) {
		this.value = value;
	}
}
