// Stand-in for the legacy Google Places API (play-services-places, not served): the place type predictions are limited to.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
	private final int typeFilter;

	AutocompleteFilter(int typeFilter) { this.typeFilter = typeFilter; }

	public int getTypeFilter() { return typeFilter; }

	public static final class Builder {
		private int typeFilter;

		public Builder setTypeFilter(int typeFilter) { this.typeFilter = typeFilter; return this; }

		public AutocompleteFilter build() { return new AutocompleteFilter(typeFilter); }
	}
}
