/*
 * Reads the tiles of one home screen configuration from JSON and queues one ZGUIDESCREENITEM row
 * per tile through the BindContext. importJson parses the outer object and maps each array element
 * with the shared Jackson mapper. It stamps every tile with the configuration id, queues it and
 * then flushes once. bind fills the nine parameters in the order of the insertSql column list.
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

/** A tile of the guide home (its subject, category, article category, ancillary or specific screen). */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ScreenItem extends SqlRecord {
	@JsonProperty("id")
	public int id;
	/**
	 * Has no JSON key, so Jackson leaves it at 0; importJson sets it from the outer "id" before
	 * the record is queued.
	 */
	public int conf;
	@JsonProperty("position")
	public int position;
	@JsonProperty("ancillary")
	public int ancillary;
	@JsonProperty("article_category")
	public int articleCategory;
	@JsonProperty("category")
	public int category;
	@JsonProperty("guide")
	public int guide;
	@JsonProperty("subject")
	public int subject;
	@JsonProperty("specific")
	public String specific;

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, id);
		binder.bindInt(2, conf);
		binder.bindInt(3, position);
		binder.bindInt(4, ancillary);
		binder.bindInt(5, articleCategory);
		binder.bindInt(6, category);
		binder.bindInt(7, guide);
		binder.bindInt(8, subject);
		binder.bindString(9, specific);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZGUIDESCREENITEM (ZIDMTRIP, ZSCREENITEMCONF, ZPOSITION, ZANCILLARY, ZARTICLECATEGORY, ZCATEGORY, ZGUIDE, ZSUBJECT, ZSPECIFIC) VALUES (?,?,?,?,?,?,?,?,?)";
	}

	/** Imports {"id": configuration id, "ScreenItem": [...]}. */
	public static void importJson(String json, BindContext context) throws Exception {
		// Blank input returns before flush, so nothing queued earlier is written by this call.
		if (AppUtils.isBlank(json)) {
			return;
		}
		JSONObject root = new JSONObject(json);
		JSONArray items = root.optJSONArray("ScreenItem");
		// A missing "ScreenItem" array skips the loop, but flush still runs.
		for (int i = 0; items != null && i < items.length(); i++) {
			// Each element is turned back into text so Jackson can map it; keys the class doesn't
			// declare are ignored.
			ScreenItem record = JsonMapperHolder.getMapper().readValue(items.optJSONObject(i).toString(), ScreenItem.class);
			// optInt gives 0 when "id" is absent. For example,
			// {"id":5,"ScreenItem":[{"id":1},{"id":2}]} queues two rows, each with ZSCREENITEMCONF
			// 5.
			record.conf = root.optInt("id");
			context.insert(record, -1);
		}
		context.flush();
	}
}
