package com.velbevik.model;

import java.util.HashMap;

/** Weights by category id; an id never put weighs 0. */
public class ScoreMap extends HashMap<Integer, Double> {
	public Double getValue(int key) {
		Double value = get(key);
		return value != null ? value : 0d;
	}
}
