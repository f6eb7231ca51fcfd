/*
 * Bolts continuation that hands the completed previous task and the captured context to
 * GuideConfig.importArticles, whose return value becomes this step's result.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;

/** Imports the articles. */
public final class CityAreaBinder implements Continuation<Object, Object> {
	private final BindContext context;

	public CityAreaBinder(BindContext context) {
		this.context = context;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.importArticles(context, task);
	}
}
