package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.sqlite.StatementBinder;

/** The name of a category in one language; the category id comes under "Category". */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoryTranslation extends Translation {

    @JsonProperty("Category")
    public int category;

    @Override
    public final void bind(StatementBinder binder, int row, BindContext context) throws Exception {
        super.bindCommonColumns(binder);
        binder.bindInt(4, category);
        binder.bindString(5, "category");
    }
}
