/*
 * Binds one typed text of an accommodation poi to ZHOTELDESCRIPTION. The poi id comes from
 * "Attraction" or from setIndex, and the JSON "type" binds as an int into ZTYPE.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

/** A text of an accommodation poi (its type says which) in one language. */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class HotelDescription extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("Attraction")
	public int poi;
	@JsonProperty("type")
	public int type;
	@JsonProperty("body")
	public String body;
	@JsonProperty("lang")
	public String lang;

	@Override
	public void setIndex(int index) {
		// The caller's index replaces the "Attraction" value read from JSON.
		poi = index;
	}

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, id);
		binder.bindInt(2, poi);
		binder.bindInt(3, type);
		// body is bound before lang because ZBODY comes before ZLANGUAGE in insertSql.
		binder.bindString(4, body);
		binder.bindString(5, lang);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZHOTELDESCRIPTION (ZIDMTRIP, ZPOI, ZTYPE, ZBODY, ZLANGUAGE) VALUES (?,?,?,?,?)";
	}
}
