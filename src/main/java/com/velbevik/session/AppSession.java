package com.velbevik.session;

import com.velbevik.constants.ActionType;

/** What the user is doing in this process: the action the browser lists were opened for. */
public final class AppSession {
	private static final AppSession INSTANCE = new AppSession();

	public ActionType currentAction;

	public static AppSession getInstance() {
		return INSTANCE;
	}
}
