/*
 * Reads ancillary services (flights, accommodation, insurance and similar) from the local tables
 * and returns them as display rows, a map keyed by type, a single URL, a single model, or a name,
 * colour and symbol record; it also stores ancillaries received as JSON. Every model-building
 * query selects the shared column list from ancillaryColumns together with the user group join.
 * Each result row goes through readAncillary, which picks a localised name and URL and fills the
 * URL template through buildUrl. Queries are built by string concatenation: type strings go
 * through escapeSql, and numeric ids and the user id are appended directly. Read failures are
 * reported and turned into an empty or null result instead of being thrown.
 */
package com.velbevik.model;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;

import com.velbevik.dao.Database;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JsonMapperHolder;
import com.velbevik.dao.TripQueries;
import com.velbevik.dao.entity.AncillaryModel;
import com.velbevik.dao.entity.relation.TravelAncillaryLink;
import com.velbevik.dao.services.CancelCheck;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the name, colour and symbol of one ancillary as built by loadAncillaryInfo; the static
 * methods do all the querying and saving.
 */
public final class AncillaryInfo {
   /**
    * The zancillary.zidmtrip value the record was loaded for, and the only field that equals
    * compares.
    */
   public int ancillaryId;
   /**
    * ARGB value from Color.parseColor, or 0 when the stored colour is blank or shorter than two
    * characters.
    */
   public int color;
   public String name;
   public String symbol;

   /**
    * Builds an in-memory cursor of the main travel's group ancillaries, limited to the eight
    * listed types, with one row per ancillary and its URL already resolved.
    */
   public static Cursor getAncillaryCursor(Database database) {
      // The "_id" column name is what Android's CursorAdapter requires; the other names are what
      // readers of this cursor look up.
      MatrixCursor result = new MatrixCursor(new String[]{"_id", "url", "ancillary_type", "title", "icon"});
      Cursor cursor = null;

      try {
         StringBuilder query = new StringBuilder("select ");
         query.append(ancillaryColumns(false));
         query.append(" from zvoyage   left join ZGROUPANCILLARY on ZGROUPANCILLARY.zgroupid=zvoyage.zgroupid  left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk ");
         query.append(groupInfoJoin(database.context));
         // Each CASE scores one type low and every other type 10, so the keys sort in sequence:
         // flights scores (1,10,10,10,10), accommodation (10,2,10,10,10) and visa all 10s. The
         // result is flights, accommodation, car_rental, airport_transfer, insurance, then the
         // remaining types in no set order.
         query.append(" where  zvoyage.zismain=1  AND    zancillary.ztype in('flights', 'accommodation', 'car_rental', 'airport_transfer', 'insurance', 'visa', 'train', 'airport_lounge') order by  case when zancillary.ztype='flights'  then 1 else 10 end asc  ,case when zancillary.ztype='accommodation'  then 2 else 10 end asc  ,case when zancillary.ztype='car_rental'  then 3 else 10 end asc  ,case when zancillary.ztype='airport_transfer'  then 4 else 10 end asc  ,case when zancillary.ztype='insurance'  then 5 else 10 end asc ");
         cursor = database.rawQuery(query.toString(), (String[]) null);

         while (cursor != null && cursor.moveToNext()) {
            // Passing an empty destination makes the ---destination--- placeholder resolve to an
            // empty string.
            AncillaryModel model = readAncillary("", database, cursor);
            Object[] row = new Object[5];
            row[0] = model.id;
            row[1] = model.url;
            row[2] = model.ancillary_type;
            row[3] = model.name;
            row[4] = model.symbol;
            result.addRow(row);
         }
      } catch (Exception e) {
         AndroidUtils.reportException(e, false);
      } finally {
         AndroidUtils.closeCursor(cursor);
      }

      return result;
   }

