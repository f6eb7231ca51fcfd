/*
 * Maps one category item of a subject configuration from JSON to a ZSUBJECTCONFCATEGORYITEM row.
 * These are the rows Subject.importSubjects deletes by configuration id before an import.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class SubjectConfCategoryItem extends SqlRecord {

    @JsonProperty("duration")
    public double duration;

    @JsonProperty("max_num_genius")
    public int maxNumGenius;

    @JsonProperty("subject_conf_subject_item_id")
    public int subjectConfSubjectItemId;

    @JsonProperty("id")
    public int id;

    @JsonProperty("is_in_genius")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean isInGenius;

    @JsonProperty("intencity_weight")
    public double intencityWeight;

    @JsonProperty("subject_conf_id")
    public int subjectConfId;

    @JsonProperty("category")
    public int category;

    @Override
    public final void bind(StatementBinder binder, int row, BindContext context) throws Exception {
        // Placeholders follow the column list of insertSql rather than field order: duration, max
        // count, weight, configuration id, configuration item id, own id, category, genius flag.
        binder.bindDouble(1, duration);
        binder.bindInt(2, maxNumGenius);
        binder.bindDouble(3, intencityWeight);;
        binder.bindInt(4, subjectConfId);
        binder.bindInt(5, subjectConfSubjectItemId);
        binder.bindInt(6, id);
        binder.bindInt(7, category);
        // isInGenius is a nullable Boolean, so a missing is_in_genius value stores 0, the same as
        // false.
        int inGenius = isInGenius != null   && isInGenius ? 1: 0;
        binder.bindInt(8,inGenius);

    }

    @Override
    public final String insertSql() {
        return "insert or replace into ZSUBJECTCONFCATEGORYITEM ( ZDURATION,ZMAX_NUM_GENIUS,ZINTENSITY_WEIGHT,ZSUBJECTCONF,ZSUBJECTCONFITEM,ZIDMTRIP,ZCATEGORY,ZIS_IN_GENIUS) VALUES (?,?,?,?,?,?,?,?)";
    }
}
