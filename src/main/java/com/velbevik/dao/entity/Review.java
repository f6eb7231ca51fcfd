/*
 * Maps one review from the guide JSON to a row of ZREVIEW, or carries a user's own review whose
 * createdAt and uuid are set in Java, since neither field has a JSON key. bind writes the fields
 * in the order of the column list in insertSql. Because the insert is "insert or replace", a row
 * that clashes with an existing one on a unique constraint replaces it.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

/** A review of a poi: from the guide, or the user's own (uuid, not yet sent). */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Review extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("Attraction")
	public int poiId;
	@JsonProperty("rating")
	public double rating;
	@JsonProperty("name")
	public String name;
	@JsonProperty("text")
	public String text;
	@JsonProperty("lang")
	public String lang;
	public long createdAt;
	public String uuid;

	/**
	 * The index given here overwrites poiId, so a value read from the "Attraction" key is lost
	 * once a caller sets the index.
	 */
	@Override
	public void setIndex(int index) {
		poiId = index;
	}

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, id);
		binder.bindInt(2, poiId);
		binder.bindDouble(3, rating);
		binder.bindString(4, name);
		binder.bindString(5, text);
		binder.bindString(6, lang);
		binder.bindLong(7, createdAt);
		binder.bindString(8, uuid);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZREVIEW (ZIDMTRIP, ZPOI, ZRATING, ZNAME, ZTEXT, ZLANGUAGE, ZCREATEDAT, ZIDLOCAL) VALUES (?,?,?,?,?,?,?,?)";
	}
}
