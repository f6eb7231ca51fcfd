package com.velbevik.dao;

import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.entity.BindableQuery;
import com.velbevik.dao.sqlite.TripDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What an import writes through: queues records on the TripDatabase and runs plain updates.
 */
public class BindContext {

	public final TripDatabase database;

	public BindContext(TripDatabase database) {
		this.database = database;
	}

	public final void insert(BindableQuery record, int index) throws Exception {
		database.queueStatement(record, index, this);
	}

	/** Each record gets index (its owner's id) before it is queued; null does nothing. */
	public final void saveAll(BindableQuery[] records, int index) throws Exception {
		database.queueStatements(records, index, this);
	}

	public final void flush() throws Exception {
		database.commitBatch();
	}

	public final boolean execSQL(String sql) {
		return database.runUpdate(sql);
	}

	public final void insertJson(String json, Class<? extends SqlRecord> type) throws Exception {
		insert(JsonMapperHolder.getMapper().readValue(json, type), -1);
	}

	/**
	 * For each item, every object of its array under key is inserted as type, with the item's
	 * idKey value put under parentKey (e.g. a tag's translations get "Tag": the tag id).
	 */
	public final void insertNested(JSONArray items, Class<? extends SqlRecord> type, String key, String parentKey, String idKey) throws Exception {
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			JSONArray nested = item != null ? item.optJSONArray(key) : null;
			for (int j = 0; nested != null && j < nested.length(); j++) {
				JSONObject child = nested.optJSONObject(j);
				if (child != null) {
					child.put(parentKey, item.opt(idKey));
					insertJson(child.toString(), type);
				}
			}
		}
	}

	/** Writes what is queued and indexes the imported rows; a failure fails the calling task. */
	public final void finishUpdate(String sku) {
		try {
			flush();
			database.createIndexes();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
