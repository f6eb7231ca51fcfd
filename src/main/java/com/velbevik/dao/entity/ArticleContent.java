package com.velbevik.dao.entity;

import com.velbevik.dao.BindContext;

import org.json.JSONObject;

/** The texts of the guide's articles in one language. */
public final class ArticleContent {

    /** Imports {"Article": [{"id", "Description": [...]}]} as the articles' descriptions. */
    public static void importJson(JSONObject root, String sku, BindContext context) throws Exception {
        context.insertNested(root.optJSONArray("Article"), Description.class, "Description", "Article", "id");
        context.flush();
    }
}
