package com.velbevik.dao.config;

import com.velbevik.dao.BindContext;
import com.velbevik.dao.sqlite.StatementBinder;

import java.util.HashMap;

/**
 * A ZDATADOWNLOAD row: when a configuration file (file: "index", "main", "cities", ...) of a guide
 * was last imported, per id, language, city and subject.
 */
public class DownloadRecord extends SqlRecord {
	public long timestamp;
	public int tripId;
	public String language;
	public boolean isMain;
	public int cityId;
	public int subjectId;
	public String file;
	public String sku;

	/** Rows without a sku count for every sku, so the sku is not part of the key. */
	public final String key() {
		return file + "|" + tripId + "|" + (language == null ? "" : language) + "|" + cityId + "|" + subjectId + "|" + isMain;
	}

	public static DownloadRecord create(int id, String file, String language, int cityId, int subjectId, boolean isMain, String sku) {
		DownloadRecord record = new DownloadRecord();
		record.tripId = id;
		record.file = file;
		record.language = language;
		record.cityId = cityId;
		record.subjectId = subjectId;
		record.isMain = isMain;
		record.sku = sku;
		return record;
	}

	/** True when no record of that file was stored, or it is older than timestamp. */
	public static boolean isOutdated(HashMap<String, DownloadRecord> records, long timestamp, int id, String file, String language, int cityId, int subjectId, boolean isMain, String sku) {
		DownloadRecord stored = records == null ? null : records.get(create(id, file, language, cityId, subjectId, isMain, sku).key());
		return stored == null || stored.timestamp < timestamp;
	}

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindLong(1, timestamp);
		binder.bindInt(2, tripId);
		binder.bindString(3, language);
		binder.bindInt(4, isMain ? 1 : 0);
		binder.bindInt(5, cityId);
		binder.bindInt(6, subjectId);
		binder.bindString(7, file);
		binder.bindString(8, sku);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZDATADOWNLOAD (ZTIMESTAMP, ZIDMTRIP, ZLANGUAGE, ZISMAIN, ZCITYID, ZSUBJECT, ZFILE, ZSKU) VALUES (?,?,?,?,?,?,?,?)";
	}
}
