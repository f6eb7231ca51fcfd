/*
 * Stores an article category in ZARTICLECATEGORY and, while binding, queues a
 * ZARTICLECATEGORYCONFITEM row that links it to its configuration. importJson reads each element
 * of the "ArticleCategory" array with the shared Jackson mapper, copies the root's configuration
 * id into it, passes it to the bind context, then flushes. bind fills the six parameters of
 * insertSql in column order.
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

/** A category of articles, in an article category configuration. */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ArticleCategory extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("is_active")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean active;
	@JsonProperty("guide")
	public int guide;
	@JsonProperty("color")
	public String color;
	@JsonProperty("name")
	public String name;
	@JsonProperty("symbol")
	public String symbol;
	@JsonProperty("conf_item_id")
	public int confItemId;
	/**
	 * This value is not read from the item. importJson copies the root's "id" here, and optInt
	 * gives 0 when the root has none.
	 */
	public int conf;

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		// The link row goes to the context before this row's own parameters are bound. Its three
		// int values box to Integer, so they bind as numbers. For example, confItemId 7, conf 2
		// and id 15 fill ZIDMTRIP, ZARTICLECATEGORYCONF and ZARTICLECATEGORY.
		context.insert(new ConfItem("ZARTICLECATEGORYCONFITEM", new String[]{"ZIDMTRIP", "ZARTICLECATEGORYCONF", "ZARTICLECATEGORY"}, confItemId, conf, id), -1);
		binder.bindInt(1, id);
		binder.bindInt(2, active ? 1 : 0);
		binder.bindInt(3, guide);
		binder.bindString(4, color);
		binder.bindString(5, name);
		binder.bindString(6, symbol);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZARTICLECATEGORY (ZIDMTRIP, ZISACTIVE, ZGUIDE, ZCOLOR, ZNAME, ZSYMBOL) VALUES (?,?,?,?,?,?)";
	}

	/** Imports {"id": configuration id, "ArticleCategory": [...]}: the items with their configuration rows. */
	public static void importJson(JSONObject root, BindContext context) throws Exception {
		JSONArray items = root.optJSONArray("ArticleCategory");
		// A missing "ArticleCategory" key leaves items null, so no record is inserted, but flush
		// still runs.
		for (int i = 0; items != null && i < items.length(); i++) {
			ArticleCategory record = JsonMapperHolder.getMapper().readValue(items.optJSONObject(i).toString(), ArticleCategory.class);
			record.conf = root.optInt("id");
			context.insert(record, -1);
		}
		context.flush();
	}
}
