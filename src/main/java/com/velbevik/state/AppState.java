package com.velbevik.state;

import com.velbevik.constants.BrowseSource;

/** Flags handed from one screen to the next within the process. */
public final class AppState {
	private static final AppState INSTANCE = new AppState();

	public boolean editMode;
	public BrowseSource browseSource;

	public static AppState getInstance() {
		return INSTANCE;
	}
}
