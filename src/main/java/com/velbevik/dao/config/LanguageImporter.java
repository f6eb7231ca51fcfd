/*
 * Bolts continuation that passes the completed previous task and the captured context to
 * GuideConfig.importLanguageConf, and that call's return value becomes this step's result.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;

/** Imports the guide's language configuration. */
public final class LanguageImporter implements Continuation<Object, Object> {
	private final BindContext context;

	public LanguageImporter(BindContext context) {
		this.context = context;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.importLanguageConf(context, task);
	}
}