   /**
    * The ZA_ aliases are the names readAncillary looks up, and CURRENT_TRAVEL_GROUP_ID and
    * USER_GROUP_ID are referenced by getAncillaryByType. The subqueries use zvoyage and
    * groupinfouser, so every query that uses this list must have both in its FROM clause.
    */
   private static String ancillaryColumns(boolean withFallbackGroup) {
      StringBuilder columns = new StringBuilder(" zancillary.zidmtrip as  ZA_ZIDMTRIP,  zancillary.ZURLTRANSLATIONS as  ZA_ZURLTRANSLATIONS , ZANCILLARY.ZURL as  ZA_ZURL,  zancillary.ZTRANSLATIONS as  ZA_ZTRANSLATIONS,  zancillary.ZNAME as  ZA_ZNAME,  zancillary.ZURLISTEMPLATE as  ZA_ZURLISTEMPLATE,  zancillary.ZAFFILIATE_ID as  ZA_ZAFFILIATE_ID,  zancillary.ZAFFILIATE_SUB_ID as  ZA_ZAFFILIATE_SUB_ID,  zancillary.ZTYPE as  ZA_ZTYPE,  zancillary.ZSYMBOL as  ZA_ZSYMBOL");
      String groupColumn;
      // With the fallback, coalesce uses the group of the zvoyage row with the highest zidmtrip
      // whenever the joined travel has no group id.
      if (withFallbackGroup) {
         // falls back to the group of the most recent travel when no main travel exists
         groupColumn = ",  (coalesce(zvoyage.zgroupid,(  SELECT zvoyage.ZGROUPID              FROM zvoyage            order by zvoyage.zidmtrip desc limit 1) )) ";
      } else {
         groupColumn = ",zvoyage.zgroupid";
      }

      columns.append(groupColumn);
      // Office and corporate ids are joined with '---###---', and a missing one becomes a single
      // space. Group contacts come from the travel's group and fall back to the user's own group
      // info.
      columns.append(" AS CURRENT_TRAVEL_GROUP_ID ,  groupinfouser.zgroupid   AS USER_GROUP_ID ,(           SELECT  coalesce(GROUPINFO.ZOFFICEID,' ')  ||'---###---' || coalesce(GROUPINFO.ZCORPORATEID,' ')              FROM ZGROUPINFO GROUPINFO            WHERE  GROUPINFO.zgroupid>0 and  GROUPINFO.zgroupid =zvoyage.zgroupid             LIMIT 1  ) AS  ZCORPORATEID_ZCORPORATEID , coalesce((           SELECT  GROUPINFO.ZGROUPCONTACTS             FROM ZGROUPINFO GROUPINFO            WHERE  GROUPINFO.zgroupid>0 and  GROUPINFO.zgroupid =zvoyage.zgroupid             LIMIT 1  ), groupinfouser.ZGROUPCONTACTS)  as  ZGROUPINFO_ZGROUPCONTACTS");
      return columns.toString();
   }

   private static String groupInfoJoin(Context context) {
      // Joins the zgroupinfo rows whose zuser equals the stored user id; the id is inserted
      // straight into the SQL text.
      StringBuilder join = new StringBuilder(" left join zgroupinfo groupinfouser on  groupinfouser.zuser = ");
      join.append(AppPreferences.getUserId(context));
      return join.toString();
   }

   private static AncillaryModel readAncillary(String destination, Database database, Cursor cursor) throws JSONException {
      AncillaryModel model = new AncillaryModel();
      // The language code comes from the preferences locale and is also the key used to read the
      // translation JSON objects below.
      String language = AppPreferences.getInstance(database.context).locale.getLanguage();
      if (!AppUtils.isBlank(language)) {
         String translations = AppUtils.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZTRANSLATIONS")));
         if (!AppUtils.isBlank(translations)) {
            // optString returns an empty string for a missing key, so translations {"fr":"Vols"}
            // read with "de" leave the name blank, and the ZNAME fallback below takes over.
            model.name = (new JSONObject(translations)).optString(language);
         }

         String urlTranslations = AppUtils.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZURLTRANSLATIONS")));
         if (!AppUtils.isBlank(urlTranslations)) {
            model.url = (new JSONObject(urlTranslations)).optString(language);
         }
      }

      // A blank translated name or URL falls back to the untranslated column, and so does a blank
      // language.
      if (AppUtils.isBlank(model.name)) {
         model.name = AppUtils.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
      }

      if (AppUtils.isBlank(model.url)) {
         model.url = AppUtils.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZURL")));
      }

      model.affiliateId = AppUtils.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZAFFILIATE_ID")));
      model.affiliateSubId = AppUtils.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZAFFILIATE_SUB_ID")));
      // value is "officeId---###---corporateId"
      String groupIds = AppUtils.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZCORPORATEID_ZCORPORATEID")));
      String corporateId = null;
      String officeId = null;
      if (!AppUtils.isBlank(groupIds)) {
         // "12---###---ACME" gives officeId "12" and corporateId "ACME". A value without the
         // separator leaves both null, which buildUrl turns into empty replacements.
         String[] parts = groupIds.split("---###---");
         if (parts != null && parts.length > 1) {
            officeId = parts[0];
            corporateId = parts[1];
         }
      }

      if (!AppUtils.isBlank(model.url)) {
         // The template is filled only for a non-blank URL, so a row with no URL keeps an empty
         // url.
         model.url = buildUrl(model.url, model.affiliateId, model.affiliateSubId, language, destination, Currency2.getLocaleCurrency(database), corporateId, officeId);
      }

      model.ancillary_type = AppUtils.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZTYPE")));
      model.symbol = AppUtils.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZSYMBOL")));
      boolean isTemplate;
      // Only a stored 1 marks the URL as a template; 0, null and any other value give false.
      if (cursor.getInt(cursor.getColumnIndex("ZA_ZURLISTEMPLATE")) == 1) {
         isTemplate = true;
      } else {
         isTemplate = false;
      }

      model.urlIsTemplate = isTemplate;
      return model;
   }

