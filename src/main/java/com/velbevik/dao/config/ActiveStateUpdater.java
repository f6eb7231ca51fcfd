/*
 * Bolts continuation that, once the previous task finishes, calls GuideConfig.updateActiveState
 * with the context, both flags and the sku captured at construction. The previous task's result is
 * not read, and the call's return value becomes this step's result.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;

/** Sets which subjects, ancillaries and pois of the guide are active. */
public final class ActiveStateUpdater implements Continuation<Object, Object> {
	private final BindContext context;
	private final boolean isMainVoyage;
	private final boolean isLocalOnly;
	private final String sku;

	public ActiveStateUpdater(BindContext context, boolean isMainVoyage, boolean isLocalOnly, String sku) {
		this.context = context;
		this.isMainVoyage = isMainVoyage;
		this.isLocalOnly = isLocalOnly;
		this.sku = sku;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.updateActiveState(context, isMainVoyage, isLocalOnly, sku);
	}
}
