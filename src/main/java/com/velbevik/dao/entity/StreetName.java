package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;
import java.util.Iterator;
import org.json.JSONObject;

/** A street name of the route instructions, by its key in the route data. */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class StreetName extends SqlRecord {
	public int key;
	public String city;
	public String name;

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, key);
		binder.bindString(2, city);
		binder.bindString(3, name);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZSTREETNAME (ZKEY, ZCITY, ZNAME) VALUES (?,?,?)";
	}

	/** Imports {"key": "name", ...}: the street names of the guide's city (its sku). */
	public static void importJson(JSONObject root, String sku, BindContext context) throws Exception {
		Iterator<String> keys = root.keys();
		while (keys.hasNext()) {
			StreetName record = new StreetName();
			String key = keys.next();
			record.key = Integer.parseInt(key);
			record.city = sku;
			record.name = root.optString(key);
			context.insert(record, -1);
		}
		context.flush();
	}
}