   // Fills the placeholders of an ancillary url template
   private static String buildUrl(String url, String affiliateId, String affiliateSubId, String language, String destination, Currency2 currency, String corporateId, String officeId) {
      String encoding = "utf-8";
      if (AppUtils.isBlank(url)) {
         return url;
      } else {
         String value;
         // With no usable currency the whole "currency=---currency---" pair is removed, so
         // "x?currency=---currency---&lang=---language---" becomes "x?&lang=en" when the language
         // is also blank.
         if (currency != null && !AppUtils.isBlank(currency.name)) {
            value = "---currency---";
            url = url.replace(value, currency.name);
         } else {
            value = "currency=---currency---";
            url = url.replace(value, "");
         }

         try {
            if (!AppUtils.isBlank(destination)) {
               // The destination is URL-encoded as UTF-8, so "New York" becomes "New+York"; an
               // encoding failure gives an empty value.
               value = URLEncoder.encode(destination, encoding);
            } else {
               value = "";
            }
         } catch (Exception e) {
            value = "";
         }

         // Each placeholder is replaced wherever it appears. Blank affiliate ids become empty, a
         // blank language becomes "en", and the platform is always "android".
         url = url.replace("---acid---", AppUtils.emptyIfNull(corporateId)).replace("---aoid---", AppUtils.emptyIfNull(officeId)).replace("---affiliate_id---", AppUtils.isBlank(affiliateId) ? "" : affiliateId).replace("---affiliate_sub_id---", AppUtils.isBlank(affiliateSubId) ? "" : affiliateSubId).replace("---language---", AppUtils.isBlank(language) ? "en" : language).replace("---destination---", value).replace("---platform---", "android");
         return url;
      }
   }

   /**
    * Returns the main travel's ground-service ancillaries keyed by ancillary_type, with the given
    * destination filled into their URLs.
    */
   public static HashMap<String, AncillaryModel> loadAncillaryMap(String destination, int destinationId, Database database) {
      HashMap<String, AncillaryModel> map = new HashMap<>();
      Cursor cursor = null;

      try {
         StringBuilder query = new StringBuilder("select ");
         query.append(ancillaryColumns(false));
         query.append(" from zvoyage   left join ZGROUPANCILLARY on ZGROUPANCILLARY.zgroupid=zvoyage.zgroupid  left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk ");
         query.append(groupInfoJoin(database.context));
         query.append(" where  zvoyage.zismain=1 ");
         // airport_parking_rental rows pass only when destinationId is positive and equals the id
         // of the earliest-starting shown Plane destination of the main travel; for every other
         // type the CASE yields 1==1. A destinationId of 0 therefore always drops parking.
         query.append(" AND zancillary.ztype in('airport_transfer', 'baggage_insurance', 'airport_lounge', 'car_service', 'car_service_lyft', 'car_service_uber', 'airport_parking_rental') and case when zancillary.ztype ='airport_parking_rental' then ");
         query.append(destinationId);
         query.append(">0 and ");
         query.append(destinationId);
         query.append(" =  (select zdestinations.zidmtrip  from zvoyage  LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip AND ZDESTINATIONS.ZSHOWINDESTINATION=1     where  zvoyage.zidmtrip>0  AND zvoyage.zismain=1  AND zdestinations. ztransport_type='Plane'  ORDER BY  zdestinations.zstartdate asc   limit 1 )  else 1==1 end ");
         cursor = database.rawQuery(query.toString(), (String[]) null);

         while (cursor != null && cursor.moveToNext()) {
            AncillaryModel model = readAncillary(destination, database, cursor);
            // If two rows share a type, the later row replaces the earlier one in the map.
            map.put(model.ancillary_type, model);
         }
      } catch (Exception e) {
         AndroidUtils.reportException(e, false);
      } finally {
         AndroidUtils.closeCursor(cursor);
      }

      return map;
   }

