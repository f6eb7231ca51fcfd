/*
 * Jackson maps one JSON article object onto the fields, bind writes them into a ZARTICLE
 * insert-or-replace, and importJson does this for each element of the root's Article array before
 * a single flush.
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

/** An article of the guide (its category, city, subject and parent article). */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Article extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("position")
	public int position;
	@JsonProperty("article_category")
	public int articleCategory;
	@JsonProperty("category")
	public int category;
	@JsonProperty("city")
	public int city;
	@JsonProperty("guide")
	public int guide;
	@JsonProperty("subject")
	public int subject;
	@JsonProperty("super_article")
	public int superArticle;
	@JsonProperty("title")
	public String title;

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, id);
		// The id is bound twice, into ZGUIDEARTICLEID and ZIDMTRIP, the first two columns of
		// insertSql. Bind positions must stay in that column order.
		binder.bindInt(2, id);
		binder.bindInt(3, position);
		binder.bindInt(4, articleCategory);
		binder.bindInt(5, category);
		binder.bindInt(6, city);
		binder.bindInt(7, guide);
		binder.bindInt(8, subject);
		binder.bindInt(9, superArticle);
		binder.bindString(10, title);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZARTICLE (ZGUIDEARTICLEID, ZIDMTRIP, ZPOSITION, ZARTICLECATEGORY, ZCATEGORY, ZCITY, ZGUIDE, ZSUBJECT, ZSUPERARTICLE, ZTITLE) VALUES (?,?,?,?,?,?,?,?,?,?)";
	}

	/** Imports {"Article": [...]}. */
	public static void importJson(JSONObject root, BindContext context) throws Exception {
		// A missing or non-array Article value makes optJSONArray return null. The loop guard then
		// imports nothing, but the flush still runs.
		JSONArray items = root.optJSONArray("Article");
		for (int i = 0; items != null && i < items.length(); i++) {
			// Each element is turned back into text and read by the shared mapper. Unknown
			// properties are ignored because of the class annotation, absent ones keep Java
			// defaults of 0 or null, and a non-object element yields null, so toString throws
			// NullPointerException.
			Article record = JsonMapperHolder.getMapper().readValue(items.optJSONObject(i).toString(), Article.class);
			context.insert(record, -1);
		}
		context.flush();
	}
}
