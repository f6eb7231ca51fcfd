/*
 * Turns JSON active-item entries into rows of ZACTIVEITEM. importActiveItems deserializes each
 * array element with the shared Jackson mapper, stamps the caller's voyage id onto it, hands it to
 * BindContext.insert, and flushes once after the loop. bind then supplies the ten placeholders of
 * insertSql in column order. A record whose id is blank or whose voyage id is not positive gets no
 * values bound at all.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.JsonMapperHolder;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import org.json.JSONArray;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ActiveItem extends SqlRecord {

    public static String typeAncillary = "Ancillary";
    public static String typeSubject = "Subject";
    public static String typeArticleCategory = "ArticleCategory";
    public static String typeSpecific = "Specific";
    @JsonProperty("affiliate_id")
    public String affiliate_id;
    @JsonProperty("affiliate_sub_id")
    public String affiliate_sub_id;
    @JsonProperty("provider_name")
    public String provider_name;
    @JsonProperty("is_active")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean is_active;
    @JsonProperty("voyage_id")
    public int voyageId;
    @JsonProperty("active_item_id")
    public String active_item_id;
    @JsonProperty("active_item_name")
    public String active_item_name;
    @JsonProperty("active_item_type")
    public String active_item_type;
    @JsonProperty("ancillary_type")
    public String ancillary_type;
    @JsonProperty("subject_ids")
    public int[] subject_ids;

    /**
     * Returns true whenever it completes. A null array inserts nothing but still reaches the
     * flush. optString yields each element as text, so object elements are parsed again from their
     * JSON form.
     */
    public static boolean importActiveItems(BindContext dataBase, JSONArray array, int voyageId) throws Exception {
        for (int i=0;array != null && i < array.length();i++){
            String json = array.optString(i);
            ActiveItem record = JsonMapperHolder.getMapper().readValue(json, ActiveItem.class);
            // The voyage id passed in replaces any voyage_id read from the JSON, so every record
            // of one call shares it.
            record.voyageId =  voyageId;
            dataBase.insert(record, -1);
        }
        dataBase.flush();
        return true;
    }

    @Override
    public final void bind(StatementBinder binder, int row, BindContext context) throws Exception {
        // Returns before binding any placeholder when the id is blank or voyageId is zero or
        // negative.
        if(AppUtils.isBlank(active_item_id) || voyageId <= 0)return ;
        // The string id must be a decimal integer: "42" binds 42 into ZIDMTRIP, while non-numeric
        // text makes Integer.valueOf throw NumberFormatException out of bind.
        Integer itemId = Integer.valueOf(active_item_id);
        // A parsed id of zero or below, such as "0", also leaves the statement unbound.
        if (itemId == null || itemId <= 0)return;
        binder.bindInt(1, itemId.intValue());
        binder.bindInt(2, voyageId);
        binder.bindString(3, active_item_name);
        binder.bindString(4, active_item_type);
        binder.bindString(5, affiliate_id);
        binder.bindString(6, affiliate_sub_id);
        binder.bindString(7, ancillary_type);
        // ZISACTIVE stores the flag as 1 or 0.
        binder.bindInt(8, is_active ? 1:0);
        binder.bindString(9, provider_name);

        // The subject id array goes into ZDATA as the single string AppUtils.joinInts builds from
        // it.
        String subjectIdJoin =  AppUtils.joinInts(subject_ids);
        binder.bindString(10, subjectIdJoin);
    }

    @Override
    public final String insertSql() {
        // The ten columns match placeholders 1 to 10 of bind. "insert or replace" lets a row that
        // conflicts on a unique key overwrite the stored one.
        return " insert or replace into ZACTIVEITEM ( ZIDMTRIP   , ZVOYAGEID  , ZACTIVEITEMNAME   ,  ZACTIVEITEMTYPE   , ZAFFILIATEID  , ZAFFILIATESUBID  ,  ZANCILLARYTYPE   , ZISACTIVE   , ZPROVIDERNAME   ,ZDATA    ) VALUES (?,?,?,?,?,?,?,?,?,?) ";
    }
}
