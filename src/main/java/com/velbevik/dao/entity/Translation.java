/*
 * Stores localized names in ZTRANSLATION for several kinds of model. The import methods pick a
 * JSON array of models by key and hand it to BindContext.insertNested with Translation as the
 * record type. bind writes the shared columns through bindCommonColumns, then chooses the model id
 * and type from the first positive reference field. SubjectTranslation reuses bindCommonColumns
 * and the same insert statement with a fixed subject model.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;
import com.velbevik.tools.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Translation extends SqlRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("lang")
    public String lang;

    @JsonProperty("name")
    public String name;

    /**
     * Model references: an absent key leaves 0, which bind treats as not set.
     */
    @JsonProperty("Ancillary")
    public int ancillary;

    @JsonProperty("Attraction")
    public int attraction;

    @JsonProperty("PoiPriceCategory")
    public int poiPriceCategory;

    @JsonProperty("Tag")
    public int tag;

    @JsonProperty("SortKey")
    public int sortKey;

    @JsonProperty("PeriodType")
    public int periodType;

    @JsonProperty("OperationHour")
    public int operationHour;

    /**
     * Blank json returns with no insert. typeModel is both the key of the array read and an
     * argument to insertNested. A missing key gives a null array, which is passed on as is.
     */
    public static void importTranslations(String json, String typeModel, BindContext context)throws Exception{

        boolean isBlank = com.velbevik.tools.AppUtils.isBlank(json);
        if(isBlank)return ;
        JSONObject rawTag = new JSONObject(json);
        JSONArray tags = rawTag.optJSONArray(typeModel);
        context.insertNested(tags, Translation.class, "Translation", typeModel, "id");
    }

    /**
     * Same steps as importTranslations, but any exception, including a JSON parse error, is caught
     * and dropped, so the caller never sees a failure.
     */
    public static void importTranslationsQuietly(String json, String typeModel, BindContext context)throws Exception{
        try {
            boolean isBlank = com.velbevik.tools.AppUtils.isBlank(json);
            if(isBlank)return ;
            JSONObject rawTag = new JSONObject(json);
            JSONArray tags = rawTag.optJSONArray(typeModel);
            context.insertNested(tags, Translation.class, "Translation", typeModel, "id");
        }catch(Exception e){
            // errors are ignored
        }
    }

    /**
     * Performs the same steps as importTranslations and lets any exception reach the caller.
     */
    public static void importTranslationsStrict(String json, String typeModel, BindContext context)throws Exception{

        boolean isBlank = com.velbevik.tools.AppUtils.isBlank(json);
        if(isBlank)return ;
        JSONObject rawTag = new JSONObject(json);
        JSONArray tags = rawTag.optJSONArray(typeModel);
        context.insertNested(tags, Translation.class, "Translation", typeModel, "id");
    }

    /**
     * Reads the array from json.Client.Ancillary. If either Client or its Ancillary key is
     * missing, nothing is inserted.
     */
    public static void importAncillaryTranslations(JSONObject json, BindContext context)throws Exception{

        JSONObject client = json.optJSONObject("Client");
        if (client != null && client.has("Ancillary")) {
            JSONArray tags = client.optJSONArray("Ancillary");
            context.insertNested(tags, Translation.class, "Translation", "Ancillary", "id");
        }
    }

    @Override
    public void bind(StatementBinder binder, int row, BindContext context) throws Exception {
        // Columns 1 to 3, 6 and 7 are filled first; the chain below fills only columns 4 and 5.
        bindCommonColumns(binder);
        // Priority order is attraction, sort key, period type, tag, ancillary, price category,
        // operation hour, and the first positive one wins. With attraction 0, tag 7 and ancillary
        // 3, the row gets model id 7 and type "tag".
        if(attraction > 0) {
            binder.bindInt(4, attraction); // model id
            binder.bindString(5, "poi"); // model type

        }else if(sortKey > 0){
            binder.bindInt(4, sortKey); // model id
            binder.bindString(5, "sort_key"); // model type

        }
        else if(periodType > 0){
            binder.bindInt(4, periodType); // model id
            binder.bindString(5, "period_type"); // model type

        }
        else if(tag > 0){
            binder.bindInt(4, tag); // model id
            binder.bindString(5, "tag"); // model type

        }
        else if(ancillary > 0){
            binder.bindInt(4, ancillary); // model id
            binder.bindString(5, "ancillary"); // model type

        }
        else if(poiPriceCategory > 0){
            binder.bindInt(4, poiPriceCategory); // model id
            binder.bindString(5, "poi_price_category"); // model type

        }else if(operationHour > 0){
            binder.bindInt(4, operationHour);
            binder.bindString(5, "operation_hour");

        }
        else {
            // When no reference is positive, the row is stored with model id -1 and type "unknow".
            binder.bindInt(4, -1);
            binder.bindString(5, "unknow");
        }

    }
    /**
     * Shared with subclasses, which must bind placeholders 4 and 5 themselves after calling it.
     */
    protected final void bindCommonColumns(StatementBinder binder) throws Exception {
        binder.bindString(1, name);
        binder.bindInt(2, id);
        binder.bindString(3, lang);

        // ZMODELIDSHARE is always -1.
        binder.bindInt(6, -1);
        // ZNAME_NFD holds the name after AppUtils.removeDiacritics and lowercasing.
        binder.bindString(7, AppUtils.removeDiacritics(name).toLowerCase());
    }

    @Override
    public final String insertSql() {
        // Because insertSql is final, SubjectTranslation uses these same seven columns. Every bind
        // fills all seven placeholders.
        return "insert or replace into ZTRANSLATION (  ZNAME,ZIDMTRIP,ZLANGUAGE,ZMODELID,ZMODELTYPE,ZMODELIDSHARE,ZNAME_NFD) VALUES (?,?,?,?,?,?,?)";
    }
}
