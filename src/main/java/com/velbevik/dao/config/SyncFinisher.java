/*
 * Bolts continuation that forwards every captured value and the finished previous task to the
 * static GuideConfig.runMainSync and returns that call's result. The main-pass and
 * server-reachable flags are held twice, once plain and once prefixed with cities, and each copy
 * goes to runMainSync as its own argument.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.CancelCheck;
import java.util.HashMap;

/** Downloads the main file, then the cities. */
public final class SyncFinisher implements Continuation<Object, Object> {
	private final GuideConfig config;
	private final CancelCheck check;
	private final HashMap records;
	private final String sku;
	private final String sessionToken;
	private final BindContext context;
	private final boolean isMainPass;
	/**
	 * Has the same type as isMainPass and sits next to it in the constructor, so arguments swapped
	 * at a call site still compile. Each flag is passed to runMainSync only in its own position.
	 */
	private final boolean citiesMainPass;
	private final boolean isServerReachable;
	private final boolean isPreshow;
	private final boolean citiesServerReachable;
	private final boolean citiesLocalOnly;
	private final DownloadItem item;
	private final String service;
	/**
	 * Held by reference, not copied, so anything runMainSync writes into this array is visible to
	 * the code that built this step and to every other step sharing it.
	 */
	private final double[] totalEstimate;

	public SyncFinisher(GuideConfig config, CancelCheck check, HashMap records, String sku, String sessionToken, BindContext context, boolean isMainPass, boolean citiesMainPass, boolean isServerReachable, boolean isPreshow, boolean citiesServerReachable, boolean citiesLocalOnly, DownloadItem item, String service, double[] totalEstimate) {
		this.config = config;
		this.check = check;
		this.records = records;
		this.sku = sku;
		this.sessionToken = sessionToken;
		this.context = context;
		this.isMainPass = isMainPass;
		this.citiesMainPass = citiesMainPass;
		this.isServerReachable = isServerReachable;
		this.isPreshow = isPreshow;
		this.citiesServerReachable = citiesServerReachable;
		this.citiesLocalOnly = citiesLocalOnly;
		this.item = item;
		this.service = service;
		this.totalEstimate = totalEstimate;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return GuideConfig.runMainSync(config, check, records, sku, sessionToken, context, isMainPass, citiesMainPass, isServerReachable, isPreshow, citiesServerReachable, citiesLocalOnly, item, service, totalEstimate, task);
	}
}
