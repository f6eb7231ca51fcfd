/*
 * Continuation in a bolts chain that hands the completed previous task, the captured context and
 * the cancel check to GuideConfig.importLanguage. Whatever that call returns becomes this step's
 * result.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.services.CancelCheck;

/** Imports a language file of the guide. */
public final class CurrencyStep2 implements Continuation<Object, Object> {
	private final BindContext context;
	private final CancelCheck check;

	public CurrencyStep2(BindContext context, CancelCheck check) {
		this.context = context;
		this.check = check;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.importLanguage(context, check, task);
	}
}
