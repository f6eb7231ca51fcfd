/*
 * Binds a text in one language to ZDESCRIPTION. A row may point at a poi through "Attraction" or
 * at an article through "Article". Both ids are always bound, so whichever one is absent from the
 * JSON is stored as 0.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

/** The text of a poi or an article in one language. */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Description extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("Attraction")
	public int poi;
	@JsonProperty("Article")
	public int article;
	@JsonProperty("lang")
	public String lang;
	@JsonProperty("text_html")
	public String textHtml;
	@JsonProperty("subject")
	public String subject;
	@JsonProperty("external_link")
	public String externalLink;

	@Override
	public void setIndex(int index) {
		// Replaces the poi id read from JSON with the caller's index. The article id is left as
		// read.
		poi = index;
	}

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, id);
		binder.bindInt(2, poi);
		binder.bindInt(3, article);
		binder.bindString(4, lang);
		// textHtml and subject are bound as the text the JSON holds, or null when the key is
		// absent.
		binder.bindString(5, textHtml);
		binder.bindString(6, subject);
		binder.bindString(7, externalLink);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZDESCRIPTION (ZIDMTRIP, ZPOI, ZARTICLE, ZLANGUAGE, ZTEXTHTML, ZSUBJECT, ZEXTERNALLINK) VALUES (?,?,?,?,?,?,?)";
	}
}
