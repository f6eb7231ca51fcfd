/*
 * A Translation whose model is always a subject. bindCommonColumns fills the name, id, language,
 * share and normalized name, and bind adds the subject id and the type "subject", using the
 * inherited ZTRANSLATION insert.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.sqlite.StatementBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SubjectTranslation extends Translation {

    @JsonProperty("Subject")
    public int subject;

    @Override
    public final void bind(StatementBinder binder, int row, BindContext context) throws Exception {
        super.bindCommonColumns(binder);
        binder.bindInt(4, subject); // model id
        binder.bindString(5, "subject"); // model type
    }
}
