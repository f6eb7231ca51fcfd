package com.velbevik.view.menu;

/** What a place list asks of its dialog. */
public final class ListCallbacks {

	private ListCallbacks() {
	}

	public interface DataReadyListener {

		void onDataReady();
	}
}
