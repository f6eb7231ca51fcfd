/*
 * Maps one booking-info JSON object onto a ZBOOKINGINFO row: Jackson fills the public fields,
 * insertSql supplies an insert-or-replace statement, bind fills its five placeholders, and
 * setIndex lets a caller put the owning place's key into poi.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class BookingInfo extends SqlRecord {

    @JsonProperty("attraction")
    public int poi;

    @JsonProperty("email")
    public String email;
    @JsonProperty("phone")
    public String phone;
    @JsonProperty("id")
    public int id;
    @JsonProperty("website")
    public String website;

    @Override
    final public void bind(StatementBinder s, int index, BindContext db) throws Exception {
        // Indexes are 1-based and follow the insertSql column order, so id lands in ZIDMTRIP and
        // poi in ZPOI; reordering either side misplaces values.
        int j=1;
        s.bindString(j++,  website);
        s.bindInt(j++,  poi);
        s.bindString(j++,  phone);
        s.bindInt(j++,  id);
        s.bindString(j++,  email);
    }

    @Override
    final public void setIndex(int poiKey) {
        poi=poiKey;
    }

    @Override
    final public String insertSql() {
        return "insert or replace into ZBOOKINGINFO ( ZWEBSITE,ZPOI,ZPHONE,ZIDMTRIP,ZEMAIL) VALUES (?,?,?,?,?)";
    }
}
