package com.velbevik.view;

import android.content.Context;

import com.velbevik.tools.AndroidUtils;

import java.util.HashMap;

/** Values kept only while the app runs (list scroll positions, the article being read), and the screen facts the lists use. */
public final class SessionPrefs {

	private static final HashMap<String, Integer> values = new HashMap<String, Integer>();

	/** The pull distance that starts a refresh: 120 dp in pixels. */
	public final int swipeRefreshDistance;
	private final boolean highResolution;

	public SessionPrefs(final Context context) {
		highResolution = AndroidUtils.isHighResolution(context.getResources());
		swipeRefreshDistance = (int) (120 * context.getResources().getDisplayMetrics().density);
	}

	public boolean isHighResolution() {
		return highResolution;
	}

	/** -1 when nothing is stored under key. */
	public int getInt(final String key) {
		synchronized (values) {
			final Integer value = values.get(key);
			return value == null ? -1 : value;
		}
	}

	public void putInt(final String key, final int value) {
		synchronized (values) {
			values.put(key, value);
		}
	}

	public void remove(final String key) {
		synchronized (values) {
			values.remove(key);
		}
	}

	/** Forgets every value of the run. */
	public void clear() {
		synchronized (values) {
			values.clear();
		}
	}
}
