/*
 * Builds integer cache keys from a pair of strings using the same 31-based scheme as hashCode.
 * register(first, second) therefore equals the hashCode of an instance whose code is
 * first.hashCode() and whose label is second. register also stores the label's characters and the
 * first part's hash under that key in two maps of the shared a_2 instance.
 */
package org.mapsforge.geo;

import org.mapsforge.b.a.a_2;

import java.io.Serializable;

public final class CacheKey implements Serializable{

	/**
	 * String.hashCode() of the first part
	 */
	public int code;

	public String label;

	public static int hashOf(String first,String second){
		return combineHash(first != null ? first.hashCode() : -1,second);
	}

	/**
	 * A null first part is passed as -1 and mapped to 0, the same as a first part whose hash
	 * really is -1. With both parts null the result is 31 × 31 = 961.
	 */
	private static int combineHash(int firstHash,String second){
		return 31 * (31 + (firstHash == -1 ? 0 : firstHash)) + (second != null ? second.hashCode() : 0);
	}

	/**
	 * Registers the label and the hash of the first part under the combined key.
	 *
	 * @param first first part
	 * @param second label
	 * @return the combined key
	 */
	public static int register(String first, String second) {
		final int prehash = first != null ? first.hashCode() : -1;

		final int key = combineHash(prehash,second);
		final a_2 r = a_2.c();
		// second must not be null here, because toCharArray would throw.
		r.a.put(key, second.toCharArray());
		r.b_3.put(key, prehash);
		return key;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result	+ (code == -1 ? 0 : code);
		result = prime * result	+ ((label == null) ? 0 : label.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof CacheKey))
			return false;
		CacheKey other = (CacheKey) obj;

		// When code is -1, labels are ignored, so two keys with code -1 are equal whatever their
		// labels.
		if (code == -1) {
			if (other.code != code)
				return false;
		} else {
			if (code != other.code)
				return false;

			if (label == null) {
				if (other.label != null)
					return false;
			} else if (!label.equals(other.label))
				return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return "key=" + code + ", value=";
	}

}
