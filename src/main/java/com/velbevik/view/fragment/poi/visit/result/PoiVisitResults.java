package com.velbevik.view.fragment.poi.visit.result;

/** Results of the per-POI visit checks that list rows run in the background. */
public final class PoiVisitResults {

	/** Whether the POI can be visited on the checked dates. */
	public static final class PoiVisitResult {
		public int poiId;
		public boolean available;
	}
}
