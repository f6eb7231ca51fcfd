package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;

/** Imports the texts of the guide pois in one language. */
public final class TripClauses implements Continuation<Object, Object> {
	private final BindContext context;

	public TripClauses(BindContext context) {
		this.context = context;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.importGuidePoiLanguage(context, task);
	}
}
