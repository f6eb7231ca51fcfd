/*
 * Stores currencies and their rates in ZCURRENCY. importJson parses the text, reads each element
 * of the "Currency" array with the shared Jackson mapper, passes each record to the bind context,
 * then flushes. bind fills the six parameters of insertSql in column order, and unknown JSON keys
 * are ignored.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.JsonMapperHolder;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.databind.NumericBooleanDeserializer;
import org.json.JSONArray;
import org.json.JSONObject;

/** A currency and its rate. */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Currency extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("is_active")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean active;
	@JsonProperty("rate")
	public double rate;
	@JsonProperty("long_name")
	public String longName;
	@JsonProperty("name")
	public String name;
	@JsonProperty("symbol")
	public String symbol;

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, id);
		// The flag is stored as 1 or 0 in ZISACTIVE.
		binder.bindInt(2, active ? 1 : 0);
		// The rate binds as a double into ZRATE, unrounded; a rate missing from the JSON stays
		// 0.0.
		binder.bindDouble(3, rate);
		binder.bindString(4, longName);
		binder.bindString(5, name);
		binder.bindString(6, symbol);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZCURRENCY (ZIDMTRIP, ZISACTIVE, ZRATE, ZLONGNAME, ZNAME, ZSYMBOL) VALUES (?,?,?,?,?,?)";
	}

	/** Imports {"Currency": [...]}. */
	public static void importJson(String json, BindContext context) throws Exception {
		// Blank input returns at once, without parsing and without calling flush.
		if (AppUtils.isBlank(json)) {
			return;
		}
		JSONObject root = new JSONObject(json);
		JSONArray items = root.optJSONArray("Currency");
		// A missing "Currency" key leaves items null, so nothing is inserted, but flush still
		// runs.
		for (int i = 0; items != null && i < items.length(); i++) {
			Currency record = JsonMapperHolder.getMapper().readValue(items.optJSONObject(i).toString(), Currency.class);
			context.insert(record, -1);
		}
		context.flush();
	}
}
