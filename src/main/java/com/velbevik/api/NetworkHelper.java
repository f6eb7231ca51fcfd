package com.velbevik.api;

import android.content.Context;

import com.velbevik.core.AppPaths;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.io.File;

/**
 * Fetches the content update files of a guide (labels, images, city POIs, restaurants, user
 * images) into the import directory, where the database update picks them up.
 */
public final class NetworkHelper {

	private static final String BASE_URL = "https://update.guideservice.example/content/";

	private final Context context;

	private boolean silent;

	private volatile boolean enabled = true;

	public NetworkHelper(Context context, TripDao db) {
		this.context = context.getApplicationContext();
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void release() {
		enabled = false;
	}

	public void load() {
		new File(AppPaths.getInstance(context).getImportDir()).mkdirs();
	}

	/**
	 * Drops the files of an earlier fetch.
	 */
	public void reset() {
		AppUtils.deleteDirectory(new File(AppPaths.getInstance(context).getImportDir()));
		load();
	}

	public boolean updateImages() {
		return fetch("all", "images");
	}

	public boolean updateLabels() {
		return fetch("all", "labels");
	}

	public boolean updateCityPois(String sku) {
		return fetch(sku, "pois");
	}

	public boolean updateRestaurants(String sku) {
		return fetch(sku, "restaurants");
	}

	public boolean updateUserImages(String sku) {
		return fetch(sku, "user_images");
	}

	public void processCity(String sku) {
		fetch(sku, "city");
	}

	public void processGuide(String sku) {
		fetch(sku, "guide");
	}

	public void processPois(String sku) {
		updateCityPois(sku);
	}

	/**
	 * Saves BASE_URL/sku/name.json as importDir/sku/name.json. False when stopped, offline or failed.
	 */
	private boolean fetch(String sku, String name) {
		if (!enabled || AppUtils.isBlank(sku) || !AndroidUtils.isNetworkConnected(context)) {
			return false;
		}
		File dir = new File(AppPaths.getInstance(context).getImportDir(), sku);
		dir.mkdirs();
		boolean ok = Downloader.saveFileFromUrl(BASE_URL + sku + "/" + name + ".json", new File(dir, name + ".json").getPath(), context);
		return ok && enabled;
	}
}
