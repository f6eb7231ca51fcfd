/*
 * Bolts continuation that hands the completed previous task and the captured context to
 * GuideConfig.importPoiRelations and returns that call's result as its own.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;

/** Imports the relations between pois. */
public final class GuideManager implements Continuation<Object, Object> {
	private final BindContext context;

	public GuideManager(BindContext context) {
		this.context = context;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.importPoiRelations(context, task);
	}
}
