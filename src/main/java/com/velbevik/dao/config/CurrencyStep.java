/*
 * Bolts continuation that passes the completed previous task and the captured context to
 * GuideConfig.importCurrency and returns that call's result as its own.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;

/** Imports the currencies. */
public final class CurrencyStep implements Continuation<Object, Object> {
	private final BindContext context;

	public CurrencyStep(BindContext context) {
		this.context = context;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.importCurrency(context, task);
	}
}
