/*
 * Continuation in a bolts chain: it passes the captured sku, context and preview flag, plus the
 * finished previous task, to GuideConfig.importPreviewPois. That call's return value becomes this
 * step's result.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;

/** Marks the pois shown in the guide's preview. */
public final class GuideNames implements Continuation<Object, Object> {
	private final String sku;
	private final BindContext context;
	private final boolean isPreview;

	public GuideNames(String sku, BindContext context, boolean isPreview) {
		this.sku = sku;
		this.context = context;
		this.isPreview = isPreview;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.importPreviewPois(sku, context, isPreview, task);
	}
}
