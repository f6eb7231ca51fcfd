/*
 * Bolts continuation that, once the previous task ends, runs syncCities on the GuideConfig
 * instance it holds and passes along every captured value unchanged. The previous task's result is
 * not read, and syncCities' return value becomes this step's result.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.CancelCheck;
import java.util.HashMap;

/** Downloads and imports the cities and the other files of the guide. */
public final class CitySyncTask implements Continuation<Object, Object> {
	private final GuideConfig config;
	/**
	 * Raw, untyped map handed to syncCities as is. It is shared by reference, so any entries
	 * syncCities adds or replaces are seen by every other holder of the same map.
	 */
	private final HashMap records;
	private final String[] languages;
	private final String sku;
	private final String sessionToken;
	private final BindContext context;
	private final boolean isPreview;
	private final boolean isMainPass;
	private final boolean isPreshow;
	private final boolean isServerReachable;
	private final boolean isLocalOnly;
	private final CancelCheck check;
	private final DownloadItem item;
	private final String service;
	/**
	 * Held by reference rather than copied, so values syncCities writes into this array are
	 * visible to the code that built this step and to any other step given the same array.
	 */
	private final double[] totalEstimate;

	public CitySyncTask(GuideConfig config, HashMap records, String[] languages, String sku, String sessionToken, BindContext context, boolean isPreview, boolean isMainPass, boolean isPreshow, boolean isServerReachable, boolean isLocalOnly, CancelCheck check, DownloadItem item, String service, double[] totalEstimate) {
		this.config = config;
		this.records = records;
		this.languages = languages;
		this.sku = sku;
		this.sessionToken = sessionToken;
		this.context = context;
		this.isPreview = isPreview;
		this.isMainPass = isMainPass;
		this.isPreshow = isPreshow;
		this.isServerReachable = isServerReachable;
		this.isLocalOnly = isLocalOnly;
		this.check = check;
		this.item = item;
		this.service = service;
		this.totalEstimate = totalEstimate;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return config.syncCities(records, languages, sku, sessionToken, context, isPreview, isMainPass, isPreshow, isServerReachable, isLocalOnly, check, item, service, totalEstimate);
	}
}
