/*
 * Imports tag definitions into ZTAG together with each tag's configuration item. importTags clears
 * the ZTAGCONFITEM rows of the tag configuration being imported and passes each tag object to
 * BindContext.insertJson. Tag.bind then inserts the nested TagConfItem, linked to the tag's id,
 * before binding sku, name and id.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag extends SqlRecord {

    @JsonProperty("product_sku")
    public String productSku;

    @JsonProperty("name")
    public String name;
    @JsonIgnoreProperties
    @JsonProperty("parent_id")
    public int parentId;
    @JsonProperty("id")
    public int id;

    @JsonProperty("TagConfItem")
    public TagConfItem tagConfItem;

    public static void importTags(String json , BindContext database)throws Exception{
        // Blank input returns before any delete.
        boolean isBlank = com.velbevik.tools.AppUtils.isBlank(json);
        if(isBlank)return ;

        JSONObject rawTag = new JSONObject(json);
        JSONArray Tags = rawTag.optJSONArray("Tag");
        int tagConfId = rawTag.optInt("id");
        // Only a positive configuration id triggers the delete; with id 0, existing configuration
        // items stay.
        if(tagConfId>0){
            // da pulire prima
            database.execSQL("delete from ZTAGCONFITEM where ZTAGCONF=" + String.valueOf(tagConfId));
        }

        for (int i =0; i< Tags.length();i++) {
            JSONObject obj = Tags.optJSONObject(i);
            // Null elements are skipped; the others are re-serialized so insertJson can
            // deserialize them as Tag.
            if(obj != null) {
                String tmp = obj.toString();
                database.insertJson(tmp,Tag.class);
            }
        }
    }

    @Override
    public final void bind(StatementBinder binder, int row, BindContext context) throws Exception {

        // The configuration item's tag field is overwritten with this tag's id, which is also
        // passed as the insert index.
        if(tagConfItem!=null){

            tagConfItem.tag= id;
            context.insert(tagConfItem,id);
        }

        binder.bindString(1, productSku);
        binder.bindString(2, name);
        binder.bindInt(3, id);
    }


    @Override
    public final String insertSql() {
        return "insert or replace into ZTAG ( ZSKU,ZNAME,ZIDMTRIP) VALUES (?,?,?)";
    }
}