   public static String getAncillaryUrl(String destination, Database database, int ancillaryId) {
      Cursor cursor = null;
      // A non-positive id returns an empty string without querying.
      if (ancillaryId <= 0) {
         AndroidUtils.closeCursor((Cursor) null);
         return "";
      }

      try {
         StringBuilder query = new StringBuilder(" SELECT");
         query.append(ancillaryColumns(false));
         query.append(" FROM ZANCILLARY ");
         // travelJoin supplies the zvoyage and groupinfouser tables that the column list's
         // subqueries refer to.
         query.append(travelJoin(database.context));
         query.append(" WHERE  ZANCILLARY.zidmtrip=");
         query.append(ancillaryId);
         cursor = database.rawQuery(query.toString(), (String[]) null);
         if (cursor == null || !cursor.moveToFirst()) {
            return "";
         }

         // Only the first matching row's URL is returned; no row, or any Throwable, gives "".
         return readAncillary(destination, database, cursor).url;
      } catch (Throwable e) {
         AndroidUtils.reportException(e, false);
         return "";
      } finally {
         AndroidUtils.closeCursor(cursor);
      }
   }

   private static String travelJoin(Context context) {
      // The main travel is joined with no condition linking it to the ancillary, so each ancillary
      // row is paired with each main travel row.
      StringBuilder join = new StringBuilder(" left join zvoyage on zvoyage.zismain = 1 ");
      join.append(groupInfoJoin(context));
      return join.toString();
   }

   public static void saveAncillaries(JSONArray array, int travelId, CancelCheck cancelCheck, Database database) {
      // Existing ancillaries of the travel are cleared before the loop, so a null or empty array
      // still removes them.
      AncillaryCleaner.clearForTravel(travelId, database);

      // The cancel check runs before each element; once it reports inactive, the loop stops and
      // only the elements already saved remain.
      for (int index = 0; array != null && index < array.length() && (cancelCheck == null || cancelCheck.isActive()); index++) {
         try {
            // An element that fails to map or save is reported and skipped, and the remaining
            // elements are still processed.
            AncillaryModel model = JsonMapperHolder.getMapper().readValue(array.optString(index), AncillaryModel.class);
            model.fromServer = true;
            DatabaseManager.getInstance(database.context).save(model, false);
            // A link row is written only for a positive travel id; otherwise the ancillary is
            // saved on its own.
            if (travelId > 0) {
               DatabaseManager.getInstance(database.context).save(new TravelAncillaryLink(travelId, model), false);
            }
         } catch (Exception e) {
            AndroidUtils.reportException(e, false);
         }
      }

      try {
         // flush runs after the loop even when it was cancelled, so partly processed arrays are
         // still written.
         DatabaseManager.getInstance(database.context).flush();
      } catch (Exception e) {
         AndroidUtils.reportException(e, false);
      }
   }

   /**
    * Returns one ancillary of the given type that belongs to the main travel's group or the user's
    * group, with a positive group id, or null when none matches or the query fails.
    */
   public static AncillaryModel getAncillaryByType(final String type, boolean withFallbackGroup, Database database) {
      Cursor cursor = null;

      try {
         StringBuilder query = new StringBuilder("select ");
         query.append(ancillaryColumns(withFallbackGroup));
         query.append(" from ZGROUPANCILLARY ");
         query.append("  left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk ");
         query.append(travelJoin(database.context));
         query.append(" where ");
         query.append(" zancillary.ztype = '");
         query.append(escapeSql(type));
         query.append("' ");
         query.append(" AND ZGROUPANCILLARY.zgroupid>0 ");
         // These aliases are defined in the select list from ancillaryColumns, so
         // withFallbackGroup also changes which groups match here.
         query.append(" AND ( ZGROUPANCILLARY.zgroupid =  CURRENT_TRAVEL_GROUP_ID or ZGROUPANCILLARY.zgroupid =USER_GROUP_ID) ");
         query.append(" order by  case when CURRENT_TRAVEL_GROUP_ID>0 and ZGROUPANCILLARY.zgroupid =  CURRENT_TRAVEL_GROUP_ID then 1 else 0 end ");
         cursor = database.rawQuery(query.toString(), (String[]) null);
         if (cursor != null && cursor.moveToFirst()) {
            // Only the first row of the result is turned into a model.
            return readAncillary("", database, cursor);
         }
      } catch (Exception e) {
         AndroidUtils.reportException(e, false);
      } finally {
         AndroidUtils.closeCursor(cursor);
      }

      return null;
   }

