/*
 * Maps a voyage from the guide's main JSON to one ZVOYAGE row. bind fills the seven parameters in
 * the order of the insertSql column list. The dates and travel type are stored as the strings they
 * arrive as, with no parsing.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

/** A voyage of the guide's main file. */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class VoyageEntity extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("name")
	public String name;
	@JsonProperty("description")
	public String description;
	@JsonProperty("start_date")
	public String startDate;
	@JsonProperty("end_date")
	public String endDate;
	@JsonProperty("travel_type")
	public String travelType;
	@JsonProperty("airport")
	public String airport;

	/**
	 * Parameter n fills the n-th column of insertSql: id goes to ZIDMTRIP and airport to ZAIRPORT.
	 * Adding a field means adding it to both lists at the same position.
	 */
	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, id);
		binder.bindString(2, name);
		binder.bindString(3, description);
		binder.bindString(4, startDate);
		binder.bindString(5, endDate);
		binder.bindString(6, travelType);
		binder.bindString(7, airport);
	}

	@Override
	public String insertSql() {
		// "insert or replace" lets a re-import of the same voyage overwrite its row when a unique
		// constraint clashes.
		return "insert or replace into ZVOYAGE (ZIDMTRIP, ZNAME, ZDESCRIPTION, ZSTARTDATE, ZENDDATE, ZTRAVELTYPE, ZAIRPORT) VALUES (?,?,?,?,?,?,?)";
	}
}
