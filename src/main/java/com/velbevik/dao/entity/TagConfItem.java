/*
 * One ZTAGCONFITEM row tying a tag to a tag configuration. Tag.bind sets tag from the owning tag
 * before inserting it, and bind writes configuration id, own id and tag in column order.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class TagConfItem extends SqlRecord {

    @JsonProperty("tag")
    public int tag;

    @JsonProperty("tag_conf_id")
    public int tagConfId;

    @JsonProperty("id")
    public int id;

    @Override
    public final void bind(StatementBinder binder, int row, BindContext context) throws Exception {
        binder.bindInt(1, tagConfId);
        binder.bindInt(2, id);
        binder.bindInt(3, tag);
    }

    @Override
    public final String insertSql() {
        return "insert or replace into ZTAGCONFITEM ( ZTAGCONF,ZIDMTRIP,ZTAG) VALUES (?,?,?)";
    }
}
