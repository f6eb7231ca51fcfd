/*
 * Stores and reads a trip's planned visits, meaning ZVISIT rows that place a point of interest on
 * a day, in a period type and at an order within that period. The query methods build long join
 * statements and hand back cursors. Those statements resolve each visit's POI through one of three
 * identifiers (mtrip id, share id or local id) and pick the display language: the user's language
 * when the guide's language configuration contains it, otherwise the guide's default. Write
 * methods insert Visit entities through DatabaseManager or update and delete rows with SQL
 * filtered by trip, day, period and usually creator, then call Trip.touchSelectedGuideTrips.
 * addToItinerary chains a neighbour query, a detour-minimising choice of slot, a shift of later
 * visits and the insert. syncTripVisits imports a downloaded trip JSON in separate transactions
 * for descriptions, visits and tags; most methods report any Throwable and return null, false or
 * an empty list instead of throwing.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.TripQueries;
import com.velbevik.dao.entity.Visit;
import com.velbevik.dao.services.CancelCheck;
import com.velbevik.dao.services.sync.DownloadTasks;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.ItemStore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are plain mutable holders filled by loadVisitList; every other member is a static
 * helper that works directly on the database passed in, and none of them reads or writes these
 * instance fields.
 */
public final class TripVisit {

    /**
     * Local row key of the POI (ZPOI.Z_PK, read from the "_id" alias), not its mtrip or share
     * identifier.
     */
    public int poiId;
    public int dayNumber;
    /**
     * Period type identifier (ZPERIODTYPE.zidmtrip) as stored on the visit, not the period's
     * position in the guide's configuration.
     */
    public int periodType;
    /**
     * Starts as an empty string so readers never see null; no method here assigns it.
     */
    public String label = "";
    /**
     * Partial POI built by loadVisitList with only coordinates, category name and id, duration and
     * the visit's creator id filled in.
     */
    public PointOfInterest poi;

    /**
     * Returns every visit of one day of the trip whose local pk is guideId, ordered by the
     * period's position in the guide's configuration and then by order in period. Each row carries
     * POI details, translated names, descriptions, pictures, tags and related POIs. Returns null
     * when guideId is not positive or the query fails; the caller owns and must close the cursor.
     */
    public static Cursor queryDayVisits(int day, int guideId, Database db) {
        Cursor cursor = null;
        // A trip pk of zero or below cannot match any ztrip row, so the query is skipped and null
        // is returned.
        if (guideId <= 0) {
            return null;
        }
        try {
            // Correlated subquery that joins a visit's tag names with single spaces, using the
            // translation in the resolved LANGUAGE when one exists. Tags only count when
            // ZDESTINATIONID equals the trip's share id, which is the value saveVisitTags writes.
            String tagsColumn = "   (SELECT group_concat( " + TripQueries.coalesceTwo("tagtranslation.zname", "ztagtravel.zname")
                    + ",\" \")    FROM ZMODELTRAVELTAG    LEFT JOIN ztagtravel ON ztagtravel.zidshare= ZMODELTRAVELTAG.ztag    left join ZTRANSLATION TAGTRANSLATION on TAGTRANSLATION.ZMODELTYPE='tag_travel'     and TAGTRANSLATION.zlanguage=LANGUAGE.ZCODE    and ztagtravel.zidshare = TAGTRANSLATION.ZMODELIDshare    WHERE ZMODELTRAVELTAG.zmodelid=zvisit.z_pk      AND ZMODELTRAVELTAG.zmodeltype='visit'  and ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare  ) AS ZVISIT_ZTAGS";
            // For POIs with a share id, builds one string of related POIs in ZUSER_POI_RELATIONS
            // position order. Entries are separated by "||" and each entry's fields by "##", in
            // the order pk, subject symbol, name, subject type, share id, mtrip id. Readers must
            // split in that order; POIs without a share id get ''.
            String relatedPoisColumn = "(CASE WHEN POI.zidshare>0 THEN (  SELECT group_concat( POIRELATED_z_pk  || \"##\"  || zsubject_zsymbol || \"##\"   || ("
                    + TripQueries.coalesceTwo("POITRANSLATION_ZNAME", "POIRELATED_ZNAME")
                    + " )  || \"##\" || ZSUBJECT_ZTYPE || \"##\" || ZUSER_POI_RELATIONS_ZPOI_SHARE_ID || \"##\" || POIRELATED_zidmtrip, \"||\" )    FROM (            SELECT POIRELATED.z_pk AS POIRELATED_z_pk,                   zsubject.zsymbol AS zsubject_zsymbol,                   POITRANSLATION.ZNAME AS POITRANSLATION_ZNAME,                   POIRELATED.ZNAME AS POIRELATED_ZNAME,                   ZSUBJECT.ZTYPE AS ZSUBJECT_ZTYPE,                   ZUSER_POI_RELATIONS.ZPOI_SHARE_ID AS ZUSER_POI_RELATIONS_ZPOI_SHARE_ID,                   POIRELATED.zidmtrip AS POIRELATED_zidmtrip              FROM ZUSER_POI_RELATIONS                   LEFT JOIN                   ZPOI POIRELATED ON ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION = POIRELATED.zidmtrip                   LEFT JOIN                   zsubject ON zsubject.zidmtrip = POIRELATED.zsubject "
                    + SqlFragments.poiTranslationJoin("ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION")
                    + "            WHERE ZUSER_POI_RELATIONS.ZPOI_SHARE_ID = POI.ZIDSHARE             ORDER BY ZUSER_POI_RELATIONS.zposition ASC        )         )  ELSE '' END ) AS ZPOI_RELATED_CURSOR";
            // The POI join accepts a match on any of the three identifiers but only for active,
            // unhidden POIs. Because it is a left join, a visit whose POI fails those tests still
            // yields a row with null POI columns. The final WHERE case then drops visits that name
            // a POI which did not match, and keeps visits with no POI reference at all. day and
            // guideId are pasted into the SQL as integers. ZGUIDE_TRAVEL_TYPE joins four values
            // with "###" and filters destinations by day only when the main voyage has zmaintrip
            // of at least 1.
            cursor = db.query("ztrip ",
                    " left JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  left join zperiodtype on ZVISIT.zperiodtype=ZPERIODTYPE.zidmtrip  LEFT JOIN ZPOI POI ON (ZVISIT.ZPOI>0 AND POI.zidmtrip=ZVISIT.ZPOI OR ZVISIT.zpoiidshare>0 AND poi.zidshare=ZVISIT.zpoiidshare OR ifnull(ZVISIT.zpoiidlocal,'')!='' AND poi.zidlocal=ZVISIT.zpoiidlocal )  AND POI.ZISACTIVE=1  AND (POI.ZHIDDEN=0  OR POI.zhidden is null)  left join zcity city on city.zidmtrip=poi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF AND zperiodtype.zidmtrip=ZPERIODTYPECONFITEM.ZPERIODTYPE  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZTRANSLATION PERIODTYPETRANSLATION on PERIODTYPETRANSLATION.ZMODELTYPE='period_type' and zperiodtype.zidmtrip=PERIODTYPETRANSLATION.ZMODELID and PERIODTYPETRANSLATION.zlanguage=LANGUAGE.ZCODE LEFT JOIN zsubject ON POI.zsubject=zsubject.zidmtrip "
                    + SqlFragments.categoryTranslationJoin("POI.ZCATEGORY") + SqlFragments.cityAreaJoin("POI.ZCITYAREA")
                    + SqlFragments.poiTranslationJoin("POI.ZIDMTRIP")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=POI.z_pk  left join ZDESCRIPTION ZDESCRIPTION_POI on POI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=poi.zidshare  and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE  LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=POI.ZCATEGORY",
                    new String[]{"(select coalesce(zdestinations.zguidesku,' ')|| \"###\" ||coalesce(zvoyage.ztraveltype,' ') || \"###\" || coalesce(zdestinations.zidmtrip,-1) || \"###\" || coalesce(zdestinations.ZDEPARTURE_IATA,' ')  from zvoyage   left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  and zdestinations.ztransport_type IS NULL  and  case when zvoyage.zmaintrip is null or zvoyage.zmaintrip<1  then 1==1  else zdestinations.zday = "
                            + day + " end  where zvoyage.zismain=1 ) as     ZGUIDE_TRAVEL_TYPE",
                            " zperiodtype.zidmtrip AS ZPERIODTYPE_ZIDMTRIP",
                            " zperiodtype.ZISACCOMMODATION AS ZPERIODTYPE_ZISACCOMMODATION",
                            "ZPERIODTYPECONFITEM.zposition AS ZPERIODTYPE_ZPOSITION",
                            TripQueries.coalesceTwo("PERIODTYPETRANSLATION.zname", "zperiodtype.zname") + " AS ZPERIODTYPE_ZNAME",
                            "POI.Z_PK AS _id", "POI.ZIDMTRIP AS ZA_ZIDMTRIP", "POI.ZRATING AS ZA_ZRATING",
                            TripQueries.coalesceTwo("POITRANSLATION.ZNAME", "POI.ZNAME") + " as ZA_ZNAME",
                            "(  select zpicture.zimagefilename || '###' || coalesce(zpicture.zidmtrip ,' ') from zpicture  where  POI.zpicture>0 AND POI.zpicture=zpicture.zidmtrip  OR POI.zidshare>0 AND POI.zidshare=zpicture.zpoiidshare  OR ifnull(POI.zidlocal,'')!='' AND POI.zidlocal=zpicture.zpoiidlocal  OR POI.zpicture<1 and zpicture.zpoi>0 and zpicture.zpoi=POI.ZIDMTRIP  order by zpicture.zposition, zpicture.zdate asc  limit 1  ) AS ZA_ZPICTURE",
                            TripQueries.coalesceTwo("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") + " as ZCATEGORY_ZNAME",
                            "ZVISIT.ZORDERINPERIOD AS ZVISIT_ZORDERINPERIOD", "ZVISIT.zperiodType AS ZVISIT_ZPERIODTYPE",
                            "POI.ZLATITUDE AS ZA_ZLATITUDE", "POI.ZLONGITUDE AS ZA_ZLONGITUDE",
                            "ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP", "CITYAREA.ZNAME AS ZCITYAREA_ZNAME",
                            "POI.ZSUBJECT AS ZA_ZSUBJECT", "ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP",
                            "ZSUBJECT.ZSYMBOL AS ZSYMBOL", "ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR",
                            "ZPOIVISIT.ZVISITED AS ZPOIVISIT_ZVISITED", "POI.ZMUNICIPALITY AS ZA_ZMUNICIPALITY",
                            "ZVISIT.ZSTART_TIME AS ZVISIT_ZSTART_TIME", "ZVISIT.ZVISIT_DURATION AS ZVISIT_ZVISIT_DURATION",
                            "ZSUBJECT.ZTYPE AS ZTYPE",
                            " coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE POI.zidmtrip>0 and POI.zidmtrip=ZDESCRIPTION.ZPOI  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POI_ZTEXTHTML ",
                            " coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE POI.zidshare>0 and POI.zidshare=ZDESCRIPTION.ZPOIIDSHARE  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML ",
                            "ZCATEGORY.ZSYMBOL AS ZCATEGORY_ZSYMBOL", "POI.ZIDSHARE AS ZA_ZIDSHARE",
                            "ZVISIT.ZCOMMENTS AS ZVISIT_ZCOMMENTS", "ZVISIT.ZBOOKING_URL AS ZVISIT_ZBOOKING_URL",
                            "ZVISIT.ZISOPTIONEL AS ZVISIT_ZISOPTIONEL", "ZVISIT.ZRESERVATION_CODE AS ZVISIT_ZRESERVATION_CODE",
                            "ZVISIT.ZTYPE_OF_ROOM AS ZVISIT_ZTYPE_OF_ROOM", "ZVISIT.Z_PK AS ZVISIT_Z_PK",
                            "ZVISIT.ZCREATORID AS ZVISIT_ZCREATORID",
                            " (select ZSOURCE.zurl FROM zsource LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE ZSOURCETYPE.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=POI.ZIDMTRIP) LIMIT 1 ) AS ZA_HAS_YELP",
                            " (CASE WHEN ZSUBJECT.ZTYPE ='activity'   THEN (SELECT group_concat( Z_PK || \"##\" || ZIMAGEFILENAME || \"##\" || POI.z_pk || \"##\" || zuri || \"##\" || zidmtrip,\"||\")  FROM zpicture WHERE  (POI.zpicture>0 AND POI.zpicture=zpicture.zidmtrip) OR ( poi.zidmtrip>0 AND poi.zidmtrip=zpicture.zpoi )  OR (zpicture.zpoiidshare>0 AND POI.zidshare=zpicture.zpoiidshare) OR (ifnull(zpicture.zpoiidlocal,'')!='' AND POI.zidlocal=zpicture.zpoiidlocal)  ORDER BY zposition asc )  ELSE ''  END) AS ZPICTURE_CURSOR",
                            relatedPoisColumn, tagsColumn, " POI.zreviewable as ZA_REVIEWABLE"},
                    " ztrip.z_pk=" + guideId + " AND ZVISIT.ZDAYNUMBER=" + day
                            + " AND case when ZVISIT.ZPOI > 0 or ZVISIT.zpoiidshare > 0 or ifnull(ZVISIT.zpoiidlocal, '') != '' then poi.z_pk>0 else 1==1 end  ORDER BY ZPERIODTYPECONFITEM.zposition asc, ZVISIT.ZORDERINPERIOD ",
                    new String[0], null);
        } catch (Throwable e) {
            // The second argument to reportException is false here; cursor stays null, so a failed
            // query and a rejected guideId look the same to the caller.
            AndroidUtils.reportException(e, false);
        }
        return cursor;
    }

