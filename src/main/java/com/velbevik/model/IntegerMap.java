package com.velbevik.model;

import java.util.HashMap;

/** Counts by id; an id never put counts 0. */
public class IntegerMap extends HashMap<Integer, Integer> {
	public int getValue(int key) {
		Integer value = get(key);
		return value != null ? value : 0;
	}
}
