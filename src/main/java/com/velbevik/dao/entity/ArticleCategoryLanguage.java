/*
 * Stores one language's name of an article category as a translation row. importJson hands the
 * "ArticleCategory" array to the context's insertNested, naming the "Translation" sub-array and
 * the "ArticleCategory" and "id" keys. bind adds the category id and a fixed kind after the
 * columns that bindCommonColumns fills.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.sqlite.StatementBinder;
import com.velbevik.tools.AppUtils;

import org.json.JSONObject;

/** The name of an article category in one language; the category id comes under "ArticleCategory". */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArticleCategoryLanguage extends Translation {

    @JsonProperty("ArticleCategory")
    public int articleCategory;

    @Override
    public final void bind(StatementBinder binder, int row, BindContext context) throws Exception {
        super.bindCommonColumns(binder);
        binder.bindInt(4, articleCategory);
        // The fixed "article_category" tells these rows apart from other translations bound the
        // same way, such as "category" and "price_category".
        binder.bindString(5, "article_category");
    }

    /** Imports {"ArticleCategory": [{"id", "Translation": [...]}]}. */
    public static void importJson(String json, BindContext context) throws Exception {
        if (!AppUtils.isBlank(json)) {
            context.insertNested(new JSONObject(json).optJSONArray("ArticleCategory"), ArticleCategoryLanguage.class, "Translation", "ArticleCategory", "id");
        }
    }
}
