package com.velbevik.view.fragment.travel;

import java.util.HashMap;
import java.util.Map;

/** Pull distance of the trip lists and their scroll positions, kept while the app runs. */
final class Settings2 {

	static final int refreshTriggerDistance = 300;

	private static final Map<String, Integer> scrollPositions = new HashMap<>();

	private Settings2() {
	}

	static synchronized void saveScrollPosition(String key, int position) {
		scrollPositions.put(key, position);
	}

	static synchronized int getScrollPosition(String key) {
		Integer position = scrollPositions.get(key);
		return position == null ? 0 : position;
	}

	static synchronized void clearScrollPosition(String key) {
		scrollPositions.remove(key);
	}
}
