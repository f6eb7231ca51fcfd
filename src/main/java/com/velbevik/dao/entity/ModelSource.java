/*
 * Binds a poi's link on a source site to ZSOURCE. The SQL fixes ZMODELTYPE to 'poi', so only four
 * parameters are bound, and the poi id goes to ZMODELID.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

/** The link of a poi on a source site (ZSOURCETYPE). */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ModelSource extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("attraction")
	public int poi;
	@JsonProperty("source_type")
	public int sourceType;
	@JsonProperty("url")
	public String url;

	@Override
	public void setIndex(int index) {
		// The caller's index replaces the "attraction" value read from JSON.
		poi = index;
	}

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, id);
		binder.bindInt(2, poi);
		binder.bindInt(3, sourceType);
		binder.bindString(4, url);
	}

	@Override
	public String insertSql() {
		// The literal 'poi' is part of the SQL text, so every row written through this statement
		// is marked as a poi source.
		return "insert or replace into ZSOURCE (ZIDMTRIP, ZMODELID, ZSOURCETYPE, ZURL, ZMODELTYPE) VALUES (?,?,?,?,'poi')";
	}
}
