/*
 * Bolts continuation that passes the captured context and sku, together with the finished previous
 * task, to GuideConfig.finishGuideUpdate and returns that call's result.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;

/** Ends the update of the guide's configuration. */
public final class GroupInfo implements Continuation<Object, Object> {
	private final BindContext context;
	private final String sku;

	public GroupInfo(BindContext context, String sku) {
		this.context = context;
		this.sku = sku;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.finishGuideUpdate(context, sku, task);
	}
}
