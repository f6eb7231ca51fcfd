// Stand-in for Google Analytics (play-services-analytics-impl, not served): keeps the hits and fields it is given; nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final Map<String, String> fields = new HashMap<>();
	private final List<Map<String, String>> hits = new ArrayList<>();

	public void set(String key, String value) { fields.put(key, value); }

	public void send(Map<String, String> hit) {
		final Map<String, String> h = new HashMap<>(fields);
		h.putAll(hit);
		hits.add(h);
	}
}
