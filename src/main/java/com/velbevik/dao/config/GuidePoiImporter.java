package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;

/** Imports the pois of the guide that belong to no city. */
public final class GuidePoiImporter implements Continuation<Object, Object> {
	private final BindContext context;

	public GuidePoiImporter(BindContext context) {
		this.context = context;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.importGuidePois(context, task);
	}
}
