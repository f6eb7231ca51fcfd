package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;

/** Replaces the voyages with those of the main file. */
public final class MainImporter implements Continuation<Object, Object> {
	private final BindContext context;

	public MainImporter(BindContext context) {
		this.context = context;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.storeVoyage(context, task);
	}
}
