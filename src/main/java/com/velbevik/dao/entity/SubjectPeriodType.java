/*
 * Links a subject to a period type in ZPERIODTYPESUBJECT. Subject.bind overwrites subject with the
 * owning subject's id before inserting this record. The three placeholders then receive subject,
 * period type and own id, in that order.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class SubjectPeriodType extends SqlRecord {

    @JsonProperty("period_type_id")
    public int periodTypeId;

    @JsonProperty("subject")
    public int subject;

    @JsonProperty("id")
    public int id;

    @Override
    public final void bind(StatementBinder binder, int row, BindContext context) throws Exception {
        binder.bindInt(1, subject);
        binder.bindInt(2, periodTypeId);
        binder.bindInt(3, id);
    }

    @Override
    public final String insertSql() {
        return "insert or replace into ZPERIODTYPESUBJECT ( ZSUBJECT,ZPERIODTYPE,ZIDMTRIP) VALUES (?,?,?)";
    }
}
