package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;

/** Makes the guide's first language its default when it has none. */
public final class DefaultLanguageUpdater implements Continuation<Object, Object> {
	private final BindContext context;
	private final String sku;

	public DefaultLanguageUpdater(BindContext context, String sku) {
		this.context = context;
		this.sku = sku;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.updateDefaultLanguage(context, sku);
	}
}
