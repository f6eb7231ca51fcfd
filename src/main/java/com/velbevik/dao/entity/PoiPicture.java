package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

/** A picture of a poi. */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PoiPicture extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("attraction")
	public int poi;
	public int poiId;
	public int poiShareId;
	public String poiLocalId;
	@JsonProperty("position")
	public int position;
	@JsonProperty("image_file_name")
	public String imageFileName;
	@JsonProperty("image_path")
	public String uri;
	@JsonProperty("latitude")
	public double latitude;
	@JsonProperty("longitude")
	public double longitude;
	@JsonProperty("caption")
	public String caption;
	@JsonProperty("copyright")
	public String copyright;
	@JsonProperty("copyright_owner")
	public String copyrightOwner;
	@JsonProperty("lang")
	public String lang;

	@Override
	public void setIndex(int index) {
		// The caller's index replaces the "attraction" value read from JSON and is bound to ZPOI.
		poi = index;
	}

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, id);
		binder.bindInt(2, poi);
		binder.bindInt(3, poiShareId);
		binder.bindString(4, poiLocalId);
		binder.bindInt(5, position);
		binder.bindString(6, imageFileName);
		// The JSON "image_path" arrives in uri and is stored in ZURI, next to the file name in
		// ZIMAGEFILENAME.
		binder.bindString(7, uri);
		// Coordinates bind as doubles; a picture without them stores 0.0 for both.
		binder.bindDouble(8, latitude);
		binder.bindDouble(9, longitude);
		binder.bindString(10, caption);
		binder.bindString(11, copyright);
		binder.bindString(12, copyrightOwner);
		binder.bindString(13, lang);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZPICTURE (ZIDMTRIP, ZPOI, ZPOIIDSHARE, ZPOIIDLOCAL, ZPOSITION, ZIMAGEFILENAME, ZURI, ZLATITUDE, ZLONGITUDE, ZCAPTION, ZCOPYRIGHT, ZCOPYRIGHTOWNER, ZLANGUAGE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}
}
