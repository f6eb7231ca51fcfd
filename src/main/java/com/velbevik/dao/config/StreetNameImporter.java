/*
 * Continuation in a bolts chain that passes the captured sku, context and ConfigFile, plus the
 * finished previous task, to GuideConfig.importStreetNames. Whatever that call returns becomes
 * this step's result.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;

/** Imports the street names. */
public final class StreetNameImporter implements Continuation<Object, Object> {
	private final String sku;
	private final BindContext context;
	private final ConfigFile file;

	public StreetNameImporter(String sku, BindContext context, ConfigFile file) {
		this.sku = sku;
		this.context = context;
		this.file = file;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.importStreetNames(sku, context, file, task);
	}
}
