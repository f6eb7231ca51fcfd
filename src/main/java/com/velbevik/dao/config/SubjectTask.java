/*
 * Bolts continuation that forwards the GuideConfig, download records, session token, context, sku,
 * cancel check, download item, service name and estimate array it captured, plus the finished
 * previous task, to the static GuideConfig.syncConfigurations and returns that call's result.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.CancelCheck;
import java.util.HashMap;

/** Downloads and imports the guide-wide configuration files. */
public final class SubjectTask implements Continuation<Object, Object> {
	private final GuideConfig config;
	private final HashMap records;
	private final String sessionToken;
	private final BindContext context;
	private final String sku;
	private final CancelCheck check;
	private final DownloadItem item;
	private final String service;
	/**
	 * Shared by reference, as is the records map, so any changes syncConfigurations makes to
	 * either reach every other holder of the same objects.
	 */
	private final double[] totalEstimate;

	public SubjectTask(GuideConfig config, HashMap records, String sessionToken, boolean isPreshow, BindContext context, boolean isServerReachable, String sku, CancelCheck check, DownloadItem item, String service, double[] totalEstimate) {
		this.config = config;
		this.records = records;
		this.sessionToken = sessionToken;
		this.context = context;
		this.sku = sku;
		this.check = check;
		this.item = item;
		this.service = service;
		this.totalEstimate = totalEstimate;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.syncConfigurations(config, records, sessionToken, context, sku, check, item, service, totalEstimate, task);
	}
}
