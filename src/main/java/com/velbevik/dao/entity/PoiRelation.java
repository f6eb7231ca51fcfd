/*
 * Binds a typed link from one poi to another to ZPOIRELATION. importJson reads each element of the
 * root's "PoiRelation" array with the shared Jackson mapper, passes it to the bind context, then
 * flushes. The class does not override setIndex, so both ends of the link come from the JSON.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.JsonMapperHolder;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;
import com.velbevik.tools.AppUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/** A relation between two pois (e.g. the stops of a tour). */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PoiRelation extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("from_poi")
	public int fromPoi;
	@JsonProperty("to_poi")
	public int toPoi;
	@JsonProperty("type")
	public String type;

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, id);
		binder.bindInt(2, fromPoi);
		binder.bindInt(3, toPoi);
		binder.bindString(4, type);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZPOIRELATION (ZIDMTRIP, ZFROMPOI, ZTOPOI, ZTYPE) VALUES (?,?,?,?)";
	}

	/** Imports {"PoiRelation": [...]}. */
	public static void importJson(JSONObject root, BindContext context) throws Exception {
		JSONArray items = root.optJSONArray("PoiRelation");
		// A missing "PoiRelation" key leaves items null, so nothing is inserted, but flush still
		// runs.
		for (int i = 0; items != null && i < items.length(); i++) {
			PoiRelation record = JsonMapperHolder.getMapper().readValue(items.optJSONObject(i).toString(), PoiRelation.class);
			context.insert(record, -1);
		}
		context.flush();
	}
}