    /**
     * Returns visits of the main trip on its current day (ztrip.ZCURRENTDAYNUMBER) with active,
     * unhidden POIs, ordered by period position and then order in period. excludedPoiIds is a
     * comma-separated list of local POI pks pasted into NOT IN as given: "12,15" produces
     * "ZPOI.z_pk not IN (12,15) AND". A blank string adds no exclusion. Returns null on failure.
     */
    public static Cursor queryVisitsExcluding(String excludedPoiIds, Database db) {
        Cursor cursor;
        try {
            // Unlike queryDayVisits, the POI join picks exactly one identifier kind per visit:
            // mtrip id when ZVISIT.ZPOI>0, else share id when positive, else local id. Pictures
            // are joined three times, once per identifier kind, under separate aliases.
            String fromWhere = " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
            // Requiring zguide.ZPERIODTYPECONF to equal the conf item's conf keeps only the
            // period-configuration row of the POI's own guide, so each visit gets one position to
            // sort on.
            cursor = db.query("ztrip", fromWhere + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA"), TripQueries.poiVisitColumns,
                    new StringBuilder().append(!AppUtils.isBlank(excludedPoiIds) ? " ZPOI.z_pk not IN (" + excludedPoiIds + ") AND " : "")
                            .append(" zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF AND ztrip.zismain=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND ZVISIT.ZDAYNUMBER=ztrip.ZCURRENTDAYNUMBER ")
                            .toString(), new String[0], "ZPERIODTYPECONFITEM.zposition,ZVISIT.ZORDERINPERIOD");
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns visits of one day of the trip with local pk guideId, with the visit's period type
     * added to the shared POI column set, grouped per visit row and ordered by period position and
     * order in period. The period argument only decides whether the coordinate filter is added;
     * rows of every period of the day are returned. Returns null on failure.
     */
    public static Cursor queryPeriodVisits(int day, int period, int guideId, Database db) {
        Cursor cursor;
        try {
            // GROUP BY zvisit.z_pk collapses the rows that the three picture joins and the
            // language joins can multiply, so each visit appears once.
            cursor = db.query("ztrip",
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                            + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
                            + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ",
                    TripQueries.concatColumns(TripQueries.poiVisitColumns, "zvisit.ZPERIODTYPE AS ZVISIT_ZPERIODTYPE"),
                    new StringBuilder()
                            // this period only lists POIs with a known position
                            .append(period == 31409 ? " (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) AND " : "")
                            .append(" zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF AND ztrip.z_pk= ").append(guideId)
                            .append(" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND zVISIT.ZDAYNUMBER=").append(day)
                            .append(" GROUP BY zvisit.z_pk  ORDER BY ZPERIODTYPECONFITEM.ZPOSITION asc, ZVISIT.ZORDERINPERIOD ")
                            .toString(), new String[0], null);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns every visit of the main trip, across all days, whose POI is active and not hidden,
     * with the TripQueries.visitListColumns columns, ordered by the period type id alias rather
     * than by configured position. No language, translation or subject joins are made here, so
     * that column list can only use the tables joined in this statement.
     */
    public static Cursor queryMainTripVisits(Database db) {
        try {
            return db.query("ztrip",
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ",
                    TripQueries.visitListColumns, "ztrip.zismain=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ", null,
                    "ZVISIT_ZPERIODTYPE");
        } catch (Throwable e) {
            // Failures are reported and surface as a null cursor, the same as every other query in
            // this class.
            AndroidUtils.reportException(e, false);
            return null;
        }
    }

    /**
     * Returns the main trip's visits for one day and one period type id, leaving out POIs whose
     * subject type is 'free_text' or 'activity', ordered by order in period. Because the subject
     * type is compared in WHERE, POIs with no subject row are dropped too, since comparing NULL
     * with != yields NULL. GROUP BY _id gives one row per POI, even if that POI appears twice in
     * the period. Returns null on failure.
     */
    public static Cursor queryVisitsByDayAndPeriod(int day, int period, Database db) {
        Cursor cursor;
        try {
            cursor = db.query("ztrip",
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                            + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
                            + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ",
                    TripQueries.poiVisitColumns,
                    "ztrip.zismain=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zsubject.ztype != 'free_text' AND zsubject.ztype != 'activity' AND ZVISIT.ZDAYNUMBER="
                            + day + " AND ZVISIT.zperiodType=" + period + " GROUP BY _id ORDER BY ZVISIT.ZORDERINPERIOD ",
                    new String[0], null);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            cursor = null;
        }
        return cursor;
    }

    /**
     * Loads the main trip's visits into TripVisit objects, across all days, ordered only by order
     * in period. Visits in accommodation period types, activity or free-text subjects, and
     * inactive or hidden POIs are left out. The NULL rule of SQL comparisons also drops visits
     * whose period type or subject row is missing. On failure the visits read so far are returned;
     * the cursor is closed in every case.
     */
    public static ArrayList<TripVisit> loadVisitList(Database db) {
        ArrayList<TripVisit> visits = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("ztrip",
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0  AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                            + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip"), TripQueries.visitColumns,
                    " ztrip.zismain=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zperiodtype.ZISACCOMMODATION!=1  AND ZSUBJECT.ztype != 'activity'  AND ZSUBJECT.ztype != 'free_text' ",
                    null, "ZVISIT_ZORDERINPERIOD");
            // The Database wrapper may hand back null, in which case the empty list is returned.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    TripVisit visit = new TripVisit();
                    // These column names are aliases that must exist in TripQueries.visitColumns;
                    // a renamed alias there breaks this loop, and the outer catch then ends it
                    // with a partial list.
                    visit.poiId = cursor.getInt(cursor.getColumnIndex("_id"));
                    visit.dayNumber = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZDAYNUMBER"));
                    visit.periodType = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZPERIODTYPE"));
                    // The POI is keyed by the same local pk as the visit so later lookups can use
                    // it directly.
                    PointOfInterest poi = new PointOfInterest(visit.poiId);
                    poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
                    poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
                    poi.categoryName = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
                    poi.duration = cursor.getDouble(cursor.getColumnIndex("ZA_ZDURATION"));
                    poi.categoryId = cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
                    // The creator id copied onto the POI is the visit's creator, read from the
                    // ZVISIT column, not a property of the POI.
                    poi.creatorId = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZCREATORID"));
                    visit.poi = poi;
                    visits.add(visit);
                }
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            // Closing in finally releases the cursor even when a column lookup throws partway
            // through the rows.
            AndroidUtils.closeCursor(cursor);
        }
        return visits;
    }

    /**
     * Adds the POI with local pk poiId to a day and period type of the trip with local pk guideId,
     * choosing the slot that adds the smallest detour. It loads neighbouring visits from the
     * selected guide, measures each one's distance to the new POI and picks an insert order. It
     * then shifts later visits of that period by one, inserts the new visit, clears Trip's cache
     * and logs the action when the insert succeeded. The return value is the result of the insert
     * alone.
     */
    public static boolean addToItinerary(int poiId, int day, int periodType, int guideId, ItemStore store, TripDao db) {
        List<PointOfInterest> nearbyPois = new ArrayList<>();
        // The guide is the one flagged zisselected, and visits only join period types from that
        // guide's configuration. POIs are limited to cities of that guide, which keeps neighbours
        // from other guides out of the distance comparison.
        String fromWhere = " LEFT JOIN zguide ON zguide.zisselected=1  LEFT JOIN ZPERIODTYPECONFITEM ON zguide.ZPERIODTYPECONF= ZPERIODTYPECONFITEM.ZPERIODTYPECONF  LEFT JOIN zvisit ON ztrip.z_pk=zvisit.ztrip AND zvisit.zperiodtype=ZPERIODTYPECONFITEM.zperiodtype  left join zcity city on city.zguide=zguide.zidmtrip  LEFT JOIN ZPOI ON zpoi.zcity=city.zidmtrip AND ( (ZVISIT.ZPOI>0 AND ZPOI.zidmtrip=ZVISIT.ZPOI) OR (ZVISIT.zpoiidshare>0 AND ZPOI.zidshare=ZVISIT.zpoiidshare) OR (ifnull(ZVISIT.zpoiidlocal,'')!='' AND ZPOI.zidlocal=ZVISIT.zpoiidlocal )  )  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                + SqlFragments.poiTranslationJoin("zpoi.zidmtrip")
                + " LEFT JOIN zpicture ON (zpoi.zpicture>0 and zpoi.zpicture=zpicture.zpoi  or zpoi.zidshare>0  and zpoi.zidshare=zpicture.zpoiidshare  or ifnull(zpoi.zidlocal,'')!='' and zpoi.zidlocal=zpicture.zpoiidlocal) ";
        // Joins the poiPictureColumns entries with commas; for ["a","b"] this gives "a,b". The
        // position alias appended next is what the union's outer ORDER BY sorts on.
        StringBuilder selection = new StringBuilder();
        int columnCount = TripQueries.poiPictureColumns.length;
        for (int x = 0; x < columnCount; x++) {
            selection.append(TripQueries.poiPictureColumns[x]);
            if (x < columnCount - 1) {
                selection.append(",");
            }
        }
        selection.append(",").append("ZPERIODTYPECONFITEM.zposition AS zperiodtype_zposition");
        // The string ends in "ZPERIODTYPECONFITEM.zposition " on purpose: each union branch
        // completes it with "<", "=" or ">" and the target period's position, so the clause must
        // stay last.
        String conditions = " ztrip.zismain=1  AND zguide.zisselected=1  AND ZVISIT.ZDAYNUMBER=" + day
                + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND ZPERIODTYPECONFITEM.zposition ";

        // Is -1 when the period type is not in the selected guide's configuration or the lookup
        // fails; the three comparisons are then made against -1.
        int periodTypeZposition = queryPeriodTypePosition(periodType, db);
        Cursor neighbors = null;
        try {
            String columns = selection.toString();
            // last visit of the previous period, all visits of this period, first visit of the next period
            String sqlqr = " SELECT * FROM ( SELECT " + columns + " FROM ztrip " + fromWhere + " WHERE " + conditions + "<"
                    + periodTypeZposition + " order by zvisit.zorderinperiod desc LIMIT 1 ) UNION SELECT * FROM ( SELECT "
                    + columns + " FROM ztrip " + fromWhere + " WHERE " + conditions + "=" + periodTypeZposition
                    + " ) UNION SELECT * FROM ( SELECT " + columns + " FROM ztrip " + fromWhere + " WHERE " + conditions
                    + ">" + periodTypeZposition
                    + " order by zvisit.zorderinperiod asc LIMIT 1 ) order by zperiodtype_zposition , ZVISIT_ZORDERINPERIOD";
            neighbors = db.rawQuery(sqlqr, null);
            // The target POI is loaded by local pk; only its coordinates are used, as the fixed
            // point for every neighbour's distance.
            PointOfInterest target = PointOfInterest.loadPoi(poiId, db);
            while (neighbors != null && neighbors.moveToNext()) {
                int currentNeighborPoiId = neighbors.getInt(neighbors.getColumnIndex("_id"));
                String vl = neighbors.getString(neighbors.getColumnIndex("ZA_ZNAME"));
                PointOfInterest poi = new PointOfInterest(currentNeighborPoiId);
                poi.mtripId = neighbors.getInt(neighbors.getColumnIndex("ZA_ZIDMTRIP"));
                poi.name = vl;
                poi.periodType = neighbors.getInt(neighbors.getColumnIndex("ZVISIT_ZPERIODTYPE"));
                poi.sortOrder = neighbors.getInt(neighbors.getColumnIndex("ZVISIT_ZORDERINPERIOD"));
                poi.setLatitude(neighbors.getDouble(neighbors.getColumnIndex("ZA_ZLATITUDE")));
                poi.setLongitude(neighbors.getDouble(neighbors.getColumnIndex("ZA_ZLONGITUDE")));
                // selectedIndex is set to the day being edited; the slot search below does not
                // read it.
                poi.selectedIndex = day;
                // A neighbour that is the target POI itself is skipped, so nearbyPois holds only
                // other POIs, each with its distance to the target in metres.
                if (currentNeighborPoiId != poiId) {
                    poi.distance = MapUtils.distanceMeters(target.getLatitude(), target.getLongitude(), poi.getLatitude(), poi.getLongitude());
                    nearbyPois.add(poi);
                }
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(neighbors);
        }

        // pick the insert position that adds the least detour between two consecutive visits
        Iterator<PointOfInterest> iterator = nearbyPois.iterator();
        // minSide holds the smallest extra walking distance found so far and insertPosition the
        // order in period the new visit would take. Example: neighbours A (order 1) and B (order
        // 2) in the target period, target 300 m from A and 400 m from B, A to B 500 m. The detour
        // is 300 + 400 - 500 = 200, so the slot after A, order 2, is chosen if nothing beats 200.
        double minSide = Double.MAX_VALUE;
        int idx = 0;
        int insertPosition = 0;
        PointOfInterest next = null;
        // The loop walks the list as consecutive pairs (current, next). The first pass takes the
        // first two elements; later passes move next into current and read a new next. For A, B, C
        // the passes see (A, B) and then (B, C); a one-element list is seen once as (A, null).
        while (iterator.hasNext()) {
            PointOfInterest current;
            if (idx == 0) {
                current = iterator.next();
                if (iterator.hasNext()) {
                    next = iterator.next();
                }
            } else if (iterator.hasNext() && next != null) {
                PointOfInterest following = iterator.next();
                current = next;
                next = following;
            } else {
                current = iterator.hasNext() ? iterator.next() : null;
                next = null;
            }
            double min;
            // On the first pass only, if the first neighbour is in the target period, its plain
            // distance is a candidate for placing the new visit before it, at order 0, which is
            // raised to 1 further down.
            if (current != null && current.periodType == periodType && idx == 0) {
                min = Math.min(minSide, current.distance);
                if (min != minSide) {
                    insertPosition = 0;
                }
            } else {
                min = minSide;
            }

            // With no following neighbour, a neighbour from another period ends the search;
            // otherwise its own distance becomes a candidate without changing insertPosition.
            if (current != null && next == null) {
                if (current.periodType != periodType) {
                    break;
                }
                minSide = Math.min(min, current.distance);
            } else if (current != null && next != null) {
                double tmpDistanceLieMany = MapUtils.distanceMeters(current.getLatitude(), current.getLongitude(), next.getLatitude(), next.getLongitude());
                minSide = Math.min(min, current.distance + next.distance - tmpDistanceLieMany);
                int tmpInsertPosition = current.sortOrder + 1;
                if (minSide != min) {
                    insertPosition = tmpInsertPosition;
                }
            } else {
                minSide = min;
            }

            idx++;
        }

        // Orders in a period start at 1, so an insertPosition of 0 becomes 1.
        int orderPosition = Math.max(1, insertPosition);
        // Visits whose order is greater than this value, meaning at or after the chosen slot, are
        // moved up by one. For orderPosition 2, visits at orders 2 and 3 become 3 and 4, and the
        // new visit takes 2.
        int tmpOrderPosition = orderPosition - 1;

        Cursor changePositionsCursor = null;

        try {

            // queryOtherVisits leaves out rows for the target POI itself, so an existing entry for
            // it in this period is not renumbered.
            changePositionsCursor = queryOtherVisits(poiId, day, periodType, tmpOrderPosition, db);

            // The current user's id limits the shift to rows with no creator or created by this
            // user, through creatorFilterClause in saveVisitRow.
            int asCreatorId = AppPreferences.getUserId(db.context);

            while (changePositionsCursor != null && changePositionsCursor.moveToNext()) {

                // Each update matches its row by POI identifier, day, period and trip rather than
                // by order, so the order in which the rows are processed cannot make two rows
                // collide.
                saveVisitRow(changePositionsCursor.getInt(changePositionsCursor.getColumnIndex("ZA_ZIDMTRIP")),
                    changePositionsCursor.getInt(changePositionsCursor.getColumnIndex("ZA_ZIDSHARE")),
                    changePositionsCursor.getString(changePositionsCursor.getColumnIndex("ZA_ZIDLOCAL")),
                    changePositionsCursor.getInt(changePositionsCursor.getColumnIndex("ZVISIT_ZORDERINPERIOD")) + 1,
                    day,
                    changePositionsCursor.getInt(changePositionsCursor.getColumnIndex("ZVISIT_ZPERIODTYPE")),
                    guideId,
                    asCreatorId,
                    db);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            if (changePositionsCursor != null) {
                changePositionsCursor.close();
            }
        }

        // The insert runs only after the shift, so the new visit lands in the slot that was freed
        // and does not duplicate an existing order.
        boolean added = addVisitWithNotify(poiId, day, periodType, orderPosition, guideId, store, db);
        // The trip cache is cleared whether or not the insert succeeded, since the shift above may
        // already have changed rows.
        Trip.clearCache();
        if (added) {
            AnalyticsLogger.logUserAction("Add visit to trip");
        }

        return added;
    }

    /**
     * Looks up the position of a period type in the selected guide's period configuration and
     * takes the first row if several match. Returns -1 when nothing matches or the query fails.
     */
    private static int queryPeriodTypePosition(int periodType, Database db) {
        int periodTypeZposition = -1;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT " + " ZPERIODTYPECONFITEM.zposition " + " FROM zperiodtype" + " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.zperiodtype=zperiodtype.zidmtrip" + " LEFT JOIN zguide ON zguide.ZPERIODTYPECONF= ZPERIODTYPECONFITEM.ZPERIODTYPECONF" + " WHERE " + " zguide." + "ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF AND zguide.zisselected=1" + " AND zperiodtype.zidmtrip= ".concat(String.valueOf(periodType)), null);
            if (cursor != null && cursor.moveToFirst())
                periodTypeZposition = cursor.getInt(0);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return periodTypeZposition;
    }

    /**
     * Returns the visits in one day and period of the main trip whose order is greater than order,
     * leaving out the POI with local pk poiId, sorted by order. Returns null on failure, which the
     * caller's loop accepts.
     */
    private static Cursor queryOtherVisits(int poiId, int day, int periodType, int order, Database db) {
        Cursor changePositionsCursor = null;
        try {
            // Compares each visit with the target POI using the identifier kind the visit itself
            // uses: its mtrip id when ZPOI>0, else its share id when positive, else its local id.
            // If the target lacks that kind of id, the subquery yields NULL, the comparison is
            // NULL and the row is left out.
            String in = " case WHEN ZVISIT.ZPOI>0 THEN  (select zidmtrip from zpoi where z_pk= " + poiId
                    + ")!=ZVISIT.ZPOI  ELSE  case WHEN ZVISIT.zpoiidshare>0  then (select zidshare from zpoi where z_pk= "
                    + poiId + ")!=ZVISIT.zpoiidshare  ELSE (select zidlocal from zpoi where z_pk= " + poiId
                    + ")!=ZVISIT.zpoiidlocal  END  END ";
            // All three POI identifiers are selected because saveVisitRow needs whichever one the
            // visit row uses to find it again.
            changePositionsCursor = db.query("ztrip",
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ",
                    new String[]{"ZPOI.Z_PK AS _id", "ZPOI.ZIDSHARE AS ZA_ZIDSHARE", "ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP", "ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL", "ZVISIT.ZORDERINPERIOD AS ZVISIT_ZORDERINPERIOD", "ZVISIT.zperiodType AS ZVISIT_ZPERIODTYPE"},
                    "ztrip.zismain=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND " + in
                            + " AND ZVISIT.ZDAYNUMBER=" + day + " AND ZVISIT.zperiodType=" + periodType + " AND ZVISIT.ZORDERINPERIOD >"
                            + order, new String[0], "ZVISIT_ZORDERINPERIOD");
        } catch (Throwable c) {
            AndroidUtils.reportException(c, false);
        }
        return changePositionsCursor;
    }

    /**
     * Builds a WHERE fragment that matches visits with no creator, or creator -1, for any user,
     * plus visits made by creatorId. For 7 it yields " ( ifnull(ZVISIT.ZCREATORID,-1)==-1 or
     * ZVISIT.ZCREATORID=7)". The column is qualified as ZVISIT, so it only fits statements on that
     * table.
     */
    public static String creatorFilterClause(int creatorId) {
        return " ( ifnull(ZVISIT.ZCREATORID,-1)==-1 or ZVISIT.ZCREATORID=" + creatorId + ")";
    }

    /**
     * Writes order, period type, day number and timestamps onto the visit rows of trip guideId
     * that match the POI, day, period and creator filter. The POI is matched by mtrip id if
     * positive, else share id if positive, else a non-blank local id; with none of these it
     * returns false. Because day and period appear in both the filter and the new values, only
     * order and timestamps actually change. Returns true when at least one row was updated.
     */
    private static boolean saveVisitRow(int poiIdMtrip, int poiIdShare, String poiIdLocal, int orderInPeriod,
                                        int dayNumber, int periodType, int guideId, int creatorId, Database db) {
        ContentValues dd = new ContentValues();
        boolean updated;
        try {
            try {
                dd.put("zorderinperiod", orderInPeriod);
                dd.put("zperiodType", periodType);
                dd.put("zdayNumber", dayNumber);
                updated = true;
                TripDao.setTimestamps(true, dd);
                if (poiIdMtrip > 0) {
                    if (db.update("zvisit", "ztrip=" + guideId + " AND ZPOI=" + poiIdMtrip + " AND zdayNumber=" + dayNumber + " AND zperiodType=" + periodType + " AND " + creatorFilterClause(creatorId), dd) <= 0) {
                        updated = false;
                    }
                } else if (poiIdShare > 0) {
                    if (db.update("zvisit", "ztrip=" + guideId + " AND ZPOIIDSHARE=" + poiIdShare + " AND zdayNumber=" + dayNumber + " AND zperiodType=" + periodType + " AND " + creatorFilterClause(creatorId), dd) <= 0) {
                        updated = false;
                    }
                } else if (!AppUtils.isBlank(poiIdLocal)) {
                    // The local id is pasted between single quotes into the SQL, unlike the
                    // numeric ids above.
                    updated = db.update("zvisit", "ztrip=" + guideId + " AND ZPOIIDLOCAL='" + poiIdLocal + "'  AND zdayNumber=" + dayNumber + " AND zperiodType=" + periodType + " AND " + creatorFilterClause(creatorId), dd) > 0;
                } else {
                    updated = false;
                }
            } catch (Throwable e) {
                AndroidUtils.reportException(e, false);
                return false;
            }
            // Trips are touched only after a real change, and a failure there is reported without
            // turning the result into false.
            if (updated) {
                try {
                    Trip.touchSelectedGuideTrips(db);
                } catch (Throwable e) {
                    AndroidUtils.reportException(e, false);
                }
            }
            return updated;
        } finally {
            // Clearing in finally runs on every path, including the early return in the catch.
            dd.clear();
        }
    }

    /**
     * Inserts a visit that references its POI by local pk (poiPk), with the mtrip and share
     * references set to -1 and no local id. Creation and update times are the start of today, and
     * the creator is the current user. It then marks the POI as used in a trip, touches the
     * selected guide's trips and, when a store is given and the POI loads, sends an
     * "add_to_itinerary" analytics event with the category name and POI name. Zero or negative
     * poiId or periodType returns false without writing.
     */
    private static boolean addVisitWithNotify(int poiId, int day, int periodType, int order, int guideId, ItemStore store, TripDao db) {
        if (poiId <= 0 || periodType <= 0)
            return false;
        try {
            Visit visit = new Visit();
            visit.dayNumber = day;
            visit.periodType = periodType;
            visit.orderInPeriod = order;
            visit.poiPk = poiId;
            visit.poi = -1;
            visit.poiIdShare = -1;
            visit.poiIdLocal = null;
            visit.trip = guideId;
            visit.createdAt = AppUtils.todayStartMillis();
            visit.updatedAt = AppUtils.todayStartMillis();
            visit.creatorId = AppPreferences.getUserId(db.context);
            DatabaseManager.getInstance(db.context).save(visit, true);
            PointOfInterest.setUsedInTrip(poiId, false, db);
            Trip.touchSelectedGuideTrips(db);
            if (store != null) {
                PointOfInterest dPoi = PointOfInterest.loadPoi(poiId, db);
                if (dPoi != null) {
                    // The event label is the POI name, because this call is only reached after
                    // dPoi was checked for null.
                    store.sendAnalyticsEvent(TripClauses.getCategoryName(dPoi.categoryId, db), "add_to_itinerary",
                            dPoi != null ? dPoi.name : poiId >= 0 ? "" + db.getIdMtripByPk(poiId, "ZPOI") : "");
                }
            }
            return true;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return false;
        }
    }

    /**
     * Inserts a visit that references its POI by mtrip id and share id as given, with poiPk set to
     * -1. At least one of the two ids and the period type must be positive: mtrip 0 with share 30
     * is accepted, while mtrip 0 with share 0 returns false. Afterwards the POI is marked as used
     * through its mtrip id and the selected guide's trips are touched.
     */
    public static boolean addVisitRecord(int poiIdMtrip, int poiIdShare,
                                         int dayNumber, int periodType, int orderInPeriod, int guideId,
                                         Database db) {
        if ((poiIdMtrip <= 0 && poiIdShare <= 0) || periodType <= 0)
            return false;
        try {
            Visit visit = new Visit();
            visit.dayNumber = dayNumber;
            visit.periodType = periodType;
            visit.orderInPeriod = orderInPeriod;
            visit.poiPk = -1;
            visit.poi = poiIdMtrip;
            visit.poiIdShare = poiIdShare;
            visit.poiIdLocal = null;
            visit.trip = guideId;
            visit.createdAt = AppUtils.todayStartMillis();
            visit.updatedAt = AppUtils.todayStartMillis();
            visit.creatorId = AppPreferences.getUserId(db.context);
            DatabaseManager.getInstance(db.context).save(visit, true);
            PointOfInterest.setUsedInTripByZid(poiIdMtrip, db);
            Trip.touchSelectedGuideTrips(db);
            return true;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return false;
        }
    }

    /**
     * Deletes every visit that references the POI with local pk poiId, in any trip, day or period
     * and from any creator. A visit matches on whichever of mtrip, share or local id it uses. The
     * pk is bound as a parameter once for each of the three subqueries.
     */
    public static boolean deleteVisitsForPoi(int poiId, Database db) {
        try {
            db.execSQL(" delete from ZVISIT  where  (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=? )) OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=? )) OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=? )))",
                    new String[]{String.valueOf(poiId), String.valueOf(poiId), String.valueOf(poiId)});
            Trip.touchSelectedGuideTrips(db);
            return true;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return false;
        }
    }

    /**
     * Moves one visit, chosen by its ZVISIT row pk, to another day without a creator check or a
     * trip touch. Returns true when a row changed and false when none matched or the update
     * failed.
     */
    public static boolean updateVisitDay(int visitRowId, int day, Database db) {
        ContentValues dd = new ContentValues();
        try {
            dd.put("ZDAYNUMBER", day);
            return db.update("ZVISIT", "Z_PK=".concat(String.valueOf(visitRowId)), dd) > 0;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return false;
        } finally {
            dd.clear();
        }
    }

    /**
     * Despite its name this only reads: it returns the visits of the main, active, non-template
     * trip on one day whose period type id lies between startPeriod and endPeriod inclusive,
     * ordered by day and order in period. The POI's active and hidden tests are part of the left
     * join condition, so visits of inactive POIs still appear with null POI columns. The WHERE
     * clause uses the ZVISIT_ZDAYNUMBER and ZVISIT_ZPERIODTYPE aliases, which must come from
     * TripQueries.visitColumns.
     */
    public static Cursor updateDayNumberById(int day, int startPeriod, int endPeriod, Database db) {
        try {
            return db.query("ztrip",
                    " left join zguide on zguide.zisselected=1  LEFT JOIN ZVISIT ON zvisit.ztrip=ztrip.z_pk left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY"),
                    TripQueries.visitColumns,
                    " ztrip.zismain=1 AND ZTRIP.zisactive=1 AND ZTRIP.ZISTEMPLATE!=1 AND ZVISIT_ZDAYNUMBER = " + day
                            + " AND ZVISIT_ZPERIODTYPE >= " + startPeriod + " AND ZVISIT_ZPERIODTYPE <= " + endPeriod, null,
                    "ZVISIT_ZDAYNUMBER ASC, ZVISIT_ZORDERINPERIOD ASC ");
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
    }

    /**
     * Appends the POI after the highest order already used in the period: orders 1, 2 and 5 give
     * the new visit order 6, and an empty period gives order 1. Invalid ids return false before
     * any query runs.
     */
    public static boolean addVisitAfterLast(int poiId, int day, int periodType, int guideId, ItemStore store, TripDao db) {
        if (poiId <= 0 || periodType <= 0)
            return false;
        try {
            int lastOrder = lastOrderInPeriod(day, periodType, guideId, db);
            return addVisitWithNotify(poiId, day, periodType, lastOrder + 1, guideId, store, db);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return false;
        }
    }

    /**
     * The ORDER BY is part of the selection string, so it follows the WHERE text and the first row
     * holds the highest order. Returns 0 when the period has no visits or the query fails; no
     * creator filter is applied, so every user's rows count.
     */
    public static int lastOrderInPeriod(int day, int periodType, int guideId, Database db) {
        int order = 0;
        Cursor c = null;
        try {
            c = db.query("zvisit", new String[]{"zorderinperiod"}, "ztrip=" + guideId + " AND zdaynumber=" + day + " AND zperiodType= " + periodType + "  order by  zorderinperiod DESC ", null);
            if (c != null && c.moveToFirst())
                order = c.getInt(0);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return order;
    }

    /**
     * Deletes the POI's visits in one day, period and trip, limited to rows with no creator or the
     * current user's. It matches the POI by whichever identifier each visit uses. Depending on the
     * flags it then updates the POI's used-in-trip state with isFromAdd, touches the selected
     * guide's trips and sends a "delete_from_itinerary" event. The return value is the wrapper's
     * delete result, which stays false if the delete threw.
     */
    public static boolean removeVisit(int poiId, int day, int periodType,
                                      boolean updateRecalculateTrip, boolean isFromAdd, int guideId, boolean switchSubconsciouslyOrUserInteraction, ItemStore store, Database db) {
        Cursor cursor = null;
        boolean isDone = false;
        try {
            int currentUser = AppPreferences.getUserId(db.context);
            isDone = db.delete("zvisit", " zperiodType=" + periodType + " AND zdaynumber=" + day
                    + " AND ztrip=" + guideId + " AND "
                    + creatorFilterClause(currentUser)
                    + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=" + poiId
                    + " )) OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=" + poiId
                    + " )) OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk="
                    + poiId + " )))");
            if (updateRecalculateTrip) {
                PointOfInterest.setUsedInTrip(poiId, isFromAdd, db);
            }
            if (switchSubconsciouslyOrUserInteraction) {
                Trip.touchSelectedGuideTrips(db);
            }
            if (store != null) {
                PointOfInterest dPoi = PointOfInterest.loadPoi(poiId, db);
                store.sendAnalyticsEvent(TripClauses.getCategoryName(dPoi.categoryId, db), "delete_from_itinerary", dPoi != null ? dPoi.name : poiId >= 0 ? (dPoi.mtripId + "") : "");
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
            // This runs in finally, so the removal is logged whenever isFromAdd is set, even if
            // the delete or a later step threw.
            if (isFromAdd) {
                AnalyticsLogger.logUserAction("Removed visit from trip");
            }

        }
        return isDone;
    }

    /**
     * Deletes every visit of the trip whose period type is flagged as accommodation, for all
     * creators, and touches the selected guide's trips even when nothing was deleted.
     */
    public static boolean removeAccommodationVisits(int guideId, Database db) {
        boolean isDone = false;
        try {
            isDone = db.delete("zvisit", "ztrip=" + guideId + " AND zperiodType IN (SELECT zidmtrip FROM ZPERIODTYPE WHERE ZISACCOMMODATION=1) ");
            Trip.touchSelectedGuideTrips(db);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return isDone;
    }

    /**
     * Deletes this user's visits, and those with no creator, on days after dayNumber. The double
     * is pasted as text, so 3.0 gives "zdaynumber>3.0", which SQLite compares numerically,
     * removing day 4 onward. Trips are touched only when the wrapper reports a deletion.
     */
    public static boolean removeVisitsAfterDay(double dayNumber, int guideId, Database db) {
        try {
            boolean deleted = db.delete("zvisit", "ztrip=" + guideId
                    + " AND zdaynumber>" + dayNumber + " AND " + creatorFilterClause(AppPreferences.getUserId(db.context)));
            if (deleted)
                Trip.touchSelectedGuideTrips(db);
            return deleted;
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return false;
        }
    }

    /**
     * Turns each accommodation of the POI in the main voyage into a nine-string row: start date,
     * end date, night count, reservation code, room type, comments, tags, check-in and check-out.
     * Dates use the short no-year format. The night count is at least 1, so a same-day stay shows
     * 1. Times are stored as "HH:mm" and shown in the device's 12- or 24-hour style, for example
     * "14:30" as "2:30 PM"; a time that is blank or fails to parse shows as "".
     */
    public static List<String[]> accommodationRows(Database db, PointOfInterest poi) {
        List<String[]> dateList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = accommodationQuery(db, poi);
            DateFormat afmt = AndroidUtils.getShortDateNoYearFormat(db.context);
            Calendar cal = Calendar.getInstance();
            while (cursor != null && cursor.moveToNext()) {
                long startDateInMillisecond = cursor.getLong(cursor.getColumnIndex("ZACCO_ZSTARTDATE"));
                long endDateInMillisecond = cursor.getLong(cursor.getColumnIndex("ZACCO_ZENDDATE"));
                // The stored value is converted with AppUtils.localToUtc before it is set on the
                // calendar and formatted.
                cal.setTimeInMillis(AppUtils.localToUtc(startDateInMillisecond));
                String startDate = afmt.format(cal.getTime());
                cal.setTimeInMillis(AppUtils.localToUtc(endDateInMillisecond));
                String endDate = afmt.format(cal.getTime());
                // The 12/24-hour choice is read from the device settings on each row, and the
                // formatters are rebuilt per row from it.
                String timeFormat = android.text.format.DateFormat.is24HourFormat(db.context) ? "HH:mm" : "h:mm a";
                SimpleDateFormat timeFormatter = new SimpleDateFormat(timeFormat, AppPreferences.getCurrentLocale(db.context));
                SimpleDateFormat checkInTimeFormat = new SimpleDateFormat("HH:mm", AppPreferences.getCurrentLocale(db.context));
                String checkinTime = cursor.getString(cursor.getColumnIndex("ZACCO_ZCHECKINTIME"));
                String checkIn = "";
                if (!AppUtils.isBlank(checkinTime)) {
                    try {
                        checkIn = timeFormatter.format(checkInTimeFormat.parse(checkinTime));
                    } catch (Exception e) {
                        AndroidUtils.reportException(e, AppUtils.isBlank(checkinTime));
                        checkIn = "";
                    }
                }
                String checkout = cursor.getString(cursor.getColumnIndex("ZACCO_ZCHECKOUTTIME"));
                String checkOut = "";
                if (!AppUtils.isBlank(checkout)) {
                    try {
                        checkOut = timeFormatter.format(checkInTimeFormat.parse(checkout));
                    } catch (Exception e) {
                        AndroidUtils.reportException(e, AppUtils.isBlank(checkout));
                    }
                }

                // ZACC_TAG is the space-joined list of tag names built by accommodationQuery, or
                // null when the accommodation has no tags.
                String tag = cursor.getString(cursor.getColumnIndex("ZACC_TAG"));

                dateList.add(new String[]{startDate, endDate,
                        String.format("%d", new Object[]{Integer.valueOf(Math.max(1, (int) AppUtils.daysBetweenExact(startDateInMillisecond, endDateInMillisecond)))}),
                        cursor.getString(cursor.getColumnIndex("ZACCO_zreservation_code")),
                        cursor.getString(cursor.getColumnIndex("ZACCO_ZTYPE_OF_ROOM")),
                        cursor.getString(cursor.getColumnIndex("ZACCO_ZCOMMENTS")), tag, checkIn, checkOut});
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return dateList;
    }

    /**
     * Returns the same accommodations as accommodationRows, as pairs of start and end Date after
     * the localToUtc conversion, without check-in or check-out times applied.
     */
    public static List<Date[]> accommodationDates(Database db, PointOfInterest poi) {
        List<Date[]> dateList = new ArrayList<>();
        Cursor c = null;
        try {
            c = accommodationQuery(db, poi);
            Calendar cal = Calendar.getInstance();
            while (c != null && c.moveToNext()) {
                long sd = c.getLong(c.getColumnIndex("ZACCO_ZSTARTDATE"));
                long ed = c.getLong(c.getColumnIndex("ZACCO_ZENDDATE"));
                cal.setTimeInMillis(AppUtils.localToUtc(sd));
                Date startDate = cal.getTime();
                cal.setTimeInMillis(AppUtils.localToUtc(ed));
                Date endDate = cal.getTime();
                dateList.add(new Date[]{startDate, endDate});
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return dateList;
    }

    /**
     * Selects the main voyage's accommodations for the POI, matched by mtrip id if positive, else
     * by local id2 if not blank, else by share id if positive. With none of these set, no POI
     * filter is added and every accommodation of the main voyage is returned. Rows are sorted by
     * start date, and ZACC_TAG joins translated tag names with spaces. Exceptions are not caught
     * here; each caller catches them.
     */
    private static Cursor accommodationQuery(Database db, PointOfInterest poi) {
        return db.rawQuery(new StringBuilder("SELECT     ZACCOMMODATION.zreservation_code as ZACCO_zreservation_code,ZACCOMMODATION.ZTYPE_OF_ROOM as ZACCO_ZTYPE_OF_ROOM,ZACCOMMODATION.ZSTARTDATE as ZACCO_ZSTARTDATE,ZACCOMMODATION.ZENDDATE as ZACCO_ZENDDATE,ZACCOMMODATION.ZCOMMENTS as ZACCO_ZCOMMENTS,ZACCOMMODATION.ZCHECKINTIME as ZACCO_ZCHECKINTIME,ZACCOMMODATION.ZCHECKOUTTIME as ZACCO_ZCHECKOUTTIME,( SELECT  group_concat( ")
                .append(TripQueries.coalesceTwo("tagtranslation.zname", "ztagtravel.zname"))
                .append(", ' ') FROM ZMODELTRAVELTAG   LEFT JOIN ztagtravel ON ztagtravel.zidShare=ZMODELTRAVELTAG.ztag LEFT JOIN ztrip ON ztrip.zismain = 1  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
                .append(SqlFragments.tagTranslationJoin("ZMODELTRAVELTAG.ztag"))
                .append(" WHERE    ZACCOMMODATION.zidmtrip=ZMODELTRAVELTAG.zmodelid AND ZMODELTRAVELTAG.zmodeltype='accommodation' ) as ZACC_TAG FROM ZACCOMMODATION  left join zvoyage on zvoyage.zismain=1  WHERE  ZACCOMMODATION.zvoyageid=zvoyage.zidmtrip ")
                .append(poi.mtripId > 0 ? " AND ZACCOMMODATION.ZPOI=" + poi.mtripId
                        : !AppUtils.isBlank(poi.localId2) ? " AND ZACCOMMODATION.ZPOIIDLOCAL='" + poi.localId2 + "'"
                        : poi.shareId > 0 ? " AND ZACCOMMODATION.ZPOIIDSHARE=" + poi.shareId : " ")
                .append(" order by ZACCOMMODATION.ZSTARTDATE asc ").toString(), null);
    }


    /**
     * Like accommodationRows but returns seven strings, with start and end as epoch milliseconds
     * that carry the check-in and check-out times, followed by nights, reservation code, room
     * type, comments and tags. Times are parsed with "HH:mm" when the device uses 24-hour format
     * and "hh:mm" otherwise. A failed parse resets the calendar to the plain stored date.
     */
    public static List<String[]> accommodationRowsMillis(
            Database db, PointOfInterest poi) {
        List<String[]> dateList = new ArrayList<>();
        Cursor c = null;
        try {
            c = accommodationQuery(db, poi);
            Calendar cal = Calendar.getInstance();
            while (c != null && c.moveToNext()) {
                long sd = c.getLong(c.getColumnIndex("ZACCO_ZSTARTDATE"));
                long ed = c.getLong(c.getColumnIndex("ZACCO_ZENDDATE"));
                boolean is24 = android.text.format.DateFormat.is24HourFormat(db.context);

                SimpleDateFormat tmf = new SimpleDateFormat(
                        is24 ? "HH:mm" : "hh:mm",
                        AppPreferences.getCurrentLocale(db.context));

                // The calendar is first set to the stored start date, and the check-in time, if
                // any, replaces its clock fields.
                cal.setTimeInMillis(AppUtils.localToUtc(sd));
                String checkinTime = c.getString(c.getColumnIndex("ZACCO_ZCHECKINTIME"));
                if (!AppUtils.isBlank(checkinTime)) {
                    try {
                        Calendar tim = Calendar.getInstance();
                        tim.setTime(tmf.parse(checkinTime));
                        // Check-in always copies the 12-hour fields HOUR, MINUTE and AM_PM from
                        // the parsed time, in both 12- and 24-hour mode.
                        cal.set(Calendar.HOUR, tim.get(Calendar.HOUR));
                        cal.set(Calendar.MINUTE, tim.get(Calendar.MINUTE));
                        cal.set(Calendar.AM_PM, tim.get(Calendar.AM_PM));
                    } catch (Exception e) {
                        AndroidUtils.reportException(e, AppUtils.isBlank(checkinTime));
                        cal.setTimeInMillis(AppUtils.localToUtc(sd));
                    }
                }
                String startDate = "" + cal.getTime().getTime();
                cal.setTimeInMillis(AppUtils.localToUtc(ed));
                String checkout = c.getString(c.getColumnIndex("ZACCO_ZCHECKOUTTIME"));
                if (!AppUtils.isBlank(checkout)) {
                    try {
                        Calendar tim = Calendar.getInstance();
                        tim.setTime(tmf.parse(checkout));
                        // Check-out copies HOUR and AM_PM in 12-hour mode but HOUR_OF_DAY in
                        // 24-hour mode: "11:00" in 24-hour mode sets 11 o'clock on the end date,
                        // then MINUTE is copied in both cases.
                        if (!is24) {
                            cal.set(Calendar.HOUR, tim.get(Calendar.HOUR));
                            cal.set(Calendar.AM_PM, tim.get(Calendar.AM_PM));
                        } else {
                            cal.set(Calendar.HOUR_OF_DAY, tim.get(Calendar.HOUR_OF_DAY));
                        }
                        cal.set(Calendar.MINUTE, tim.get(Calendar.MINUTE));
                    } catch (Exception e) {
                        AndroidUtils.reportException(e, AppUtils.isBlank(checkout));
                        cal.setTimeInMillis(AppUtils.localToUtc(ed));
                    }
                }
                String endDate = "" + cal.getTime().getTime();
                String tag = c.getString(c.getColumnIndex("ZACC_TAG"));
                // The night count uses the raw stored start and end values, so the time of day
                // applied above does not change it.
                dateList.add(new String[]{startDate, endDate,
                        String.format("%d", Math.max(1, (int) AppUtils.daysBetweenExact(sd, ed))),
                        c.getString(c.getColumnIndex("ZACCO_zreservation_code")),
                        c.getString(c.getColumnIndex("ZACCO_ZTYPE_OF_ROOM")),
                        c.getString(c.getColumnIndex("ZACCO_ZCOMMENTS")), tag});
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return dateList;
    }

    /**
     * Sets the order of the POI's visit in one day, period and trip, limited to rows with no
     * creator or the current user's. The order and the POI pk are bound as parameters while the
     * other values are pasted in. Returns true when the statement ran, whether or not any row
     * matched.
     */
    public static boolean updateVisitOrder(Database db, int poiRowId, int order, int day, int periodType, int guideId) {
        boolean done = false;
        try {
            db.execSQL(" update ZVISIT set zorderinperiod = ?  where  ztrip = " + guideId + " AND zdayNumber = " + day
                            + " AND zperiodtype=" + periodType + " AND " + creatorFilterClause(AppPreferences.getUserId(db.context))
                            + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=? )) OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=? )) OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=? )))",
                    new String[]{String.valueOf(order), String.valueOf(poiRowId), String.valueOf(poiRowId), String.valueOf(poiRowId)});
            done = true;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return done;
    }

    /**
     * Reports whether the trip has a visit for the POI in that day and period, matching on any of
     * its three identifiers and ignoring the creator. It reads the z_pk of the first match and
     * treats a positive pk as found; no match or a failure gives false.
     */
    public static boolean hasVisit(Database db, int poiId, int day, int periodType, int guideId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" select z_pk from ZVISIT  where  ztrip = " + guideId + " AND zdayNumber = " + day
                    + " AND zperiodtype=" + periodType + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=" + poiId
                    + " )) OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=" + poiId
                    + " )) OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=" + poiId
                    + " ))) limit 1", null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                return (count > 0);
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Adds one to the order of every visit in the period, day and trip that has no creator or
     * belongs to the current user, with one update per row sharing the same timestamp. For
     * example, orders 1, 2 and 3 become 2, 3 and 4.
     */
    public static boolean reorderVisits(Database db, int day, int periodType, int guideId) {
        Cursor cursor = null;
        try {
            ContentValues values = new ContentValues();
            cursor = db.query("ZVISIT", new String[]{"z_pk", "zorderinperiod"}, "zperiodType=" + periodType + " AND zdayNumber=" + day + " AND ztrip=" + guideId + " AND " + creatorFilterClause(AppPreferences.getUserId(db.context)), null, "zorderinperiod");
            if (cursor != null) {
                // Positioning before the first row lets the moveToNext loop visit every row,
                // starting with the first.
                cursor.moveToPosition(-1);
                long now = AppUtils.todayStartMillis();
                while (cursor.moveToNext()) {
                    // The values are cleared after each update so no column from one row carries
                    // over into the next.
                    values.put("zorderinperiod", cursor.getInt(1) + 1);
                    TripDao.setTimestamps(true, values, now);
                    db.update("zvisit", "z_pk=" + cursor.getInt(0), values);
                    values.clear();
                }
                return false;
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }

        return false;
    }


    /**
     * Imports a downloaded trip. Tags are saved, then descriptions in their own transaction, then
     * the trip row, with the trip's existing share visits deleted and visits written in one
     * transaction and their tags in another. Progress and cancellation go through cancelCheck. Day
     * numbers are shifted by firstVisibleDayNumber and, for main trips, limited to the sequence
     * range. The fetch timestamp is stored per guide at the end.
     */
    public static boolean syncTripVisits(int guideId, CancelCheck cancelCheck, TripDao tripDao,
                                          JSONObject tripJson, long startDate, long endDate, JSONArray descriptionsArray,
                                          JSONArray visitJsonArray, long tripTimestamp, int firstVisibleDayNumber,
                                          int startSequenceID, int endSequenceId) {
        String voyageType = tripJson.optString("voyage_type");
        ContentValues cv = new ContentValues();
        JSONArray visitArray;
        boolean is_main = false;
        // Only these three voyage types, compared without case, are treated as main trips, which
        // changes where the visits come from and turns on the day-range filter.
        if ("organized_trip".equalsIgnoreCase(voyageType)
                || "organized_trip_2".equalsIgnoreCase(voyageType)
                || "default_new".equalsIgnoreCase(voyageType)) {
            is_main = true;
        }
        // Tags are saved first using the shared ContentValues, which is cleared afterwards so none
        // of their columns leak into later writes.
        TagTravelLoader.saveTags(tripDao, tripJson.optJSONArray("tags"), cv);
        cv.clear();
        JSONObject mainTripObj = tripJson.optJSONObject("main_trip");
        // A main trip with a main_trip object takes its visits from main_trip.destinations.visits
        // and replaces tripTimestamp with main_trip.timestamp. Otherwise the visit array passed in
        // is used.
        if (!is_main || mainTripObj == null) {
            visitArray = visitJsonArray;
        } else {
            JSONObject destinationsObj = mainTripObj.optJSONObject("destinations");
            visitArray = destinationsObj.optJSONArray("visits");
            tripTimestamp = mainTripObj.optLong("timestamp");
        }
        // The progress total is 3 plus the number of visits and descriptions: 10 visits and 4
        // descriptions give 17. The first update reports step 1, and the counter, now 2, is handed
        // to saveDescriptions.
        int progressTotal = 3;
        if (visitArray != null) {
            progressTotal += visitArray.length();
        }
        if (descriptionsArray != null) {
            progressTotal += descriptionsArray.length();
        }
        String retrievingMessage = tripDao.context.getString(R.string.Extracting_data);
        int progressBaseCount = 1;
        if (cancelCheck != null) {
            cancelCheck.updateProgress(new double[]{progressTotal, progressBaseCount++}, retrievingMessage, null);
        }

        // Descriptions are committed in their own transaction before the visits are touched.
        tripDao.beginTransaction();
        DownloadTasks.saveDescriptions(descriptionsArray, tripDao, progressTotal, progressBaseCount, cancelCheck);
        tripDao.setTransactionSuccessful();
        tripDao.endTransaction();
        if (visitArray != null) {
            try {
                Trip tmpTrip;
                // A main trip builds its trip row from main_trip with the given start and end
                // dates; any other trip reloads the stored destination.
                if (is_main && mainTripObj != null) {
                    tmpTrip = new Trip();
                    tmpTrip.shareId = mainTripObj.optInt("trip_id");
                    tmpTrip.createdAt = mainTripObj.optLong("timestamp");
                    tmpTrip.isActive = true;
                    tmpTrip.updatedAt = mainTripObj.optLong("timestamp");
                    tmpTrip.setStartDate(startDate);
                    tmpTrip.setEndDate(endDate);
                } else {
                    tmpTrip = DestinationQueries.loadDestination(tripDao, guideId);

                }
                // The local pk is looked up by share id. The trip's existing share visits are
                // deleted before the trip is saved. When the trip was new, the pk is read again
                // after saving so the visits point at the inserted row.
                int localGuideId = tripDao.findPkByIdShare(guideId, "ztrip");
                tmpTrip.dbId = localGuideId;
                Trip.deleteShareVisits(guideId, tripDao);
                Trip.save(tmpTrip, false, false, tripDao);
                if (localGuideId <= 0) {
                    localGuideId = tripDao.findPkByIdShare(guideId, "ztrip");
                    tmpTrip.dbId = localGuideId;
                }
                tripDao.beginTransaction();
                // Incoming start times are parsed as "hh:mm" and reformatted as "h:mm a", so
                // "09:30" becomes "9:30 AM" in an English locale. A parse failure keeps the raw
                // text and is reported.
                String newTimeString = "h:mm a";
                SimpleDateFormat originalTimeFormatter = new SimpleDateFormat(newTimeString, AppPreferences.getCurrentLocale(tripDao.context));
                SimpleDateFormat newTimeParser = new SimpleDateFormat("hh:mm", AppPreferences.getCurrentLocale(tripDao.context));

                int visitTotal = visitArray.length();
                for (int i = 0; i < visitTotal; i++) {
                    // Cancelling stops the loop, but the visits already written are still
                    // committed below.
                    if (cancelCheck != null && !cancelCheck.isActive()) {
                        break;
                    }
                    JSONObject visitObject = visitArray.optJSONObject(i);

                    String startT = AppUtils.emptyIfNull(visitObject.optString("start_t"));
                    try {
                        if (!AppUtils.isBlank(startT)) {
                            Date time = newTimeParser.parse(startT);
                            startT = originalTimeFormatter.format(time);
                        }
                    } catch (Exception e) {
                        AndroidUtils.reportException(e, true);
                    }

                    // Days are made relative to the first visible day: day_number 5 with
                    // firstVisibleDayNumber 1 gives day 4. For main trips a shifted day outside
                    // startSequenceID to endSequenceId is skipped.
                    int day = visitObject.optInt("day_number") - firstVisibleDayNumber;
                    if (is_main && (day < startSequenceID || day > endSequenceId)) {
                        continue;
                    }

                    final JSONObject visitAccommodationObj = visitObject.optJSONObject("reminder");

                    final int poiId = visitObject.optInt("poi_id");
                    final int user_poi_id = visitObject.optInt("user_poi_id");
                    final int periodType = visitObject.optInt("period_type_id");
                    final int orderInPeriod = visitObject.optInt("order_in_period");
                    final String reservationCode = visitObject.optString("reservation_code");
                    final String typeOfRoom = visitObject.optString("type_of_room");
                    final String comments = visitObject.optString("comments");
                    final int visitDuration = visitObject.optInt("visit_duration");
                    final boolean isOptional = visitObject.optBoolean("is_optional");
                    final String bookingUrl = visitObject.optString("booking_url");
                    // The reminder object is stored as its JSON text, or as an empty string when
                    // the visit has none.
                    final String visitAccommodationJsn = visitAccommodationObj != null ? visitAccommodationObj.toString() : "";

                    saveVisitReminder(poiId, user_poi_id, day, periodType, orderInPeriod, localGuideId,
                            reservationCode, typeOfRoom, comments, startT, visitDuration, guideId,
                            isOptional, bookingUrl, visitAccommodationJsn, visitObject.optInt("creator_id"), tripDao);
                }
                tripDao.setTransactionSuccessful();
                tripDao.endTransaction();
                // Tags run in a later transaction after the visits are committed, because
                // saveVisitTags finds each visit's pk by day, period, order, trip and POI.
                tripDao.beginTransaction();
                for (int i = 0; i < visitTotal; i++) {
                    if (cancelCheck != null && !cancelCheck.isActive()) {
                        break;
                    }
                    JSONObject visitObject = visitArray.optJSONObject(i);
                    int dayNumber = visitObject.optInt("day_number");
                    if (!is_main || dayNumber >= startSequenceID && dayNumber <= endSequenceId) {
                        // The day is shifted the same way as in the first loop, so the lookup
                        // finds the visit saved there.
                        saveVisitTags(tripDao, visitObject.optJSONArray("tags"), visitObject.optInt("poi_id"),
                                visitObject.optInt("user_poi_id"), dayNumber - firstVisibleDayNumber,
                                visitObject.optInt("period_type_id"), visitObject.optInt("order_in_period"), localGuideId,
                                guideId);
                    }
                }
                tripDao.setTransactionSuccessful();
                tripDao.endTransaction();
            } catch (Exception e1) {
                String error = new StringBuilder().append(!AppUtils.isBlank((String) null) ? null : "no current app with :")
                        .append("_").append(guideId).toString();

                AndroidUtils.reportExceptionWithMessage(e1,
                        AndroidUtils.isNetworkConnected(tripDao.context),
                        error);
            }
        }
        // The timestamp is stored under "LAST_TIME_TRIP_FETCHED" plus the guide id, so guide 42
        // uses "LAST_TIME_TRIP_FETCHED42". This runs even when importing the visits failed or was
        // cancelled.
        AppPreferences.getInstance(tripDao.context).putLong("LAST_TIME_TRIP_FETCHED" + String.valueOf(guideId), tripTimestamp);
        return false;
    }

    /**
     * Inserts a fully populated synced visit, then sets the POI's ZUSEDINTRIP to 1 when any visit
     * in any trip references it and to 0 otherwise. It then sets ZUPDATEDAT on the trip whose
     * share id is mainTripId. Ids of 0 pass the entry check because it tests >= 0. Errors are
     * reported and do not stop the import.
     */
    private static boolean saveVisitReminder(int poiIdMtrip, int poiIdShare, int dayNumber,
                                             int periodType, int orderInPeriod, int tripId, String reservationCode,
                                             String typeOfRoom, String comments, String startTime, int duration,
                                             int mainTripId, boolean isOptional, String bookingUrl, String reminderJson, int creatorId, Database db) {

        if (poiIdMtrip >= 0 || poiIdShare >= 0) {
            ContentValues dd = new ContentValues();
            try {

                Visit visit = new Visit();
                visit.dayNumber = dayNumber;
                visit.periodType = periodType;
                visit.orderInPeriod = orderInPeriod;
                visit.poi = poiIdMtrip;
                visit.poiIdShare = poiIdShare;
                visit.trip = tripId;
                visit.createdAt = AppUtils.todayStartMillis();
                visit.updatedAt = AppUtils.todayStartMillis();
                visit.reservationCode = reservationCode;
                visit.roomType = typeOfRoom;
                visit.comments = comments;
                visit.startTime = startTime;
                visit.visitDuration = duration;
                visit.isOptional = isOptional;
                visit.bookingUrl = bookingUrl;
                visit.reminder = reminderJson;
                visit.creatorId = creatorId;
                DatabaseManager.getInstance(db.context).save(visit, true);
                Cursor cursor = null;
                try {
                    // The count query uses the mtrip id when it is positive and the share id
                    // otherwise, while the ZPOI update below prefers the share id when it is
                    // positive.
                    cursor = db.rawQuery(""
                            + " SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM zvisit"
                            + " WHERE "
                            + (poiIdMtrip > 0 ? " ZPOI ="
                            + poiIdMtrip : " ZPOIIDSHARE ="
                            + poiIdShare + " LIMIT 1 "), null);
                    if (cursor != null && cursor.moveToFirst()) {
                        dd.clear();
                        dd.put("ZUSEDINTRIP", cursor.getInt(0));
                        db.update("ZPOI", poiIdShare > 0 ? "ZIDSHARE="
                                + poiIdShare : "zidmtrip=" + poiIdMtrip, dd);
                    }
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                } finally {
                    AndroidUtils.closeCursor(cursor);
                }
                dd.clear();
                // The trip's update time is the current wall-clock time, unlike the visit
                // timestamps, which use the start of today.
                dd.put("ZUPDATEDAT", System.currentTimeMillis());
                db.update("ZTRIP", "ztrip.ZIDSHARE=" + mainTripId, dd);
            } catch (Throwable e) {
                AndroidUtils.reportException(e, false);
            } finally {
                dd.clear();
            }
        }
        return false;
    }

    /**
     * Finds the visit's pk by day, period, order, trip and POI, using the mtrip id if positive and
     * the share id otherwise. It inserts one ZMODELTRAVELTAG row per tag with a positive id, with
     * model type 'visit'. ZDESTINATIONID is set to the trip's share id, which is what the tag
     * column of queryDayVisits matches on. Returns 1 whenever the tag array is non-empty, even if
     * no visit was found, and -1 for an empty or missing array or on failure.
     */
    private static int saveVisitTags(TripDao tripDao, JSONArray JSONArrayTags,
                                     int poiId, int poiIdShare, int dayNumber, int periodType,
                                     int orderInPeriod, int tripId, int mainTripId) {
        try {
            ContentValues dd = new ContentValues();
            if (JSONArrayTags != null && JSONArrayTags.length() > 0) {
                final int visitId = tripDao
                        .findPk("zdaynumber=" + dayNumber
                                + " AND zperiodType=" + periodType
                                + " AND zorderinperiod=" + orderInPeriod
                                + " AND ztrip=" + tripId + (
                                poiId > 0 ? " AND ZPOI =".concat(String.valueOf(poiId))
                                        : " AND ZPOIIDSHARE =".concat(String.valueOf(poiIdShare))), "zvisit");
                if (visitId > 0) {
                    dd.clear();
                    // The same keys are overwritten on every tag, so the values need no clearing
                    // between inserts; tags with an id of 0 or less are skipped.
                    for (int i = 0; i < JSONArrayTags.length(); i++) {
                        final int currentTagId = JSONArrayTags.optJSONObject(i)
                                .optInt("id");
                        if (currentTagId > 0) {
                            dd.put("ZDESTINATIONID", mainTripId);
                            dd.put("zmodelid", visitId);
                            dd.put("ZMODELIDSHARE", -1);
                            dd.put("ztag", currentTagId);
                            dd.put("zmodeltype", "visit");
                            tripDao.insert("ZMODELTRAVELTAG", dd);
                        }
                    }
                }
                return 1;
            }
            return -1;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return -1;
        }
    }

    /**
     * Moves the POI's visit from periodType to newPeriodType with a new order, in one day and
     * trip, limited to rows with no creator or the current user's. The old period type selects the
     * row and the new one is bound as a value. Returns true when the statement ran, whether or not
     * a row matched.
     */
    public static boolean updateVisitPosition(Database db, int poiRowId, int order,
                                              int day, int newPeriodType, int periodType, int guideId) {
        boolean done = false;
        try {
            db.execSQL(" update ZVISIT set  zorderinperiod = ?  ,zperiodType = ?  where  ztrip = " + guideId
                            + " AND zdayNumber = " + day + " AND zperiodtype=" + periodType + " AND "
                            + creatorFilterClause(AppPreferences.getUserId(db.context))
                            + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=? )) OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=? )) OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=? )))",
                    new String[]{String.valueOf(order),
                            String.valueOf(newPeriodType), String.valueOf(poiRowId),
                            String.valueOf(poiRowId), String.valueOf(poiRowId)});
            done = true;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return done;
    }

    /**
     * Tells whether a cursor row may be treated as created by creatorId. The answer is true when
     * creatorId is not positive, when the cursor has no ZVISIT_ZCREATORID column, or when the
     * row's creator is not positive or equals creatorId. With creatorId 7: creator 0 gives true, 7
     * gives true, 9 gives false.
     */
    public static boolean matchesCreator(int creatorId, Cursor cursor) {
        if (creatorId <= 0) return true;
        int idx = cursor.getColumnIndex("ZVISIT_ZCREATORID");
        if (idx == -1) return true;
        return cursor.getInt(idx) <= 0 || cursor.getInt(idx) == creatorId;
    }
}
