/*
 * Binds the price of a poi in one price category to ZPOIPRICECATEGORY. It keeps both the numeric
 * price, as a double, and the text sentence read from JSON.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

/** The price of a poi in one price category. */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PoiPriceCategory extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("attraction")
	public int poi;
	@JsonProperty("price_category")
	public int priceCategory;
	@JsonProperty("price")
	public double price;
	@JsonProperty("price_sentence")
	public String priceSentence;

	@Override
	public void setIndex(int index) {
		// The caller's index replaces the "attraction" value read from JSON.
		poi = index;
	}

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, id);
		binder.bindInt(2, poi);
		binder.bindInt(3, priceCategory);
		// A price missing from the JSON stays 0.0 and is bound as is, next to the sentence.
		binder.bindDouble(4, price);
		binder.bindString(5, priceSentence);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZPOIPRICECATEGORY (ZIDMTRIP, ZPOI, ZPRICECATEGORY, ZPRICE, ZPRICESENTENCE) VALUES (?,?,?,?,?)";
	}
}
