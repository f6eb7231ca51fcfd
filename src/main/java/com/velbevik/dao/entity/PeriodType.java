/*
 * Stores a period of the day in ZPERIODTYPE and, during bind, queues its ZPERIODTYPECONFITEM row,
 * which holds the position and the close-after-selection flag within its configuration. importJson
 * parses the text and maps each "PeriodType" element with the shared Jackson mapper. It copies the
 * root's "id" into conf, inserts each record into the context, then flushes.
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

/** A period of the day of the trip plans (morning, evening, night at the accommodation...). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PeriodType extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("is_accommodation")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean accommodation;
	@JsonProperty("name")
	public String name;
	@JsonProperty("conf_item_id")
	public int confItemId;
	@JsonProperty("position")
	public int position;
	@JsonProperty("close_add_after_selection")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean closeAddAfterSelection;
	/**
	 * This value is not read from the item. importJson sets it from the root, or to 0 when the
	 * root has no "id".
	 */
	public int conf;

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		// The flag becomes 1 or 0 because ConfItem binds only Numbers as numbers and anything
		// else, a Boolean included, as text. The five values follow the five column names; for
		// example, confItemId 4, flag 1, conf 2, position 3 and id 8.
		context.insert(new ConfItem("ZPERIODTYPECONFITEM", new String[]{"ZIDMTRIP", "ZCLOSEADDAFTERSELECTION", "ZPERIODTYPECONF", "ZPOSITION", "ZPERIODTYPE"}, confItemId, closeAddAfterSelection ? 1 : 0, conf, position, id), -1);
		binder.bindInt(1, id);
		binder.bindInt(2, accommodation ? 1 : 0);
		binder.bindString(3, name);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZPERIODTYPE (ZIDMTRIP, ZISACCOMMODATION, ZNAME) VALUES (?,?,?)";
	}

	/** Imports {"id": configuration id, "PeriodType": [...]}: the items with their configuration rows. */
	public static void importJson(String json, BindContext context) throws Exception {
		if (AppUtils.isBlank(json)) {
			return;
		}
		JSONObject root = new JSONObject(json);
		JSONArray items = root.optJSONArray("PeriodType");
		// A missing "PeriodType" key leaves items null, so nothing is inserted, but flush still
		// runs.
		for (int i = 0; items != null && i < items.length(); i++) {
			PeriodType record = JsonMapperHolder.getMapper().readValue(items.optJSONObject(i).toString(), PeriodType.class);
			record.conf = root.optInt("id");
			context.insert(record, -1);
		}
		context.flush();
	}
}
