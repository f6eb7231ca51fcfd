/*
 * Bolts continuation that hands the finished previous task, along with the sku and context
 * captured at construction, to GuideConfig.importArticleLanguage and returns that call's result as
 * the next task's result.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;

/** Imports the article texts in one language. */
public final class AncillaryCleaner implements Continuation<Object, Object> {
	private final String sku;
	private final BindContext context;

	public AncillaryCleaner(String sku, BindContext context) {
		this.sku = sku;
		this.context = context;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.importArticleLanguage(sku, context, task);
	}
}
