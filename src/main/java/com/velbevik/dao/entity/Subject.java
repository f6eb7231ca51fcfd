/*
 * Stores subject records and the records nested under them. importSubjects clears the category
 * items of the subject configuration being imported, then passes each subject object to
 * BindContext.insertJson as a Subject. Subject.bind first inserts its nested configuration item,
 * categories and period types, each stamped with the subject's id, and then binds its own nine
 * ZSUBJECT columns. importSubjectTree walks the same Subject array separately and inserts only the
 * subject and category translations, tagging each translation JSON with its owner's id.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.HexCharConverter;

import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Subject extends SqlRecord {

    @JsonProperty("name")
    public String name;

    @JsonProperty("symbol")
    public String symbol;

    @JsonProperty("color_from")
    public String colorFrom;

    @JsonProperty("sort_key_conf_id")
    public int sortKeyConfId;

    @JsonProperty("id")
    public int id;

    @JsonProperty("SubjectPeriodType")
    public SubjectPeriodType[] subjectPeriodType;

    @JsonProperty("Ancillary")
    public int[] ancillary;

    @JsonProperty("Category")
    public Category[] category;

    @JsonProperty("subject_type")
    public String subjectType;
    @JsonProperty("SubjectConfSubjectItem")
    public SubjectConfSubjectItem subjectConfSubjectItem;

    /**
     * Blank input returns without touching the database.
     */
    public static void importSubjects(String json, BindContext context)throws Exception{
        boolean isBlank = com.velbevik.tools.AppUtils.isBlank(json);
        if(isBlank)return ;
        JSONObject oTree = new JSONObject(json);
        JSONArray subjects = oTree.optJSONArray("Subject");

        int subjectConfId = oTree.optInt("id");
        // A positive top-level id deletes every ZSUBJECTCONFCATEGORYITEM row of that configuration
        // before inserting, so the import starts from an empty set of category items for it. When
        // the id is missing or 0, existing rows are kept.
        if (subjectConfId > 0){
            String delete = "delete from ZSUBJECTCONFCATEGORYITEM where ZSUBJECTCONF = " + String.valueOf(subjectConfId);
            context.execSQL(delete);
        }

        int count = subjects != null ? subjects.length() : 0;

        Diagnostics dk = new Diagnostics((byte) 0);
        // Null elements are skipped. Each object is re-serialized so insertJson can deserialize it
        // as a Subject.
        for (int i = 0; subjects != null && i < subjects.length();i++) {
            JSONObject obj = subjects.optJSONObject(i);
            if (obj != null) {
                String tmp = obj.toString();
                context.insertJson(tmp , Subject.class);
            }
        }

    }

    /**
     * Writes only translation rows; it does not insert the subjects or categories themselves.
     */
    public static void importSubjectTree(JSONObject tree, BindContext dataBase)throws Exception {
        JSONArray subjects = tree.optJSONArray("Subject");
        int count = subjects != null ? subjects.length() : 0;

        Diagnostics dk = new Diagnostics((byte) 0);
        for (int i = 0; subjects != null && i < subjects.length();i++) {
            JSONObject obj = subjects.optJSONObject(i);

            JSONObject sTranslation = obj.optJSONObject("SubjectTranslation");
            if(sTranslation != null) {
                // The translation JSON gets a "Subject" key holding the subject id, which
                // SubjectTranslation reads and binds as the model id. For subject id 5, the row
                // gets model id 5 and type "subject".
                sTranslation.put("Subject" , obj.optInt("id"));
                String tmp = sTranslation.toString();
                dataBase.insertJson(tmp , SubjectTranslation.class);
            }
            JSONArray categories = obj.optJSONArray("Category");
            if(categories != null) {
                for (int j = 0; j < categories.length(); j++) {
                    JSONObject obj2 = categories.optJSONObject(j);
                    JSONObject ct = obj2.optJSONObject("CategoryTranslation");
                    // Likewise, each CategoryTranslation gets a "Category" key set to its category
                    // id before being inserted as a CategoryTranslation.
                    ct.put("Category", obj2.optInt("id"));
                    String tmp2 = ct.toString();
                    dataBase.insertJson(tmp2, CategoryTranslation.class);
                }
            }
            try{
                boolean hasAnc = obj.has("Ancillary");
                if(hasAnc){
                    throw new Exception("Please handle Ancillary TODO NO FINISH IMPLEMENTED");
                }
            }catch(Exception e){
                ErrorLogger.log("ERROR  : " + tree);
            }

        }

    }

    @Override
    public final void bind(StatementBinder binder, int row, BindContext context) throws Exception {

        // Nested records are inserted before this subject's own values are bound. Each one has its
        // subject field overwritten by this id, and that id is passed as the insert index, so
        // subject values in the nested JSON are ignored.
        if(subjectConfSubjectItem != null) {
            subjectConfSubjectItem.subject = id;
            context.insert(subjectConfSubjectItem, subjectConfSubjectItem.subject);
        }
        if(category != null){
           for(int i =0;i<category.length;i++){
               category[i].subject = id;
               context.insert(category[i] , category[i].subject);
           }
        }

        if (subjectPeriodType != null) {
            for (int i = 0; i < subjectPeriodType.length; i++) {
                subjectPeriodType[i].subject = id;
                context.insert(subjectPeriodType[i], subjectPeriodType[i].subject);
            }
        }
        // The symbol must be decimal digits: Integer.valueOf parses it and
        // HexCharConverter.hexToChar turns the number into the stored string. A blank symbol
        // stores "", and non-numeric text throws.
        String symbolH = AppUtils.isBlank(symbol) ? "" : HexCharConverter.hexToChar(Integer.valueOf(symbol).intValue());
        binder.bindString(1, symbolH);
        // A color "ff8800" is stored as "#ff8800"; a blank color stays "".
        binder.bindString(2, AppUtils.isBlank(colorFrom) ? "" : "#" + colorFrom);
        binder.bindString(3, name);
        binder.bindInt(4, sortKeyConfId);
        binder.bindInt(5, id);
        // Only the first ancillary id is kept; a null or empty array stores -1.
        binder.bindInt(6, (ancillary != null && ancillary.length > 0) ? ancillary[0] : -1);
        binder.bindString(7, subjectType);
        // ZISACTIVE and ZISSELECTEDBYUSER are set to 1 for every imported subject.
        binder.bindInt(8, 1);
        binder.bindInt(9, 1);
    }

    @Override
    public final String insertSql() {
        return "INSERT or REPLACE INTO ZSUBJECT ( ZSYMBOL,ZCOLOR,ZNAME,ZSORTKEYCONF,ZIDMTRIP,ZANCILLARY,ZTYPE,ZISACTIVE,ZISSELECTEDBYUSER) VALUES (?,?,?,?,?,?,?,?,?)";
    }
}
