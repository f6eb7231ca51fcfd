/*
 * Binds a poi category to ZCATEGORY. The name and symbol come from JSON, but the subject has no
 * JSON mapping and is set through setIndex.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

/** A category of pois within a subject. */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Category extends SqlRecord {
	@JsonProperty("id")
	public int id;
	public int subject;
	@JsonProperty("name")
	public String name;
	@JsonProperty("symbol")
	public String symbol;

	@Override
	public void setIndex(int index) {
		// The index passed in becomes the subject and is bound to ZSUBJECT; without this call the
		// subject stays 0.
		subject = index;
	}

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, id);
		binder.bindInt(2, subject);
		binder.bindString(3, name);
		binder.bindString(4, symbol);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZCATEGORY (ZIDMTRIP, ZSUBJECT, ZNAME, ZSYMBOL) VALUES (?,?,?,?)";
	}
}
