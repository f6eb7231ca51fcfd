/*
 * Binds a pair of pois to ZNEARBYPOI. The poi itself comes from "attraction" or setIndex, the poi
 * shown near it comes from "nearby_attraction", and the type is free text.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

/** A poi shown near another one. */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class NearbyPoi extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("nearby_attraction")
	public int nearbyPoi;
	@JsonProperty("attraction")
	public int poi;
	@JsonProperty("type")
	public String type;

	@Override
	public void setIndex(int index) {
		poi = index;
	}

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, id);
		// The nearby poi is bound before the poi, following the column order ZNEARBYZPOI, ZPOI in
		// insertSql.
		binder.bindInt(2, nearbyPoi);
		binder.bindInt(3, poi);
		binder.bindString(4, type);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZNEARBYPOI (ZIDMTRIP, ZNEARBYZPOI, ZPOI, ZTYPE) VALUES (?,?,?,?)";
	}
}