   /**
    * Loads the display name, colour and symbol of one ancillary, or null when the id has no row or
    * anything fails.
    */
   public static AncillaryInfo loadAncillaryInfo(int ancillaryId, Database database) {
      Cursor cursor = null;

      try {
         StringBuilder query = new StringBuilder(" SELECT ");
         // The name prefers the translation for the chosen language and otherwise uses the
         // ancillary's own zname.
         query.append(TripQueries.coalesceTwo("ANCILLARYTRANSLATION.zname", "ZAncillary.zname"));
         query.append(", ZAncillary.zcolor, ZAncillary.zsymbol ");
         query.append(" FROM ZAncillary ");
         query.append(" left join zguide on zguide.zisselected=1 ");
         query.append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ");
         // The default language is the default item of the selected guide's language
         // configuration, or, when that is absent, the default item of the first guide of type
         // 'app'.
         query.append(" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) ");
         // If a language flagged as the user language has a code in the guide's language
         // configuration, that language is used; otherwise the default language chosen above is
         // used.
         query.append(" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ");
         query.append(new StringBuilder(" left join ZTRANSLATION ANCILLARYTRANSLATION on  ANCILLARYTRANSLATION.ZMODELTYPE='ancillary'  and ")
                 .append("zancillary.zidmtrip")
                 .append("=ANCILLARYTRANSLATION.ZMODELID  and ANCILLARYTRANSLATION.zlanguage=LANGUAGE.ZCODE ")
                 .toString());
         query.append(" WHERE  ZANCILLARY.zidmtrip=");
         query.append(ancillaryId);
         cursor = database.rawQuery(query.toString(), (String[]) null);
         if (cursor == null || !cursor.moveToFirst()) {
            return null;
         }

         AncillaryInfo info = new AncillaryInfo();
         // Columns are read by position: 0 is the name, 1 the colour and 2 the symbol, in select
         // order.
         String colorValue = cursor.getString(1);
         String symbolValue = cursor.getString(2);
         info.symbol = AppUtils.isBlank(symbolValue) ? "" : symbolValue;
         // "#FF0000" parses to 0xFFFF0000. An unparseable string makes parseColor throw, which the
         // Throwable catch turns into a null result.
         info.color = !AppUtils.isBlank(colorValue) && colorValue.length() >= 2 ? Color.parseColor(colorValue) : 0;
         info.ancillaryId = ancillaryId;
         info.name = cursor.getString(0);
         return info;
      } catch (Throwable e) {
         AndroidUtils.reportException(e, false);
         return null;
      } finally {
         AndroidUtils.closeCursor(cursor);
      }
   }

   /**
    * Returns a parenthesised scalar subquery for a caller whose FROM clause has zvoyage. It yields
    * id, name, translations and symbol joined by '---###---', and in SQLite any NULL part makes
    * the whole value NULL.
    */
   public static String ancillaryLookupSql(String type) {
      StringBuilder sql = new StringBuilder(" ( select  zancillary.zidmtrip  ||'---###---' || zancillary.zname  ||'---###---' || zancillary.ZTRANSLATIONS  ||'---###---' || zancillary.zsymbol  from ZGROUPANCILLARY  left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk  where  zancillary.ztype='");
      sql.append(escapeSql(type));
      sql.append("'  and ZGROUPANCILLARY.ZGROUPID=zvoyage.ZGROUPID  limit 1 ) ");
      return sql.toString();
   }

   /**
    * Same lookup as ancillaryLookupSql but returns only the ancillary id, or NULL, as the
    * HAS_CREATE_TRAVEL column.
    */
   public static String hasCreatedTravelSql(String type) {
      StringBuilder sql = new StringBuilder(" ( select  zancillary.zidmtrip  from ZGROUPANCILLARY  left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk  where  zancillary.ztype='");
      sql.append(escapeSql(type));
      sql.append("'  and ZGROUPANCILLARY.ZGROUPID=zvoyage.ZGROUPID  limit 1 ) ");
      sql.append("as HAS_CREATE_TRAVEL ");
      return sql.toString();
   }

   // Doubles single quotes so a value stays inside its SQL string literal
   private static String escapeSql(String value) {
      // "o'hare" becomes "o''hare".
      return value == null ? null : value.replace("'", "''");
   }

   @Override
   public final boolean equals(Object other) {
      boolean same;
      // Only ancillaryId is compared, so records with different names or colours are equal when
      // their ids match.
      if (other instanceof AncillaryInfo && this.ancillaryId == ((AncillaryInfo) other).ancillaryId) {
         same = true;
      } else {
         same = false;
      }

      return same;
   }
}
