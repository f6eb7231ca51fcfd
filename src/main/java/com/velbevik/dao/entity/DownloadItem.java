package com.velbevik.dao.entity;

import com.velbevik.tools.AppUtils;

/**
 * Download state of a guide (sku): which parts of its content are on the device, and the options
 * of its download.
 */
public class DownloadItem {
	public String sku;
	public String title;
	public int subjectId;
	/** quick check, no check of the files over the network */
	public boolean ncp;
	public int speed;
	public boolean partialUpdate, quiet, fullSync, preload, forceUpdate, limited, skipDatabaseUpdate, isNew;
	public boolean active, available, checked, up_to_date, version_changed, pre_installed, pre_assets, contentUpToDate;
	public boolean data_available, pictures_available, map_available, weather_available, route_metro_available, route_street_available;
	public boolean article_categories_available, assets_available, extra_language_available, files_complete, wiki_checked;
	public boolean tripDownloaded, mapDownloaded, metroDownloaded, streetDownloaded, picturesDownloaded, wikiDownloaded, weatherDownloaded, wallpaperDownloaded, documentsDownloaded, productLoaded;
	public boolean guideDone, cityDone, poiDone, routeDone, mapDone, picturesDone, streetsDone, wikiDone, picturesSynced;
	public boolean mapRequired, picturesRequired, streetsRequired, wikiRequired;

	public DownloadItem(String sku, boolean quickCheck, boolean multiPackage, int offlineMode) {
		this.sku = sku;
		this.ncp = quickCheck;
		this.partialUpdate = multiPackage;
		this.speed = offlineMode;
	}

	/** A pictures archive (its url) of one subject. */
	public DownloadItem(String url, int subjectId) {
		this.title = url;
		this.subjectId = subjectId;
	}

	public final boolean isAvailable() {
		return available && checked;
	}

	/** The guide data is there: it can be opened. */
	public final boolean isDownloaded() {
		return data_available && files_complete;
	}

	/** Without the guide data the guide can't be opened. */
	public final boolean isRequired() {
		return !data_available;
	}

	public final boolean isComplete() {
		return isDownloaded() && up_to_date && pictures_available && map_available && route_metro_available
				&& route_street_available && weather_available && wiki_checked && assets_available && extra_language_available;
	}

	public final boolean isPartial() {
		return data_available && !isComplete();
	}

	public final boolean hasUpdate() {
		return data_available && !up_to_date;
	}

	public final boolean hasError() {
		return checked && !available;
	}

	/** Not checked yet. */
	public final boolean isPending() {
		return !checked;
	}

	public final boolean hasTitle() {
		return !AppUtils.isBlank(title);
	}

	/** The ghost city stands in for a destination that has no guide. */
	public final boolean isTemporary() {
		return "ghost_city".equalsIgnoreCase(sku);
	}
}
