/*
 * Imports price categories in two steps. The JSONObject importJson maps each "PriceCategory"
 * element, copies the root's "id" into conf and inserts it; bind then writes the ZPRICECATEGORY
 * row and queues its ZPRICECATEGORYCONFITEM link. The String importJson hands the same array to
 * insertNested, naming the "Translation" sub-arrays and the "PriceCategory" and "id" keys, so that
 * they are read as Name rows.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.JsonMapperHolder;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;
import com.velbevik.tools.AppUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/** A price category of the pois, in a price category configuration. */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PriceCategory extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("name")
	public String name;
	@JsonProperty("conf_item_id")
	public int confItemId;
	/**
	 * This value is not read from the item. importJson copies the root's "id" here, or 0 when the
	 * root has none.
	 */
	public int conf;

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		// The values confItemId, conf and id fill ZIDMTRIP, ZPRICECATEGORYCONF and ZPRICECATEGORY
		// in that order, and all three bind as numbers.
		context.insert(new ConfItem("ZPRICECATEGORYCONFITEM", new String[]{"ZIDMTRIP", "ZPRICECATEGORYCONF", "ZPRICECATEGORY"}, confItemId, conf, id), -1);
		binder.bindInt(1, id);
		binder.bindString(2, name);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZPRICECATEGORY (ZIDMTRIP, ZNAME) VALUES (?,?)";
	}

	/** Imports {"id": configuration id, "PriceCategory": [...]}: the items with their configuration rows. */
	public static void importJson(JSONObject root, BindContext context) throws Exception {
		JSONArray items = root.optJSONArray("PriceCategory");
		for (int i = 0; items != null && i < items.length(); i++) {
			PriceCategory record = JsonMapperHolder.getMapper().readValue(items.optJSONObject(i).toString(), PriceCategory.class);
			record.conf = root.optInt("id");
			context.insert(record, -1);
		}
		context.flush();
	}

	/** Imports {"PriceCategory": [{"id", "Translation": [...]}]}: the names in one language. */
	public static void importJson(String json, BindContext context) throws Exception {
		// Unlike the other overload, this one skips blank input and does not call flush itself.
		if (!AppUtils.isBlank(json)) {
			context.insertNested(new JSONObject(json).optJSONArray("PriceCategory"), Name.class, "Translation", "PriceCategory", "id");
		}
	}

	/** The name of a price category in one language. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class Name extends Translation {
		@JsonProperty("PriceCategory")
		public int priceCategory;

		@Override
		public void bind(StatementBinder binder, int row, BindContext context) throws Exception {
			super.bindCommonColumns(binder);
			binder.bindInt(4, priceCategory);
			// "price_category" tells these translation rows apart from the "category" and
			// "article_category" rows bound the same way.
			binder.bindString(5, "price_category");
		}
	}
}
