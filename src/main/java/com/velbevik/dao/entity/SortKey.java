/*
 * Imports the sort keys of one sort key configuration. Each key is stored as two rows: the key
 * itself in ZSORTKEY, and its place in the configuration in ZSORTKEYCONFITEM. importJson maps each
 * element of the "SortKey" array with Jackson and sets conf from the outer "id". It then queues
 * the record, and flushes once at the end. bind queues the configuration row through the same
 * context before it binds its own three parameters.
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

/** A sort key of the poi lists, in a sort key configuration. */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class SortKey extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("name")
	public String name;
	@JsonProperty("sort_key")
	public String sortKey;
	@JsonProperty("conf_item_id")
	public int confItemId;
	@JsonProperty("ascend")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean ascend;
	@JsonProperty("default_key")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean defaultKey;
	/**
	 * Has no JSON key; it must be set before bind runs, because bind copies it into ZSORTKEYCONF.
	 */
	public int conf;

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		// Queues a ConfItem whose values follow the listed columns in order: confItemId, then
		// ascend and defaultKey as 1 or 0, then conf, then id. For example, ascend true,
		// defaultKey false, conf 3 and id 9 give (confItemId, 1, 0, 3, 9).
		context.insert(new ConfItem("ZSORTKEYCONFITEM", new String[]{"ZIDMTRIP", "ZASCEND", "ZDEFAULTKEY", "ZSORTKEYCONF", "ZSORTKEY"}, confItemId, ascend ? 1 : 0, defaultKey ? 1 : 0, conf, id), -1);
		// Only id, name and sortKey reach ZSORTKEY; the flags and ids live in the configuration
		// row alone.
		binder.bindInt(1, id);
		binder.bindString(2, name);
		binder.bindString(3, sortKey);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZSORTKEY (ZIDMTRIP, ZNAME, ZSORTKEY) VALUES (?,?,?)";
	}

	/** Imports {"id": configuration id, "SortKey": [...]}: the items with their configuration rows. */
	public static void importJson(String json, BindContext context) throws Exception {
		if (AppUtils.isBlank(json)) {
			return;
		}
		JSONObject root = new JSONObject(json);
		JSONArray items = root.optJSONArray("SortKey");
		// A missing "SortKey" array skips the loop; flush still runs.
		for (int i = 0; items != null && i < items.length(); i++) {
			SortKey record = JsonMapperHolder.getMapper().readValue(items.optJSONObject(i).toString(), SortKey.class);
			// optInt gives 0 when "id" is absent, so every configuration row then gets
			// ZSORTKEYCONF 0.
			record.conf = root.optInt("id");
			context.insert(record, -1);
		}
		context.flush();
	}
}
