/*
 * Bolts continuation that hands the completed previous task and the captured context to
 * GuideConfig.importSourceConf and returns that call's result.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;

public final class SourceConfImporter implements Continuation<Object, Object> {
	private final BindContext context;

	public SourceConfImporter(BindContext context) {
		this.context = context;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.importSourceConf(context, task);
	}
}
