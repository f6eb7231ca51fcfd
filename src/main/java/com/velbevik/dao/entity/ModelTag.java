/*
 * Links a tag to a model in ZMODELTAG, taking the model id from the JSON "attraction" key or from
 * setIndex.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ModelTag extends SqlRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("attraction")
    public int poi;

    @JsonProperty("tag_id")
    public int tagId;

    @Override
    public final void bind(StatementBinder binder, int row, BindContext context) throws Exception {
        // Column 1 takes the link's own id and column 2 the tag id.
        binder.bindInt(1, id);
        binder.bindInt(2, tagId);
        // A positive poi marks the row as a "poi" link. A zero or negative value, which is the
        // default when neither the JSON nor setIndex supplied one, stores -1 with type "unknow".
        if(poi > 0){
        binder.bindInt(3, poi);
        binder.bindString(4, "poi");}
        else {
        binder.bindInt(3,-1);
        binder.bindString(4, "unknow");
        }
        // ZMODELIDSHARE is always -1 for these rows.
        binder.bindInt(5, -1);
    }

    @Override
    public final void setIndex(int poiId){
        this.poi = poiId;
    }
    @Override
    public final String insertSql() {
        return "insert or replace into ZMODELTAG (ZIDMTRIP,ZTAG,ZMODELID,ZMODELTYPE,ZMODELIDSHARE) VALUES (?,?,?,?,?)";
    }
}
