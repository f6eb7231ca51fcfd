/*
 * Turns each item of a language configuration into two rows: its own ZLANGUAGECONFITEM row, bound
 * here, and a ZLANGUAGE row for the language itself, queued through a ConfItem during bind.
 * importJson parses the text and maps each element of "LanguageConfItem". It copies the root's
 * "id" into conf, inserts each record into the context, then flushes. Blank input returns before
 * parsing.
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

/** A language of the guide in its language configuration (with the language itself). */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class LanguageConf extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("is_default")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean defaultLanguage;
	/**
	 * This value is not read from the item. importJson sets it, and optInt gives 0 when the root
	 * has no "id".
	 */
	public int conf;
	@JsonProperty("language_id")
	public int language;
	@JsonProperty("code")
	public String code;
	@JsonProperty("name")
	public String name;
	@JsonProperty("position")
	public int position;

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		// The language row uses the language id as its ZIDMTRIP, the same value bound to ZLANGUAGE
		// below, so the two rows join on it. position binds as a number, and code and name bind as
		// text.
		context.insert(new ConfItem("ZLANGUAGE", new String[]{"ZIDMTRIP", "ZPOSITION", "ZCODE", "ZNAME"}, language, position, code, name), -1);
		binder.bindInt(1, id);
		// The default flag is stored as 1 or 0.
		binder.bindInt(2, defaultLanguage ? 1 : 0);
		binder.bindInt(3, conf);
		binder.bindInt(4, language);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZLANGUAGECONFITEM (ZIDMTRIP, ZDEFAULTLANGUAGE, ZLANGUAGECONF, ZLANGUAGE) VALUES (?,?,?,?)";
	}

	/** Imports {"id": configuration id, "LanguageConfItem": [...]}: the items with their configuration rows. */
	public static void importJson(String json, BindContext context) throws Exception {
		if (AppUtils.isBlank(json)) {
			return;
		}
		JSONObject root = new JSONObject(json);
		JSONArray items = root.optJSONArray("LanguageConfItem");
		// A missing "LanguageConfItem" key leaves items null, so nothing is inserted, but flush
		// still runs.
		for (int i = 0; items != null && i < items.length(); i++) {
			LanguageConf record = JsonMapperHolder.getMapper().readValue(items.optJSONObject(i).toString(), LanguageConf.class);
			record.conf = root.optInt("id");
			context.insert(record, -1);
		}
		context.flush();
	}
}
