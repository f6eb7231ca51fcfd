package com.velbevik.config;

import com.velbevik.constants.BrowserSection;

/** The browser section the POI screens were opened from. */
public final class AppConfig {
	private static final AppConfig INSTANCE = new AppConfig();

	public BrowserSection browserSection;

	public static AppConfig getInstance() {
		return INSTANCE;
	}
}
