/*
 * Imports the source types of one source configuration from the "SourceType" array. Each source
 * becomes two rows: its type in ZSOURCETYPE, and its configuration item in ZSOURCECONFITEM.
 * importJson maps each element with Jackson and stamps it with the outer "id" as conf. It queues
 * each record and flushes once. bind queues the configuration row through the same context before
 * it binds the type's five parameters.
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

/** A source site of poi data (its type), in a source configuration. */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Source extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("is_active")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean active;
	@JsonProperty("visible")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean visible;
	@JsonProperty("ancillary")
	public int ancillary;
	@JsonProperty("name")
	public String name;
	@JsonProperty("conf_item_id")
	public int confItemId;
	@JsonProperty("position")
	public int position;
	@JsonProperty("send_to_mobile")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean sendToMobile;
	/**
	 * Has no JSON key; importJson fills it before queueing, and bind writes it to ZSOURCECONF.
	 */
	public int conf;

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		// Values follow the listed columns in order: confItemId, then position, then sendToMobile
		// as 1 or 0, then conf, then visible as 1 or 0, then id as ZSOURCETYPE. visible is written
		// here and in the type row.
		context.insert(new ConfItem("ZSOURCECONFITEM", new String[]{"ZIDMTRIP", "ZPOSITION", "ZSEND_TO_MOBILE", "ZSOURCECONF", "ZVISIBLE", "ZSOURCETYPE"}, confItemId, position, sendToMobile ? 1 : 0, conf, visible ? 1 : 0, id), -1);
		binder.bindInt(1, id);
		// Booleans are stored as 1 or 0. active goes only to the type row, and sendToMobile only
		// to the configuration row.
		binder.bindInt(2, active ? 1 : 0);
		binder.bindInt(3, visible ? 1 : 0);
		binder.bindInt(4, ancillary);
		binder.bindString(5, name);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZSOURCETYPE (ZIDMTRIP, ZISACTIVE, ZVISIBLE, ZANCILLARY, ZNAME) VALUES (?,?,?,?,?)";
	}

	/** Imports {"id": configuration id, "SourceType": [...]}: the items with their configuration rows. */
	public static void importJson(String json, BindContext context) throws Exception {
		if (AppUtils.isBlank(json)) {
			return;
		}
		JSONObject root = new JSONObject(json);
		// A missing "SourceType" array skips the loop; flush still runs.
		JSONArray items = root.optJSONArray("SourceType");
		for (int i = 0; items != null && i < items.length(); i++) {
			Source record = JsonMapperHolder.getMapper().readValue(items.optJSONObject(i).toString(), Source.class);
			// optInt gives 0 when "id" is absent.
			record.conf = root.optInt("id");
			context.insert(record, -1);
		}
		context.flush();
	}
}
