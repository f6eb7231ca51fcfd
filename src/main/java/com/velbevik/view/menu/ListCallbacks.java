package com.velbevik.view.menu;

/** What a list dialog tells its host about its data. */
public final class ListCallbacks {

	public interface DataReadyListener {
		void onDataReady();
	}

	private ListCallbacks() {
	}
}
