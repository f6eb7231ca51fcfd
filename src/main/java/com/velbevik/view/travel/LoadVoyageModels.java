package com.velbevik.view.travel;

/** What the voyage load screen shows. */
final class LoadVoyageModels {

	private LoadVoyageModels() {
	}

	/** The user's name, the group logo and the days left before the next voyage. */
	static final class VoyageInfo {
		String userName;
		String logoFileName;
		String logoUrl;
		String daysLeftText;
	}
}
