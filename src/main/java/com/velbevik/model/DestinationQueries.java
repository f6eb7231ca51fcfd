/*
 * Reads and writes the local ZDESTINATIONS table, whose rows describe the stops, transports,
 * cruises and accommodations of the voyage flagged zismain=1. The query side builds SQL by string
 * concatenation and hands back either open cursors, which the caller must close, or single values
 * read from cursors that are closed in finally blocks. The import side takes parsed server JSON
 * and a reused ContentValues record: saveDestinationFromJson, saveFlightDestination and saveCruise
 * fill that record, then write it with replace. Helper steps store translations, accommodations,
 * suggested POIs, map packages and airline links. Most failures are reported through
 * AndroidUtils.reportException and turned into null, -1, false or a default value.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Spanned;

import com.aruba.guide.R;
import com.velbevik.constants.DayPart;
import com.velbevik.dao.Database;
import com.velbevik.dao.TripQueries;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.CancelCheck;
import com.velbevik.core.AppPaths;
import com.velbevik.model.travel.TravelInfo;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.web.WebViewHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries reading and writing the local {@code ZDESTINATIONS} table, the destination rows
 * behind the main voyage.
 */
public final class DestinationQueries {

  public static int retryCount = 4;

  /**
   * Builds the day-aggregated destination list for the main voyage.
   */
  public static Cursor queryDestinationList(Database db) {
    // Builds one large select over the main voyage. The inner query yields one row per destination
    // and day-visit join. The outer query groups and orders those rows into the list the screen
    // shows. Any Throwable, including a SQL syntax error in the assembled text, is reported and
    // null is returned, so callers must handle a null cursor and close a non-null one.
    try {
      // The user's rank is read once and spliced into the ZGROUPINFO subquery near the end. That
      // subquery accepts a group row matching the voyage's group id, or a row whose zuser equals
      // this value, and prefers rows with the higher zuser.
      int idm = AppPreferences.getInstance(db.context).loadUser(db.context).rank;
      // Several computed columns pack multiple values into one string with '---###---' between
      // fields and '_#_' between list items, for example ZFIRSTVISITINFO, ZANCIDIRECTOACC,
      // ZDS_GUIDE_LIST and ZVOYAGE_ZGROUPINFO_DATA. Readers must split them with the same
      // separators and field order. ZANCIDA picks one ancillary in priority order. An airport
      // transfer comes first, for a Plane row with a departure time, an unhidden transfer and
      // zhasbookairport=1. An accommodation ancillary comes next, for zhasacco=1 outside organized
      // trips. A cruise ancillary comes last, for cruise rows; otherwise the value is null.
      // max_day is the whole-day span plus one, so a voyage whose end is exactly 2 days after its
      // start gives 2+1 = 3. In the outer GROUP BY, a default_new voyage collapses rows by
      // destination id (ZDS_ZIDM). Other voyages collapse main-trip day rows without a transport
      // type by day number, while transport rows group on their own _id and therefore stay
      // separate.
      return db.rawQuery(" select * from (  select " + TripQueries.joinColumns(new String[] {
          "ZDESTINATIONS.z_pk as _id",
          "coalesce(DESTINATIONTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME) as ZDS_GUIDENAME",
          "ZDESTINATIONS.zstartdate    as zdestinations_zstartdate",
          "ZDESTINATIONS.zenddate    as ZDESTINATIONS_zenddate",
          "ZDESTINATIONS.zidmtrip as ZDS_ZIDM",
          "ZDESTINATIONS.zguidesku as ZGUIDE_SKU",
          "zvoyage.zidmtrip as ZVOYAGE_ZIDMTRIP",
          "ZDESTINATIONS.ZARRIVAL_CITY as ZDES_ARRIVAL_CITY",
          "ZDESTINATIONS.ZDEPARTURE_CITY as ZDES_DEPARTURE_CITY",
          "ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE",
          " case when zdestinations.zpoi_id>0  then coalesce(DESTINATIONPOITRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  else  case when zdestinations.zuser_poi>0 then coalesce(DESTINATIONPOIUSERTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  else  coalesce(DESTINATIONTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  end  end as ZDS_ZNAME",
          "ZDESTINATIONS.ZNAME as ZDS_ZNAME2",
          "ZDESTINATIONS.ZDEPARTURE_HAS_TIME as ZDES_DEPARTURE_HAS_TIME",
          "ZAIRLINECOMPANY.ZURL as ZAIRLINECOMPANY_ZURL",
          "ZDESTINATIONS.zstartdate_tzr as ZDEST_zstartdate_tzr",
          "ZVOYAGE.ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION",
          "ZDESTINATIONS.ZPOI_ID as ZPOI_ID",
          "ZDESTINATIONS.ZUSER_POI as ZUSER_POI",
          "ZDESTINATIONS.ZVISITS as ZDEST_ZVISITS",
          "ZDESTINATIONS.ZIDLOCAL as ZDEST_ZIDLOCAL",
          "ZDESTINATIONS.zhasacco as ZHAS_BOOK_ACCO",
          "ZDESTINATIONS.zhaschecking as ZHAS_CHEKING",
          "ZDESTINATIONS.zhasbookairport as ZHAS_BOOKING_AIRPORT",
          "ZDESTINATIONS.ZPICTUREURI as ZDS_ZPICTUREURI",
          "ZDESTINATIONS.ZTO_LAYOVER_REMAINING_TIME as ZTO_LAYOVER_REMAINING_TIME",
          "ZDESTINATIONS.Z_IS_AIRPORT_TRANSFER_HIDDEN as Z_IS_AIRPORT_TRANSFER_HIDDEN",
          "ZDESTINATIONS.Z_IS_CHECKING_HIDDEN as Z_IS_CHECKING_HIDDEN",
          "ZDESTINATIONS.zidmtrip as ZIDSHARE",
          "ZVOYAGE.zjson as ZZVOYAGEJSON",
          "ZVOYAGE.ZSTARTDATE as ZVOYAGE_ZSTARTDATE",
          "ZVOYAGE.ZENDDATE as ZVOYAGE_ZENDDATE",
          "ZVOYAGE.ZNAME as ZVOYAGE_ZNAME",
          "ZDESTINATIONS.ZDAY as ZDS_ZDAY",
          "ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP",
          " (ZDESTINATIONS.zlatitude || ';'  || ZDESTINATIONS.zlongitude) as ZDESTINATION_GEOPOINT",
          " ( SELECT VISIT.Z_pk  FROM ZVISIT VISIT LEFT JOIN zpoi poiidshare ON poiidshare.zidshare = VISIT.zpoiidshare  LEFT JOIN zpoi poiidmtrip ON poiidmtrip.zidmtrip = VISIT.ZPOI  LEFT JOIN zpoi poilocal ON poilocal.zidshare = VISIT.ZPOIIDLOCAL  left join zsubject poisharesubject on poisharesubject.zidmtrip=poiidshare.zsubject  left join zsubject poiidmdtripsubject on poiidmdtripsubject.zidmtrip=poiidmtrip.zsubject  left join zsubject poilocalsubject on poilocalsubject.zidmtrip=poilocal.zsubject  WHERE  ztrip.z_pk = VISIT.ztrip AND  VISIT.zdaynumber = ZDESTINATIONS.ZDAY  AND ( poiidshare.z_pk > 0 or poiidmtrip.z_pk > 0 or poilocal.z_pk > 0)  AND (  VISIT.zperiodtype != 7  OR (VISIT.zperiodtype = 7 AND ( VISIT.zorderinperiod > 0  OR ( select description.z_pk from zdescription description where  (  VISIT.zpoiidshare>0  and description.zpoiidshare=VISIT.zpoiidshare  OR  VISIT.ZPOI>0  AND description.ZPOI=VISIT.ZPOI  )  AND ifnull(description.ztexthtml,'')!=''  limit 1 )>0  )  ) )  LIMIT 1  ) AS ZHASVISIT",
          "(select CASE when  ifnull(POITRANSLATION.zname,'')!=''  THEN POITRANSLATION.zname  else zpoi.zname  end ||'---###---'||ifnull(zpicture.ZIMAGEFILENAME,'') ||'---###---'|| ifnull(zpicture.zidmtrip,'-1') || '---###---' || ifnull(zpicture.zuri, '') from ZPOI  LEFT JOIN zpicture ON ZPOI.zidshare=zpicture.zpoiidshare  LEFT JOIN ZTRANSLATION POITRANSLATION ON POITRANSLATION.ZMODELTYPE='poi'  AND POITRANSLATION.zlanguage=LANGUAGE.ZCODE  AND POITRANSLATION.zmodelidshare=ZPOI.zidshare  where  ZPOI.zidshare>0 AND ZPOI.zidshare=ZVISIT.zpoiidshare  limit 1) as ZFIRSTVISITINFO",
          " case when ifnull(ZDESTINATIONS.Ztransport_type, '') == 'Plane'  and ZDESTINATIONS.ZDEPARTURE_HAS_TIME==1  and ZDESTINATIONS.Z_IS_AIRPORT_TRANSFER_HIDDEN!=1 and ZDESTINATIONS.zhasbookairport==1  then   "
              + AncillaryInfo.ancillaryLookupSql("airport_transfer")
              + "  else (  case when ZDESTINATIONS.zhasacco==1  and zvoyage.ztraveltype!='organized_trip'  and zvoyage.ztraveltype !='organized_trip_2' then  "
              + AncillaryInfo.ancillaryLookupSql("accommodation")
              + "   else (  case  when  ifnull(ZDESTINATIONS.Ztransport_type, '') == 'cruise_type'  then     "
              + AncillaryInfo.ancillaryLookupSql("cruise_tours_activities") + "   end  ) end  ) end as ZANCIDA",
          AncillaryInfo.ancillaryLookupSql("satisfaction_survey") + "  as ZANCIDASATIS",
          " ( select  coalesce(ZTRANSPORTOPTION.ZKING,'')  ||'---###---' || coalesce(ZTRANSPORTOPTION.ZTOTALDURATION,'-1') ||'---###---' || coalesce(ZTRANSPORTOPTION.zsymbol,'')  ||'---###---' || coalesce(ZTRANSPORTOPTION.ZPRICE,'-1')  ||'---###---' || coalesce(ZTRANSPORTOPTION.ZPRICELOW,'-1')  ||'---###---' || coalesce(ZTRANSPORTOPTION.ZPRICEHIGH,'-1')  from ZTRANSPORTOPTION  where  ZDESTINATIONS.ZISACCOMMODATION=1 and ZDESTINATIONS.ZIDMTRIPACCOMMODATION>0  and ZTRANSPORTOPTION.ZACCOMMODATIONID=ZDESTINATIONS.ZIDMTRIPACCOMMODATION  and (  select zancillary.zidmtrip  from ZGROUPANCILLARY  left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk  where  ZGROUPANCILLARY.ZGROUPID=zvoyage.ZGROUPID  and zancillary.ztype='directions_to_accommodation' limit 1 ) >0  order by  case when ZTRANSPORTOPTION.ZKING='taxi' then 1 else 0 end desc , case when ZTRANSPORTOPTION.ZTITLE='Drive' then 1 else 0 end desc , ZTRANSPORTOPTION.zposition asc  limit 1 )   as ZANCIDIRECTOACC",
          "ZDESTINATIONS.ZIDMTRIPACCOMMODATION as ZDESTINATIONS_ZIDMTRIPACCOMMODATION",
          VoyageQueries.getBookingSubquery(),
          AncillaryInfo.hasCreatedTravelSql("create_new_voyage"),
          "  ZVOYAGE.zgroupid  as ZVOYAGE_ZGROUPID ",
          " CASE WHEN ZDESTINATIONS.ZCRUISEID > 0 AND ifnull(ZDESTINATIONS.Ztransport_type, '') =='cruise_type' THEN (  SELECT group_concat(DEST.zlatitude || ';' || DEST.zlongitude,':')  from zdestinations DEST  WHERE  DEST.zvoyageid = zvoyage.zidmtrip  AND DEST.zshowindestination=1  AND (DEST.ZCRUISEID =ZDESTINATIONS.ZCRUISEID  AND ifnull(DEST.Ztransport_type, '') != 'cruise_type')  AND ( DEST.zlatitude between -90 and 90 ) AND ( DEST.zlongitude between -180 and 180 )  )  ELSE null  END  as ZDS_ZTRIPGEOPOINT",
          " zdestinations.ZCRUISEID as ZDS_CRUISEID",
          "zdestinations.ZENDTIME as ZDS_ENDTIME",
          "zdestinations.ZSTARTTIME as ZDS_STARTTIME",
          "zdestinations.ZSKPKG as ZDS_ZSKPKG",
          " (select DEST.z_pk from zdestinations DEST  where  DEST.zvoyageid=zvoyage.zidmtrip  and (DEST .ZCRUISEID>0 or ifnull(DEST .Ztransport_type,'')=='cruise_type' ) limit 1 )>0  as ZVOYAGE_HAS_CRUISE",
          " ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as ZVOYAGE_ZEXPIRATION",
          " ZVOYAGE.ZUSERSHIPSTOPLAT as ZVOYAGE_ZSHIPLAT",
          " ZVOYAGE.ZUSERSHIPSTOPLON as ZVOYAGE_ZSHIPLON",
          " case when ZDESTINATIONS .ZCRUISEID>0 and ifnull(ZDESTINATIONS .Ztransport_type,'')!='cruise_type' then (select  DEST.zstartdate  from ZDESTINATIONS DEST where DEST.zvoyageid=zdestinations.zvoyageid and DEST .ZCRUISEID=ZDESTINATIONS .ZCRUISEID and DEST .Ztransport_type=='cruise_type' limit 1 )  else -1 end as ZDS_CRUISE_START_DATE",
          " ( (( zvoyage.zenddate -zvoyage.zstartdate )/(60*60*24*1000) )+1) as max_day",
          " ( select group_concat(DEST_CONT_zguidesku  || '---###---' || DEST_CONT_zguidename  || '---###---' || DEST_CONT_zguideid  || '---###---' || ifnull(DEST_CONT_ZDEPARTURE_IATA,-1),'_#_') from (  select DEST_CONT.zidmtrip as DEST_CONT_zguideid  , DEST_CONT.zguidesku as DEST_CONT_zguidesku  , DEST_CONT.zguidename as DEST_CONT_zguidename  , DEST_CONT.ZDEPARTURE_IATA as DEST_CONT_ZDEPARTURE_IATA from ZDESTINATIONS DEST_CONT  where DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND (ZDESTINATIONS.zstartdate is null  and DEST_CONT.zstartdate is null  or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate  or ((ZVOYAGE.ZTRAVELTYPE = 'null' or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='')  and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) )  order by DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc  )  ) as ZDS_GUIDE_LIST",
          " ( select group_concat(DEST_CONT_zguidesku  || '---###---' || DEST_CONT_zguidename  || '---###---' || ifnull(DEST_CONT_zguideid,-1)  || '---###---' || ifnull(DEST_CONT_ZDEPARTURE_IATA,-1),'_#_') from (  select DEST_CONT.zidmtrip as DEST_CONT_zguideid , DEST_CONT.zguidesku as DEST_CONT_zguidesku  , case when DEST_CONT.ZGUIDEID>0 then DEST_CONT.zguidename else DEST_CONT.zname end as DEST_CONT_zguidename  , DEST_CONT.ZDEPARTURE_IATA as DEST_CONT_ZDEPARTURE_IATA from ZDESTINATIONS DEST_CONT  where DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND (  ZDESTINATIONS.zstartdate is null  and DEST_CONT.zstartdate is null  or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate  or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate  or ((ZVOYAGE.ZTRAVELTYPE = 'null'  or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='')  and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) )  order by DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc  )  ) as ZDS_GUIDE_MAP_LIST",
          " (select group_concat(DEST_CONT_zguidesku ,'_#_')  from  (select distinct  DEST_CONT.zguidesku as DEST_CONT_zguidesku  from ZDESTINATIONS DEST_CONT  where  DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND ( ZDESTINATIONS.zstartdate is null and DEST_CONT.zstartdate is null or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate  or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate  or ((ZVOYAGE.ZTRAVELTYPE = 'null' or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='') and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) ) ))  as ZDS_GUIDE_SKU_LIST",
          "zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE",
          "ZDESTINATIONS.ZIDENTIFIER as ZDESTINATIONS_ZIDENTIFIER",
          "ZDESTINATIONS.ZDOWNLOADSTATUS as ZDS_ZDOWNLOADSTATUS",
          "(  select max(zenddate) from ZDESTINATIONS DEST  where  ZDESTINATIONS.zidmtrip=dest.zidmtrip  and ((DEST.ZPOI_ID <1 or DEST.ZPOI_ID is null)  and (DEST.ZUSER_POI is null or DEST.ZUSER_POI <1)) )  AS REAL_END_DATE",
          " zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE",
          " (select DEST.z_pk from zdestinations DEST  where DEST.zvoyageid=zvoyage.zidmtrip  and ifnull(DEST.zguidesku,'')!=''  and DEST.zguidesku not like 'ghost_city' limit 1 )  as ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE",
          "  (  select  coalesce(ZGROUPINFO.ZNAME,'')   || '---###---'  || coalesce(ZGROUPINFO.ZGROUPID,'')  || '---###---'  || coalesce(ZGROUPINFO.zpicture_big,'')  || '---###---'  || coalesce( ZGROUPINFO.ZGROUPCONTACTS like '%email%' or ZGROUPINFO.ZGROUPCONTACTS like '%website%' or ZGROUPINFO.ZGROUPCONTACTS like '%phone%' ,'')     from zgroupinfo   where  (zgroupinfo.zgroupid>0  and zgroupinfo.zgroupid=zvoyage.ZGROUPID) or zgroupinfo.zuser="
              + idm + " order by zgroupinfo.zuser desc limit 1  ) as  ZVOYAGE_ZGROUPINFO_DATA"})
          + " from ZVOYAGE  LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip  AND ZDESTINATIONS.ZSHOWINDESTINATION=1  LEFT JOIN ztrip ON ztrip.zidshare=zdestinations.ZMAINTRIP  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  AND zvisit.zdaynumber=ZDESTINATIONS.ZDAY  AND zvisit.zperiodtype="
          + DayPart.DAY.id
          + " LEFT JOIN zguide ON zguide.zguidetype='app'  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZTRANSLATION DESTINATIONTRANSLATION ON DESTINATIONTRANSLATION.ZMODELTYPE='Destination'  AND DESTINATIONTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONTRANSLATION.zmodelid=ZDESTINATIONS.zidmtrip  LEFT JOIN ZTRANSLATION DESTINATIONPOITRANSLATION ON DESTINATIONPOITRANSLATION.ZMODELTYPE='poi'  AND DESTINATIONPOITRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONPOITRANSLATION.zmodelid=ZDESTINATIONS.zpoi_id  LEFT JOIN ZTRANSLATION DESTINATIONPOIUSERTRANSLATION ON DESTINATIONPOIUSERTRANSLATION.ZMODELTYPE='poi'  AND DESTINATIONPOIUSERTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONPOIUSERTRANSLATION.zmodelidshare=ZDESTINATIONS.zuser_poi LEFT JOIN ZAIRLINECOMPANY ON ZAIRLINECOMPANY.ZDESTINATIONS=ZDESTINATIONS.z_PK  AND ZAIRLINECOMPANY.zlanguage=LANGUAGE.ZCODE  where  zvoyage.zidmtrip>0  AND zvoyage.zismain=1  ORDER BY  ZDESTINATIONS.z_pk desc , ZVISIT.zorderinperiod desc )  group by  CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN ZDS_ZIDM else CASE WHEN ZDS_ZDAY >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_ZDAY else _id end end , CASE WHEN ZDS_ZDAY >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_TRANSPORT_TYPE else _id end  ORDER BY CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN _id  end asc , CASE  WHEN ZDS_ZMAINTRIP>0  AND ( ZDS_ZDAY ==1 or ZDS_ZDAY ==0 )  AND ifnull( ZDS_TRANSPORT_TYPE,'')!='' THEN 0  else 1  end asc , CASE  WHEN ZDS_ZMAINTRIP>0 AND ZDS_ZDAY ==max_day AND ifnull( ZDS_TRANSPORT_TYPE,'')!='' THEN 0  else 1  end desc , CASE WHEN ZDS_ZMAINTRIP>0 THEN ZDS_ZDAY end  asc , CASE  WHEN ZDS_ZMAINTRIP>0 and ZVOYAGE_ZTRAVELTYPE=='organized_trip_2'  AND ZDS_ZDAY !=max_day  AND ZDS_ZDAY !=1  AND ifnull(ZDS_TRANSPORT_TYPE,'')!=''  THEN zdestinations_zstartdate  else 0  end asc ,  CASE  WHEN ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'') =='' THEN  _id end desc  , CASE  WHEN ZDS_ZMAINTRIP<1 THEN  _id end asc ",
          (String[]) null);
    } catch (Throwable e) {
      // The second argument is false here and in every other reportException call in this class;
      // the exception is not rethrown.
      AndroidUtils.reportException(e, false);
      return null;
    }
  }

  /** Computes the 1-based day index of a timestamp counted from the cruise start date. */
  public static int computeDayIndex(Cursor data, long timeInMillis) {
    // The cursor must be positioned on a row from queryDestinationList, because only that query
    // provides ZDS_CRUISE_START_DATE. The stored start is converted from local to UTC time before
    // both instants are truncated to the start of their day.
    long startDate = AppUtils.localToUtc(data.getLong(data.getColumnIndex("ZDS_CRUISE_START_DATE")));
    Calendar start = Calendar.getInstance();
    start.setTimeInMillis(AppUtils.startOfDayMillis(timeInMillis));
    Calendar end = Calendar.getInstance();
    end.setTimeInMillis(AppUtils.startOfDayMillis(startDate));
    // The difference between the two midnights is turned into fractional days and rounded up, and
    // 1 is added so the cruise start day itself is day 1. For example, a timestamp two calendar
    // days after the cruise start gives 172800000 ms, which is 2.0 days, so the method returns 3.
    // A timestamp on the start day gives 0, so it returns 1.
    double duration = (double) (start.getTimeInMillis() - end.getTimeInMillis()) / 1000;
    duration = duration / 60 / 60 / 24;
    duration = Math.ceil(duration);
    return (int) duration + 1;
  }

  /**
   * Looks for the most imminent upcoming destination start time of the main voyage, up to the
   * end of the current day (or 24 hours) ahead.
   */
  public static String findNextStartTime(Database db) {
    // Selects main-voyage destinations, excluding cruise_type rows, whose zstartdate (stored in
    // milliseconds, compared as seconds after /1000) lies between now and now plus the hour
    // window. The rows are grouped with the same key as the destination list, ordered by distance
    // from now, and only the closest row is kept. The SQL alias NOW_TIME is reused in WHERE and
    // ORDER BY, which SQLite permits.
    Cursor data = null;
    try {
      long hours = ((long) getHoursWindow());
      // Order by closest upcoming start relative to NOW.
      data = db.rawQuery(" select zdestinations.z_pk as _id  , zdestinations.ZSTARTTIME as ZDS_STARTTIME, ZDESTINATIONS.zstartdate as zdestinations_zstartdate  , abs(strftime('%s',datetime('now' ))) as NOW_TIME  , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE , ZDESTINATIONS.zidmtrip as ZDS_ZIDM , ZDESTINATIONS.ZDAY as ZDS_ZDAY , ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP , ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zismain=1  AND zdestinations.zstartdate/1000>=NOW_TIME  AND zdestinations.zstartdate/1000<=abs(strftime('%s',datetime('now' ,'+"
          + hours
          + " hours')))  AND ifnull( ZDESTINATIONS.ZTRANSPORT_TYPE,'')!='cruise_type'  group by  CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN ZDS_ZIDM else CASE WHEN ZDS_ZDAY >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_ZDAY else _id end end , CASE WHEN ZDS_ZDAY >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_TRANSPORT_TYPE else _id end   order by  abs(NOW_TIME- strftime('%s', datetime(zdestinations.zstartdate/1000,'unixepoch') )) asc  limit 1 ",
          null);
      // A blank ZSTARTTIME is treated the same as having no upcoming destination, so callers only
      // see null or a non-blank time string.
      if (data != null && data.moveToFirst()) {
        String startTime = data.getString(data.getColumnIndex("ZDS_STARTTIME"));
        if (AppUtils.isBlank(startTime)) {
          return null;
        } else {
          return startTime;
        }
      }
    } catch (Exception e) {
      AndroidUtils.reportException(e, false);
    } finally {
      AndroidUtils.closeCursor(data);
    }
    return null;
  }

  /**
   * The window reaches from now to the end of the current day, measured in hours by
   * AppUtils.hoursBetween. Math.abs guards against a negative result. When the helper yields less
   * than one hour, as can happen late in the day, a full 24-hour window is used instead so the
   * search never covers an empty interval.
   */
  private static long getHoursWindow() {
    long hours = Math.abs(AppUtils.hoursBetween(System.currentTimeMillis(), AppUtils.endOfDayMillis(System.currentTimeMillis())));
    if (hours < 1) {
      hours = 24;
    }
    return hours;
  }

  /**
   * Finds the start date of the imminent upcoming destination. When there is none, or its start
   * date is not set, {@link #currentDayStart()} is returned.
   *
   * @param db database instance
   * @return the start date of the imminent upcoming destination
   */
  public static long findStartDate(Database db) {
    // Runs the same selection as findNextStartTime, but reads the start timestamp instead of the
    // start-time text.
    Cursor cr = null;
    try {
      long hours = getHoursWindow();
      cr = db.rawQuery(" select  zdestinations.z_pk as _id  , zdestinations.ZSTARTTIME as ZDS_STARTTIME, ZDESTINATIONS.zstartdate as zdestinations_zstartdate  , abs(strftime('%s',datetime('now' ))) as NOW_TIME  , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE , ZDESTINATIONS.zidmtrip as ZDS_ZIDM , ZDESTINATIONS.ZDAY as ZDS_ZDAY , ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP , ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zismain=1 and zdestinations.zstartdate/1000>=NOW_TIME and zdestinations.zstartdate/1000<=abs(strftime('%s',datetime('now' ,'+"
          + hours
          + " hours'))) AND ifnull( ZDESTINATIONS.ZTRANSPORT_TYPE,'')!='cruise_type'  group by  CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN ZDS_ZIDM else CASE WHEN ZDS_ZDAY >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_ZDAY else _id end end , CASE WHEN ZDS_ZDAY >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_TRANSPORT_TYPE else _id end  order by  abs(NOW_TIME- strftime('%s', datetime(zdestinations.zstartdate/1000,'unixepoch') )) asc  limit 1 ",
          null);
      if (cr != null && cr.moveToFirst()) {
        long startDate = cr.getLong(cr.getColumnIndex("zdestinations_zstartdate"));
        // Zero or negative stored dates count as unset and fall through to currentDayStart, as
        // does an empty result or a query failure.
        if (startDate >= 1L) {
          return startDate;
        }
      }
    } catch (Exception e) {
      AndroidUtils.reportException(e, false);
    } finally {
      AndroidUtils.closeCursor(cr);
    }
    return currentDayStart();
  }

  /** Returns the end-of-day timestamp of the current day. */
  private static long currentDayStart() {
    // Takes the current instant, moves it to the end of today with AppUtils.endOfDayMillis, and
    // returns that millisecond value. The Calendar only round-trips the value.
    Calendar cal = Calendar.getInstance();
    long todayMillis = cal.getTimeInMillis();
    long todayEndOfDayMillis = AppUtils.endOfDayMillis(todayMillis);
    cal.setTimeInMillis(todayEndOfDayMillis);
    return cal.getTimeInMillis();
  }

  /**
   * Reads the selected guides as one concatenated list; returns null when nothing could be read.
   */
  public static TravelInfo loadSelectedGuides(Database db) {
    // fetched is set before the query runs, but every failure path returns null rather than this
    // object, so callers only get an instance that came from a completed query.
    TravelInfo f = new TravelInfo();
    Cursor cr = null;
    try {
      AndroidUtils.noOp();
      f.fetched = true;
      // group_concat is an aggregate, so the query yields one row even when no guide is selected.
      // In that case guideList is set to SQL NULL while empty is still set to false. Each item has
      // four fields, sku, name, id and the literal -1, in the same layout as ZDS_GUIDE_LIST.
      cr = db
          .rawQuery(
              " select group_concat( zguide. zsku  ||'---###---' || zguide.zname  || '---###---' || zguide.zidmtrip  || '---###---' || '-1','_#_') from zguide where zguide.zisselected=1 ",
              null);
      if (cr != null && cr.moveToFirst()) {
        f.guideList = cr.getString(0);
        f.empty = false;
      } else {
        return null;
      }
    } catch (Exception e) {
      AndroidUtils.reportException(e, false);
      return null;
    } finally {
      AndroidUtils.closeCursor(cr);
    }
    return f;
  }

  /**
   * Returns the transport destinations of the main voyage with their airline URLs.
   *
   * @param db database instance
   * @return cursor of the transport destinations
   */
  public static Cursor queryAirlineDestinations(Database db) {
    try {
      // The join clause, not a WHERE clause, is passed next to the table name. It resolves the
      // display language the same way as queryDestinationList: the user language when the app
      // guide's language configuration contains it, otherwise the configured default. It attaches
      // only airline rows in that language that have a non-empty URL.
      String selection = " LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip left join zguide on zguide.zguidetype='app'  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end LEFT JOIN ZTRANSLATION DESTINATIONTRANSLATION ON DESTINATIONTRANSLATION.ZMODELTYPE='Destination' AND DESTINATIONTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONTRANSLATION.zmodelid=ZDESTINATIONS.zidmtrip  left join ZAIRLINECOMPANY on ZAIRLINECOMPANY.zdestinations=ZDESTINATIONS.z_pk AND ZAIRLINECOMPANY.zlanguage=LANGUAGE.ZCODE  AND ifnull(ZAIRLINECOMPANY.zurl,'')!='' ";
      // The filter keeps main-voyage rows whose ZTRANSPORT_TYPE is neither null nor a single
      // space, ordered by primary key. The returned cursor is open and belongs to the caller. On
      // failure the method reports the error and returns null.
      return db.query(
          "ZDESTINATIONS",
          selection,
          new String[] {
              "ZDESTINATIONS.ZARRIVAL_CITY",
              "ZDESTINATIONS.ZDEPARTURE_CITY",
              "ZDESTINATIONS.ZAIRLINE_COMPANY",
              "ZDESTINATIONS.zidmtrip",
              "ZDESTINATIONS.zstartdate",
              "ZDESTINATIONS.zenddate",
              "ZDESTINATIONS.z_pk",
              "ZDESTINATIONS.zstartdate_tzr",
              "ZAIRLINECOMPANY.zurl",
              "zvoyage.zidmtrip",
          },
          "zvoyage.zidmtrip>0 " + "AND zvoyage.zismain=1 "
              + "AND ZDESTINATIONS.ZTRANSPORT_TYPE is not null AND ZDESTINATIONS.ZTRANSPORT_TYPE not like ' '",
          null,
          "ZDESTINATIONS.z_pk asc");
    } catch (Throwable e) {
      AndroidUtils.reportException(e, false);
    }
    return null;
  }

  /**
   * Fetches the stored zvisits JSON of a destination of the main voyage by its shared id.
   *
   * @param idShare shared ID of the destination
   * @return the JSON if there is an existing stored destination; otherwise null
   */
  public static String getVisitsById(Database db, int idShare) {
    // Looks up zvisits of a main-voyage destination by its server id (zidmtrip). idShare is
    // concatenated straight into the SQL as an integer.
    Cursor cr = null;
    try {
      String table = "SELECT" + " ZDESTINATIONS"
          + ".zvisits FROM zvoyage " + "" + " left join ZDESTINATIONS " +
          "on zvoyage.zidmtrip=zdestinations.zvoyageid " + " WHERE zvoyage.zismain=1  and ZDESTINATIONS.zidmtrip="
          + idShare;

      cr = db.rawQuery(table, null);
      if (cr != null && cr.moveToFirst()) {
        String jsonResult = cr.getString(0);
        // The length check also drops trivially short values. For example, "{}" or "[]" has length
        // 2 and yields null, just like a missing row or a null column.
        if (jsonResult != null && jsonResult.length() > 2) {
          return jsonResult;
        }
      }
    } catch (Throwable e) {
      AndroidUtils.reportException(e, false);
    } finally {
      AndroidUtils.closeCursor(cr);
    }
    return null;
  }

  /**
   * Fetches the stored zvisits JSON of a destination by its shared id and voyage id.
   *
   * @param idShare ID of shared destination
   * @return the JSON if there is an existing stored destination; otherwise null
   */
  public static String getVisitsByIds(Database db, int idShare, int voyageID) {
    // Unlike getVisitsById, this lookup does not require the voyage to be the main one; it matches
    // on both the destination id and ZVOYAGEID.
    Cursor cr = null;
    try {
      String table = "SELECT" + " ZDESTINATIONS"
          + ".zvisits FROM ZDESTINATIONS WHERE ZDESTINATIONS.zidmtrip=" + idShare + " AND ZDESTINATIONS.ZVOYAGEID="
          + voyageID;
      
      cr = db.rawQuery(table, null);
      if (cr != null && cr.moveToFirst()) {
        String jsonResult = cr.getString(0);
        if (jsonResult != null && jsonResult.length() > 2) {
          return jsonResult;
        }
      }
    } catch (Throwable e) {
      AndroidUtils.reportException(e, false);
    } finally {
      AndroidUtils.closeCursor(cr);
    }
    return null;
  }

  /**
   * Loads a destination
   *
   * @param db database
   * @param shareId destination ID
   * @return an existing or empty {@link Trip} instance
   */
  public static Trip loadDestination(Database db, int shareId) {
    // Always returns a Trip whose shareId is set. When no row matches or the query fails, the
    // remaining fields keep the defaults of new Trip().
    new Diagnostics();
    Trip t = new Trip();
    t.shareId = shareId;
    Cursor cr = null;
    try {
      // The ZGUIDE_ZNAME subquery resolves a translated guide name with the same
      // language-selection joins as the list query and falls back to zguide.zname. The
      // concatenation places the text null inside the sku literal, so it matches a guide whose
      // zsku is the string null.
      String[] columns = new String[] {
          "ZDESTINATIONS.z_pk as Z_PK",
          "ZDESTINATIONS.ZGUIDENAME as ZNAME",
          "(ZDESTINATIONS.zstartdate) as ZSTARTDATE",
          "(ZDESTINATIONS.zenddate) as ZENDDATE",
          "ZDESTINATIONS.zidmtrip as ZIDSHARE",
          "ZDESTINATIONS.ZIDLOCAL as ZIDLOCAL",
          "ZNBDAYS",
          "ZNBHOURS",
          "ZNBMINUTES",
          " (SELECT " + TripQueries.coalesceTwo("GUIDETRANSLATION.zname", "zguide.zname")
              + " FROM zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide'  and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE  and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID  WHERE zguide.zsku='"
              + (String) null + "') as ZGUIDE_ZNAME ",
          "ZDESTINATIONS.ZCREATEDAT as ZCREATEDAT",
          "ZDESTINATIONS.ZUPDATEDAT as ZUPDATEDAT",
          "ZDESTINATIONS.zguideid as ZGUIDE",
      };
      // Sort accommodation rows to the end of the list
      String orderBy = " case when ZISACCOMMODATION==1 then 0 else 1 end desc ";
      // Because of the descending order on the accommodation case, a non-accommodation row for
      // this id is read first whenever one exists.
      cr = db.query("ZDESTINATIONS", columns, "ZIDMTRIP=" + shareId, null, orderBy);
      if (cr != null && cr.moveToFirst()) {
        t.setEndDate(cr.getLong(cr.getColumnIndex("ZENDDATE")));
        t.setStartDate(cr.getLong(cr.getColumnIndex("ZSTARTDATE")));
        t.name = cr.getString(cr.getColumnIndex("ZNAME"));
        // When the destination has no guide name, the name is built from the localized itinerary
        // string with ZGUIDE_ZNAME as its argument.
        if (AppUtils.isBlank(t.name)) {
          if (!"ghost_city".equalsIgnoreCase(null)) {
            t.name = db.context.getString(R.string.My_Itinerary___STRING, cr.getString(cr.getColumnIndex("ZGUIDE_ZNAME")));
          }
        }
        // The fields set from here on are fixed values for a loaded destination: active, no local
        // database id (-1), day 1 and period 1.
        t.isActive = true;
        t.localId = cr.getString(cr.getColumnIndex("ZIDLOCAL"));
        t.dbId = -1;
        t.currentDay = 1;
        t.currentPeriod = 1;
        // The stored day, hour and minute counts are combined into one duration in milliseconds.
        t.duration = AppUtils.durationToMillis(cr.getInt(cr.getColumnIndex("ZNBDAYS")),
          cr.getInt(cr.getColumnIndex("ZNBHOURS")), cr.getInt(cr.getColumnIndex("ZNBMINUTES")));
        t.shareId = cr.getInt(cr.getColumnIndex("ZIDSHARE"));
        // Creation and update times are stored in local time and converted to UTC when loaded.
        t.createdAt = AppUtils.localToUtc(cr.getLong(cr.getColumnIndex("ZCREATEDAT")));
        t.updatedAt = AppUtils.localToUtc(cr.getLong(cr.getColumnIndex("ZUPDATEDAT")));
      }
    } catch (Throwable e) {
      AndroidUtils.reportException(e, false);
    } finally {
      AndroidUtils.closeCursor(cr);
    }
    return t;
  }

  /**
   * A single query returning the guide skus of the main voyage's destinations not yet downloaded.
   *
   * @param db the database instance.
   * @return Cursor of all downloadable guide skus
   */
  public static Cursor queryDownloadableGuides(Database db) {
    try {
      // Selects each distinct destination and guide-sku pair of the main voyage whose
      // ZDOWNLOADSTATUS is not 10 and whose sku is neither -1, null nor empty, ordered by primary
      // key. saveDestinationFromJson sets status 10 for request destinations that have no map
      // packages, so those rows are left out here.
      String q = "select distinct " +
          " ZDESTINATIONS.zidmtrip as ZDS_ZIDM" +
          ",ZDESTINATIONS.zguidesku as ZGUIDE_SKU" +
          ",zvoyage.zidmtrip as ZDESTINATIONS_ZVOYAGEID" +
          " from ZDESTINATIONS " +
          "LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip " +
          "where " +
          " ZDESTINATIONS.ZDOWNLOADSTATUS!=10 " +
          "AND " +
          "zvoyage.zidmtrip>0 " +
          "AND " +
          "zvoyage.zismain=1 " + "AND " + "ZDESTINATIONS.zguidesku!=-1" +
          " and ifnull(ZDESTINATIONS.zguidesku,'')!='' ";
      q += "ORDER BY  ZDESTINATIONS.z_pk asc";
      // The cursor is returned open and must be closed by the caller; null is returned on failure.
      return db.rawQuery(q, null);
    } catch (Throwable e) {
      AndroidUtils.reportException(e, false);
    }
    return null;
  }

  /**
   * Fetches the map packages of a destination of the main voyage.
   *
   * @param db the database instance.
   * @return an ArrayList containing the packages
   */
  public static ArrayList<String> getPackageList(int idMtrip, Database db) {
    // Always returns a list, which is empty when nothing matches or the query fails. Entries
    // collected before a failure are kept.
    ArrayList<String> packageList = new ArrayList<>();
    Cursor cr = null;
    try {
      String query = "select distinct " +
          " ZDESTINATIONS.ZSKPKG " +
          " from ZDESTINATIONS " +
          "LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip " +
          "where " +
          " ZDESTINATIONS.zidmtrip=" + idMtrip + " " +
          "AND " +
          "zvoyage.zidmtrip>0 " +
          "AND " +
          "zvoyage.zismain=1 " +
          "AND ifnull(ZDESTINATIONS.ZSKPKG,'')!='' ";

      cr = db.rawQuery(query, null);
      while (cr != null && cr.moveToNext()) {
        // ZSKPKG holds a comma-joined package list, as written by saveDestinationFromJson. For
        // example, "pkgA,pkgB" adds two entries. DISTINCT compares whole strings, so a package
        // named in two different rows can appear twice in the list.
        packageList.addAll(Arrays.asList(cr.getString(0).split(",")));
      }
    } catch (Throwable e) {
      AndroidUtils.reportException(e, false);
    } finally {
      AndroidUtils.closeCursor(cr);
    }
    return packageList;
  }

  /** Removes the destination matching the given local id. */
  public static void deleteByLocalId(Database db, String idLocal) {
    // A null idLocal becomes the text null through String.valueOf, so the delete then targets rows
    // whose ZIDLOCAL is the string null.
    try {
      // quotes are doubled so the id stays inside the SQL literal
      db.delete("ZDESTINATIONS", "ZIDLOCAL='" + String.valueOf(idLocal).replace("'", "''") + "'");
    } catch (Throwable e) {
      AndroidUtils.reportException(e, false);
    }
  }

  /**
   * Fetches the stored zvisits JSON of a destination of the main voyage by its local id.
   *
   * @param idLocal ID of the local destination
   * @return the JSON if there is an existing stored destination; otherwise null
   */
  public static String getVisitsByLocalId(Database db, String idLocal) {
    Cursor cr = null;
    try {
      // Same lookup as getVisitsById, but keyed on the local id text, with single quotes doubled
      // so the value stays one SQL literal.
      String table =
          "SELECT ZDESTINATIONS.zvisits FROM zvoyage  left join ZDESTINATIONS on zvoyage.zidmtrip=zdestinations" +
              ".zvoyageid " + " WHERE zvoyage.zismain=1 and ZDESTINATIONS.ZIDLOCAL='"
              + String.valueOf(idLocal).replace("'", "''") + "'";
      cr = db.rawQuery(table, null);
      if (cr != null && cr.moveToFirst()) {
        String result = cr.getString(0);
        if (result != null && result.length() > 2) {
          return result;
        }
      }
    } catch (Throwable e) {
      AndroidUtils.reportException(e, false);
    } finally {
      AndroidUtils.closeCursor(cr);
    }
    return null;
  }

  /** Removes the voyage's airlines and its destinations that have no local id. */
  public static boolean deleteForVoyage(Database db, int voyageId) {
    // Airline rows of the voyage are removed first, through AirlineQueries.
    AirlineQueries.deleteAirlinesForVoyage(db, voyageId);
    // Only rows without a usable local id are deleted: ZIDLOCAL null, empty, or the literal text
    // null. Rows with a local id stay, and deleteByVoyageId is the method that removes every row.
    // The boolean comes straight from Database.delete.
    return db.delete("zdestinations",
        "zvoyageid=" + voyageId + " AND (ZIDLOCAL is null or ZIDLOCAL like '' or ZIDLOCAL like 'null' )");
  }

  /**
   * Reset hiding flags to NO.
   */
  public static void resetHiddenFlags(Database db) {
    // The update passes a null where clause, so both hidden flags are set to 0 on every row of
    // ZDESTINATIONS, across all voyages.
    ContentValues v = new ContentValues();
    Integer no = 0;
    v.put("Z_IS_CHECKING_HIDDEN", no);
    v.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", no);
    db.update("ZDESTINATIONS", null, v);
    v.clear();
  }

  /**
   * Clears all stored destinations and, when {@link VoyageQueries#hasVoyageTable} holds, the group
   * data. Returns the result of that check.
   */
  public static boolean refreshDestinations(Database db) {
    try {
      // A failed delete is only reported; the method still goes on to check the voyage table.
      db.delete("zdestinations", (String) null);
    } catch (Throwable e) {
      AndroidUtils.reportException(e, false);
    }
    // The group data is cleared only when the voyage table check succeeds, and the caller receives
    // the result of that check, not of the delete.
    boolean hasVoyageTable = VoyageQueries.hasVoyageTable(db);
    if (hasVoyageTable) {
      GroupInfo.clearGroupData(db);
    }
    return hasVoyageTable;
  }

  // --- JSON/API layer ----------------------------------------------------------------------

  /**
   * Inserts a destination row for each visit day of the voyage's trip that has no destination
   * yet. Does nothing unless multiDays is set and visit days are given.
   */
  public static void insertVisitDays(Database db, int voyageId, Date[] visitDays, boolean multiDays, int tripLocal,
      String travelType) {
    // Nothing is written unless multiDays is true and visitDays is non-null. Since multiDays is
    // then always true, each "multiDays ? ... : ..." below in this method takes its first branch.
    if (!multiDays || visitDays == null) {
      return;
    }
    Cursor c = null;
    try {
      // For default_new voyages every existing destination day counts as taken. For other voyages
      // only days whose row has no transport type count, so a day holding just a flight still
      // receives its own day row.
      boolean isDefaultNew = "default_new".equalsIgnoreCase(travelType);
      // Collects the distinct visit day numbers of the trip linked through ZMAINTRIP that have no
      // destination row for this voyage yet.
      String q = " select distinct zvisit.zdaynumber "

          + " from ztrip " + " " + " left join " + " zvisit "
          + "on zvisit.ztrip=ztrip.z_pk " + "  left join "
          + "zdestinations on ztrip.zidshare=zdestinations.zmaintrip"
          + " where " + " zdestinations.zvoyageid=" + voyageId

          + " and " + "zvisit.zdaynumber not in" + " ("
          + " select distinct zday " + "  from zvoyage "
          + " left join zdestinations on zvoyage.zidmtrip=zdestinations.zvoyageid  " + " where  "
          + " zvoyage.zidmtrip=" + voyageId + (isDefaultNew ? "" : " and ifnull(ztransport_type,'')==''") + " " + " )";
      c = db.rawQuery(q, null);
      ContentValues cv = new ContentValues();
      while (c != null && c.moveToNext()) {
        int day = c.getInt(0);
        // Day numbers are 1-based while visitDays is 0-based, so the index is day - 1. For
        // example, with five visit days, day 3 reads visitDays[2], and day 6 is skipped because 5
        // is not below the length of 5.
        if (day >= 0 && (day - (multiDays ? 1 : 0)) < visitDays.length) {
          cv.clear();
          cv.put("zvoyageid", voyageId);
          cv.put("ZDAY", day);
          int i1 = day - (multiDays ? 1 : 0);
          long t1 = visitDays[i1].getTime();
          // The row spans the visit day, from its stored instant to the end of that day given by
          // ceilToDay, with both values converted from UTC to local time for storage.
          cv.put("zstartdate", AppUtils.utcToLocal(t1));
          cv.put("zenddate",
              AppUtils.utcToLocal(AppUtils.ceilToDay(visitDays[i1]).getTime()));
          cv.put("ZMAINTRIP", tripLocal);
          if (isDefaultNew) {
            // For default_new voyages these generated day rows are hidden from the destination
            // list. For other voyages they are shown.
            cv.put("ZSHOWINDESTINATION", 0);
          } else {
            cv.put("ZSHOWINDESTINATION", multiDays ? 1 : 0);
          }
          // replace is used so that a row colliding with an existing key overwrites it instead of
          // failing. One ContentValues object is cleared and refilled for each day.
          db.replace("ZDESTINATIONS", cv);
        }
        
      }
    } catch (Exception e) {
      AndroidUtils.reportException(e, false);
    } finally {
      AndroidUtils.closeCursor(c);
    }
  }

  /**
   * Stores one guide or request destination from a JSON object, with its translations,
   * accommodations and suggested POIs.
   */
  public static void saveDestinationFromJson(Database db, int voyageId, AppPaths appPaths, ContentValues record,
      AppPreferences preferences, SimpleDateFormat isoParser, SimpleDateFormat localParser, SimpleDateFormat shortDateParser, Date[] visitDays,
      boolean multiDays, int idTripLocal, JSONObject model, String travelType, CancelCheck cancelCheck,
      SimpleDateFormat utcParser) throws ParseException,
      JSONException {
    // record is shared with the caller and other helpers. Values put here stay in it until
    // saveGuideAccommodations or saveSuggestedPois clear it. The method throws ParseException or
    // JSONException to the caller on bad date strings. It also throws NullPointerException when
    // "destinations" is missing, because jsonDestination is used without a null check.
    boolean isDefaultNew = "default_new".equalsIgnoreCase(travelType);
    boolean isOrganizedTrip = "organized_trip".equalsIgnoreCase(travelType);
    JSONObject jsonDestination = model.optJSONObject("destinations");

    JSONArray jsonAccommodations = null;
    if (jsonDestination.has("accommodations")) {
      jsonAccommodations = jsonDestination.optJSONArray("accommodations");
    }
    int id = jsonDestination.optInt("id");
    String startDate = jsonDestination.optString("start_date");
    if (!AppUtils.isBlank(startDate)) {
      // keep only the date part
      startDate = utcParser.format(AppUtils.startOfDay(shortDateParser.parse(startDate)));
    }
    String tmp;
    if (!AppUtils.isBlank(startDate)) {
      record.put("zstartdate", localParser.parse(startDate).getTime());
    }
    String endDate = jsonDestination.optString("end_date");
    boolean expired = false;
    if (!AppUtils.isBlank(endDate)) {
      tmp = endDate;
      // The end date is stored as parsed. It is also converted to UTC and compared with now to
      // decide whether the destination has expired, and that result later sets the download
      // status.
      long time = localParser.parse(tmp).getTime();
      record.put("zenddate", time);
      // utc date
      Date date = new Date(AppUtils.localToUtc(time));
      Date today = new Date();
      expired = date.before(today);
    }

    tmp = jsonDestination.optString("created_at");
    if (!AppUtils.isBlank(tmp)) {
      record.put("zcreatedat", localParser.parse(tmp).getTime());
    }
    tmp = jsonDestination.optString("updated_at");
    if (!AppUtils.isBlank(tmp)) {
      record.put("ZUPDATEDAT", localParser.parse(tmp).getTime());
    }

    // A destination with neither a start nor an end date gets its own share trip, whose local id
    // is stored in ZTRIPLOCAL.
    if (AppUtils.isBlank(startDate) && AppUtils.isBlank(endDate)) {
      // undated destination
      Trip share = Trip.newShareTrip(id, db);
      record.put("ZTRIPLOCAL", share.localId);
    }
    record.put("ZSTARTTIME", jsonDestination.optString("get_start_time"));
    record.put("ZENDTIME", jsonDestination.optString("get_end_time"));
    String name = jsonDestination.optString("name");
    record.put("ZCRUISEID", jsonDestination.optInt("from_cruise_id", 0));
    record.put("zname", name);
    record.put("zidmtrip", id);
    String tmp0 = jsonDestination.optString("user_id");
    record.put("zuserid", tmp0);
    record.put("zvoyageid", voyageId);
    record.put("zidentifier", jsonDestination.optString("identifier"));
    record.put("zisactive", jsonDestination.optInt("is_active"));
    record.put("zvisits", jsonDestination.optString("guide_description"));
    // -500 is an out-of-range default for both latitude and longitude. Coordinates are stored only
    // when both values are present.
    if (jsonDestination.has("coordinate")) {
      JSONObject coordinate = jsonDestination.optJSONObject("coordinate");
      if (coordinate != null) {
        double latitude = coordinate.optDouble("latitude", -500);
        double longitude = coordinate.optDouble("longitude", -500);
        if (latitude != -500 && longitude != -500) {
          record.put("zlatitude", latitude);
          record.put("zlongitude", longitude);
        }
      }
    }
    String guideSku = jsonDestination.optString("guide_sku");
    // A destination is handled as a request destination when its guide sku is blank, or when it
    // has a sku but no guide_id. Such rows get the placeholder sku ghost_city and all three
    // booking flags set to 0.
    boolean isRequestDestination = AppUtils.isBlank(guideSku);
    if (!isRequestDestination && !jsonDestination.has("guide_id")) {
      // no guide id: handle as a request destination
      isRequestDestination = true;
    }
    if (isRequestDestination) {
      record.put("zhasacco", 0);
      record.put("zhaschecking", 0);
      record.put("zhasbookairport", 0);
      record.put("zguidesku", "ghost_city");
      // Only the first guide picture is used, and only when it carries an image_path.
      if (jsonDestination.has("guide_pictures")) {
        JSONArray guidePictures = jsonDestination.optJSONArray("guide_pictures");
        if (guidePictures != null && guidePictures.length() > 0) {
          JSONObject img = guidePictures.optJSONObject(0);
          if (img != null && img.has("image_path")) {
            record.put("ZPICTUREURI", img.optString("image_path"));
          }
        }
      }
      record.put("ZMAINTRIP", idTripLocal);
    } else {
      Context context = db.context;
      // an empty accommodation list flags the destination as having no accommodation yet
      int hasAcco = jsonAccommodations != null && jsonAccommodations.length() <= 0 ? 1 : 0;
      record.put("zhasacco", hasAcco);
      record.put("zhaschecking", 0);
      record.put("zhasbookairport", 0);
      int guideId = jsonDestination.optInt("guide_id");
      record.put("zguideid", guideId);
      record.put("zguidename", jsonDestination.optString("guide_name"));
      record.put("zguidesku", guideSku);
      record.put("zidlocal", jsonDestination.optString("id_local"));
      record.put("zistemplate", jsonDestination.optInt("is_template"));
      record.put("znbdays", jsonDestination.optInt("nb_days"));
      record.put("znbhours", jsonDestination.optInt("nb_hours"));
      record.put("znbminutes", jsonDestination.optInt("nb_minutes"));
      record.put("ZMAINTRIP", idTripLocal);
      // Guide destinations take their picture URL from the store graphics location built for the
      // sku, not from the JSON.
      tmp = InAppConfigLoader.buildStoreUrl(appPaths.withHeaderSuffix(guideSku), "graphics", context);
      record.put("ZPICTUREURI", tmp);
    }

    // Store each map package and the bounding box covering all of them.
    if (isRequestDestination && jsonDestination.has("skobbler_packages")) {
      // Each package object is stored with its own bounding box, and a running minimum and maximum
      // of latitude and longitude is kept. After the loop, one box covering all packages is stored
      // for the destination. For example, package boxes spanning latitudes 10–12 and 11–14 give a
      // destination box from 10 to 14.
      JSONObject packages = jsonDestination.optJSONObject("skobbler_packages");
      if (packages != null && packages.length() > 0) {
        Exception tx = null;
        ArrayList<String> packageNames = new ArrayList<>();
        double olat = 10000;
        double Olat = -10000;
        double olng = 10000;
        double Olng = -1000;
        BoundingBox box;
        try {
          Iterator<String> keys = packages.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            JSONObject o = packages.optJSONObject(key);
            if (o != null) {
              packageNames.add(key);
              box = new BoundingBox(o);
              olat = Math.min(olat, box.minLatitude);
              Olat = Math.max(Olat, box.maxLatitude);
              olng = Math.min(olng, box.minLongitude);
              Olng = Math.max(Olng, box.maxLongitude);
              BoundingBox.insertPackage(box, key, id, db);
            }
          }
          box = new BoundingBox(olat, Olat, olng, Olng);
          BoundingBox.insertDestination(box, id, db);
        } catch (Exception e) {
          tx = e;
        }
        // When any package step throws, the error is reported and ZSKPKG is not set. Package rows
        // inserted before the failure remain.
        if (tx != null) {
          AndroidUtils.reportException(tx, false);
        } else {
          tmp0 = AppUtils.joinWithComma(packageNames);
          record.put("ZSKPKG", tmp0);
        }
      }
    }

    // The status is 1 when the destination has already ended and 2 otherwise. Request destinations
    // without any map package are overridden to 10, which keeps them out of
    // queryDownloadableGuides and hasPendingDownloads.
    record.put("ZDOWNLOADSTATUS", expired ? 1 : 2);
    if (isRequestDestination) {
      if (jsonDestination.has("skobbler_packages")) {
        JSONObject packages = jsonDestination.optJSONObject("skobbler_packages");
        if (packages == null || packages.length() <= 0) {
          record.put("ZDOWNLOADSTATUS", 10);
        }
      } else {
        record.put("ZDOWNLOADSTATUS", 10);
      }
    }

    if (multiDays && !AppUtils.isBlank(startDate) && !AppUtils.isBlank(endDate)) {
      // one row per day of the destination
      Date d2;
      // This branch runs only with multiDays set and both dates present, so each multiDays ternary
      // below takes its true branch and the loop steps one day at a time. The row count is the
      // whole days between start and end plus one. For example, an end 2 days after the start
      // writes up to 3 rows.
      long t2 = shortDateParser.parse(endDate).getTime();
      double td = AppUtils.daysBetween(localParser.parse(startDate).getTime(),
          localParser.parse(endDate).getTime());
      td = (int) td + (multiDays ? 1 : 0);
      Calendar tempDay = Calendar.getInstance();
      tempDay.setTimeInMillis(shortDateParser.parse(startDate).getTime());
      AppUtils.clearTimeOfDay(tempDay);
      // The loop also stops as soon as a non-null cancelCheck reports inactive, which can leave
      // the destination with only some of its day rows.
      for (int i = 0; i < td && (cancelCheck == null || (cancelCheck.isActive())); i += (multiDays ? 1 : 0)) {
        record.put("zstartdate", AppUtils.utcToLocal(tempDay.getTime().getTime()));
        // For organized trips the end is the earlier of the day's end and the destination end, but
        // only when that value lies after the day start; otherwise the day's end is used. Other
        // travel types always take the earlier of the two.
        if (isOrganizedTrip) {
          Date d = AppUtils.ceilToDay(tempDay.getTime());
          d2 = new Date(Math.min(d.getTime(), t2));
          if (d2.after(tempDay.getTime())) {
            record.put("zenddate", AppUtils.utcToLocal(d2.getTime()));
          } else {
            record.put("zenddate", AppUtils.utcToLocal(d.getTime()));
          }
        } else {
          record.put("zenddate", AppUtils.utcToLocal(Math.min(AppUtils.ceilToDay(tempDay.getTime()).getTime(), t2)));
        }

        // The day index is looked up before tempDay moves on to the next day. A day outside the
        // voyage's visit days (index 0) is not written at all.
        int d = findDayIndex(tempDay.getTime(), visitDays);
        tempDay.add(Calendar.DATE, multiDays ? 1 : 0);
        if (d > 0) {
          record.put("ZDAY", d);
          if (isDefaultNew) {
            // For default_new voyages only the first day row is shown in the destination list. For
            // other voyages every row is shown.
            record.put("ZSHOWINDESTINATION", i == 0 ? multiDays ? 1 : 0 : 0);
          } else {
            record.put("ZSHOWINDESTINATION", multiDays ? 1 : 0);
          }
          db.replace("ZDESTINATIONS", record);
        }
      }
    } else {
      // insert a single row
      record.put("ZSHOWINDESTINATION", 1);
      db.replace("ZDESTINATIONS", record);
    }
    if (!isRequestDestination) {
      // replace translation(s)
      JSONArray jsonArray = jsonDestination.optJSONArray("guide_translations");
      if (jsonArray != null) {
        // Existing Destination translations for this id are deleted first, so the inserts below
        // replace them rather than adding duplicates.
        hasDestinationTranslation(db, id);
        for (int i = 0; i < jsonArray.length() && (cancelCheck == null || cancelCheck.isActive()); i += 1) {
          JSONObject jsonObject = jsonArray.optJSONObject(i);
          if (jsonObject != null) {
            insertDestinationTranslation(db, jsonObject.optString("name"), jsonObject.optString("lang"), id);
          }
        }
      }
    }

    if (isRequestDestination) {
      guideSku = "ghost_city";
    }
    // Accommodations are imported only for default_new, blank or default travel types; organized
    // trips skip them. Request destinations pass ghost_city as the sku.
    if (isDefaultNew || AppUtils.isBlank(travelType) || "default".equalsIgnoreCase(travelType)) {
      saveGuideAccommodations(db, voyageId, record, preferences, isoParser, idTripLocal, guideSku,
          jsonAccommodations, id, cancelCheck);
    }

    // Suggested POIs are stored for every destination type. This call clears record first.
    saveSuggestedPois(db, record, jsonDestination, id);
  }

  public static int findDayIndex(Date date, Date[] visitDays) {
    // Returns the 1-based position of the visit day whose span, from its stored instant to
    // ceilToDay of it, contains the date, or 0 when none does or visitDays is null. For example, a
    // date inside the second visit day returns 2.
    for (int i = 0; visitDays != null && i < visitDays.length; i++) {
      Date min = visitDays[i];
      Date max = AppUtils.ceilToDay(visitDays[i]);
      if (AppUtils.isDateBetween(min, max, date)) {
        // found the match
        return i + 1;
      }
    }
    return 0;
  }

  /**
   * Deletes the destination translations.
   */
  public static boolean hasDestinationTranslation(Database db, int idMtrip) {
    boolean hasCity = false;
    // Ids of zero or below skip the delete and return false.
    if (idMtrip > 0) {
      try {
        hasCity = db.delete("ZTRANSLATION", "ZMODELID=" + idMtrip + " AND zmodeltype='Destination'");

      } catch (Throwable e) {
        AndroidUtils.reportException(e, false);
      }
    }
    return hasCity;
  }

  /**
   * Inserts a destination translation.
   */
  private static boolean insertDestinationTranslation(Database db, String city, String lang, int idMtrip) {
    // Writes one Destination translation row with ZMODELIDSHARE set to -1. It returns true only
    // when the insert yields a row id above 0, and any error is reported and gives false.
    ContentValues translationData = new ContentValues();
    boolean isSuccess = false;
    try {
      translationData.put("zname", city);
      translationData.put("zmodeltype", "Destination");
      translationData.put("ZMODELID", idMtrip);
      translationData.put("ZMODELIDSHARE", -1);
      translationData.put("zlanguage", lang);
      isSuccess = db.insert("ZTRANSLATION", translationData) > 0;
    } catch (Throwable e) {
      AndroidUtils.reportException(e, false);
    } finally {
      translationData.clear();
    }
    return isSuccess;
  }

  /**
   * Imports the accommodations of a destination, stores each one as a destination row with its
   * name translations, and saves the accommodation/user POI id mappings in the preferences.
   *
   * @param db database handler
   * @param idTripLocal voyage id
   * @param des reusable values of the rows
   * @param appPreferences app preferences instance
   * @param shortDateParser date parser of the accommodation dates
   * @param idMtrip main trip id
   * @param guideSku guide sku of the destination
   * @param jsonAccommodations JSON of accommodation(s)
   * @param destinationId shared id of this destination
   * @throws org.json.JSONException if unable to parse the JSON data
   * @throws java.text.ParseException if unable to process some date string
   */
  private static void saveGuideAccommodations(Database db, int idTripLocal, ContentValues des,
      AppPreferences appPreferences, SimpleDateFormat shortDateParser, int idMtrip, String guideSku, JSONArray jsonAccommodations, int destinationId
      , CancelCheck cancelCheck) throws ParseException, JSONException {
    // The caller passes its voyageId as idTripLocal, its ISO parser as shortDateParser, and its
    // own idTripLocal as idMtrip. Accommodation.importAccommodations receives the raw array before
    // the rows here are written.
    Accommodation.importAccommodations(destinationId, idTripLocal, idMtrip, jsonAccommodations, shortDateParser, cancelCheck, db);
    JSONObject o1 = new JSONObject();
    JSONObject o2 = new JSONObject();
    // Each accommodation starts from a cleared record, so none of the parent destination's values
    // carry over. It is stored as a destination row with the parent's zidmtrip, ZISACCOMMODATION=1
    // and its own id in ZIDMTRIPACCOMMODATION. The list query uses that last column to find
    // directions to the accommodation.
    for (int i = 0; jsonAccommodations != null && i < jsonAccommodations.length() && (cancelCheck == null || cancelCheck.isActive()); i++) {
      JSONObject o = jsonAccommodations.optJSONObject(i);
      if (o != null) {
        des.clear();
        des.put("zuserid", o.optString("creator_id"));
        des.put("zidmtrip", destinationId);
        String tmp = o.optString("start_date");
        if (!AppUtils.isBlank(tmp)) {
          des.put("zstartdate", shortDateParser.parse(tmp).getTime());
        }
        tmp = o.optString("end_date");
        if (!AppUtils.isBlank(tmp)) {
          des.put("zenddate", shortDateParser.parse(tmp).getTime());
        }
        int idPoi = o.optInt("poi_id");
        int idUserPoi = o.optInt("user_poi_id");
        // optInt returns 0 for missing ids, so accommodations without a user POI all share the key
        // "0" in the first map, and the last one written wins. For example, accommodation 12 with
        // user POI 34 adds {"34":12} and {"12":34}.
        o1.put(String.valueOf(idUserPoi), o.optInt("id"));
        o2.put("" + o.optInt("id"), idUserPoi);
        if (idPoi > 0) {
          des.put("ZPOI_ID", idPoi);
        }
        if (idUserPoi > 0) {
          des.put("ZUSER_POI", idUserPoi);
        }
        des.put("zname", o.optString("name"));
        des.put("zvoyageid", idTripLocal);
        des.put("zguidesku", guideSku);
        des.put("ZMAINTRIP", idMtrip);
        des.put("ZSHOWINDESTINATION", 1);
        des.put("ZISACCOMMODATION", 1);
        des.put("ZIDMTRIPACCOMMODATION", o.optInt("id"));
        db.replace("ZDESTINATIONS", des);
        // Destination translations for the parent id are deleted again for each accommodation.
        hasDestinationTranslation(db, destinationId);
        // name translation(s)
        if (o.has("translations")) {
          JSONObject translations = o.optJSONObject("translations");
          if (translations != null) {
            Iterator<String> keys = translations.keys();
            while (keys != null && keys.hasNext() && (cancelCheck == null || cancelCheck.isActive())) {
              String key = keys.next();
              String translation = translations.optString(key);
              try {
                // Translation rows carry the POI id when poi_id is positive. Otherwise they carry
                // the user POI share id, with ZMODELID set to -1. When neither id is positive the
                // row is inserted without a model type or ids. A failed insert is reported and the
                // remaining languages continue.
                des.clear();
                des.put("zname", translation);
                if (idPoi > 0) {
                  des.put("zmodeltype", "poi");
                  des.put("ZMODELID", idPoi);
                  des.put("ZMODELIDSHARE", -1);
                } else if (idUserPoi > 0) {
                  des.put("zmodeltype", "poi");
                  des.put("ZMODELID", -1);
                  des.put("ZMODELIDSHARE", idUserPoi);
                }

                des.put("zlanguage", key);
                db.insert("ZTRANSLATION", des);
              } catch (Throwable e) {
                AndroidUtils.reportException(e, false);
              }
            }
          }
        }
      }
    }
    // Map of user POI id to accommodation id
    String hack = "HACK_ACCO_ID_RELATION_POI_"
        + guideSku + "_" + destinationId;
    // The preference keys combine the sku and the destination id, so each destination keeps its
    // own pair of maps. Both are written even when no accommodation was processed, and then they
    // hold empty objects.
    appPreferences.putString(hack, o1.toString());
    // Map of accommodation id to user POI id
    hack = "HACK_ACCO_ID_RELATION_POI2_"
        + guideSku + "_" + destinationId;
    appPreferences.putString(hack, o2.toString());
  }


  /**
   * Store suggested tag and pois.
   */
  private static void saveSuggestedPois(Database db, ContentValues des, JSONObject jsonDestination, int
      destinationId) {
    // Does nothing unless suggested_pois is present. A value that is not an object leads to a
    // NullPointerException, which the outer catch reports.
    boolean hasSuggested = jsonDestination.has("suggested_pois");
    if (hasSuggested) {
      try {
        des.clear();
        JSONObject obj = jsonDestination.optJSONObject("suggested_pois");
        JSONObject jsonObject = obj.optJSONObject("tag");
        int tag = -1;
        if (jsonObject != null) {
          des.put("zname", jsonObject.optString("name"));
          des.put("ZSKU", jsonObject.optString("product_sku"));
          // A tag of type prod stores its id as zidmtrip; any other type stores it as zidshare.
          if ("prod".equalsIgnoreCase(jsonObject.optString("type"))) {
            des.put("zidmtrip", jsonObject.optInt("id"));
          } else {
            des.put("zidshare", jsonObject.optInt("id"));
          }
          db.insert("ZTAGTRAVEL", des);
          tag = jsonObject.optInt("id");
        }
        des.clear();
        // Links are rebuilt only when the tag id is positive. All previous tag links of the
        // destination are deleted, then one row is inserted per suggested POI. A pois entry that
        // is not an object stops the remaining inserts through the inner catch.
        if (tag > 0) {
          db.delete("ZMODELTRAVELTAG", "ZDESTINATIONID=" + destinationId);
          try {
            JSONArray jsonArray = obj.optJSONArray("pois");
            des.put("ZMODELTYPE", "poi");
            des.put("ztag", tag);
            des.put("ZDESTINATIONID", destinationId);
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i += 1) {
              jsonObject = jsonArray.optJSONObject(i);
              des.put("ZMODELIDSHARE", jsonObject.optInt("user_poi_id"));
              des.put("ZMODELID", jsonObject.optInt("id"));
              db.insert("ZMODELTRAVELTAG", des);
            }
          } catch (Exception e) {
            AndroidUtils.reportException(e, false);
          }
        }
      } catch (Exception e) {
        AndroidUtils.reportException(e, false);
      }
    }
  }

  /**
   * Stores a transport destination and its airline check-in links.
   *
   * @param des reusable values of the row
   * @param shortDateParser parser of the stored start and end dates
   * @param idTripLocal voyage id
   * @param idMtrip main trip id
   * @param timeCheckingReachedDest reference time of the layover remaining time
   * @param flight JSON of the transport
   * @return the estimated (or scheduled) arrival time, or -1
   * @throws java.text.ParseException if error parsing a date
   * @throws org.json.JSONException if unable to parse the JSON data
   */
  public static long saveFlightDestination(TripDao tripDao, int idTripLocal, ContentValues des, SimpleDateFormat shortDateParser,
      SimpleDateFormat longDateParser, SimpleDateFormat dateParser, Date[] dayVisits, boolean multiDays, int idMtrip, ArrayList<String> airlineUrls,
      long timeCheckingReachedDest, JSONObject model, CancelCheck cancelCheck, JSONObject flight, int dayToLayover)
      throws ParseException,
      JSONException {
    // The remaining layover time is the departure time (estimated, else scheduled) minus the
    // reference time, in milliseconds. For example, a departure at 14:00 after arriving at 12:30
    // stores 5400000. It is stored only for flights marked to_layover, and only when both times
    // are positive.
    if (flight.optBoolean("to_layover") && timeCheckingReachedDest > 0) {
      long ts = parseTimeOrDefault(shortDateParser, flight.optString("estimated_departure"), flight.optString("departure"));
      if (ts > 0) {
        des.put("ZTO_LAYOVER_REMAINING_TIME", ts - timeCheckingReachedDest);
      }
    }
    // The arrival time, estimated first and scheduled otherwise, becomes the return value. It is
    // -1 when both are blank or the chosen one cannot be parsed.
    long ts0 = parseTimeOrDefault(shortDateParser, flight.optString("estimated_arrival"), flight.optString("arrival"));
      
    des.put("Z_IS_CHECKING_HIDDEN", 0);
    des.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", 0);
    String tmp;
    String rawDate = flight.optString("estimated_departure");
    if (AppUtils.isBlank(rawDate)) {
      rawDate = flight.optString("departure");
    }
    String airlineCompany = flight.optString("airline_company");
    String dateOffsetRegion = null;
    long startTimeHelloZoneMillis;
    JSONObject local = flight.optJSONObject("transport_departure_airport");
    if (local != null) {
      tmp = local.optString("iata");
      if (!AppUtils.isBlank(tmp)) {
        des.put("ZDEPARTURE_IATA", tmp);
      }
      dateOffsetRegion = local.optString("time_zone_region_name");
    }
    // dateParser is shared with the caller and its time zone is changed here: the departure
    // airport's region when given, otherwise GMT. zstartdate_tzr is read in that zone, while
    // zstartdate uses shortDateParser, so the two columns can differ by the zone offset.
    if (!AppUtils.isBlank(dateOffsetRegion)) {
      dateParser.setTimeZone(TimeZone.getTimeZone(dateOffsetRegion));
    } else {
      dateParser.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    if (!AppUtils.isBlank(rawDate)) {
      startTimeHelloZoneMillis = dateParser.parse(rawDate).getTime();
      des.put("zstartdate_tzr", startTimeHelloZoneMillis);
      des.put("zstartdate", shortDateParser.parse(rawDate).getTime());

      // A to_layover flight with a positive dayToLayover is placed on that day. Otherwise, with
      // multiDays set, the day comes from dayFor, which can give 0 before the trip or a day past
      // the end. Without multiDays, ZDAY stays unset.
      if (flight.optBoolean("to_layover") && dayToLayover > 0) {
        des.put("ZDAY", dayToLayover);
      } else if (multiDays) {
        // compute current day based on start date
        int day = dayFor(longDateParser.parse(rawDate), dayVisits);
        des.put("ZDAY", day);
      }
    }

    rawDate = flight.optString("arrival");
    if (!AppUtils.isBlank(rawDate)) {
      des.put("zenddate", shortDateParser.parse(rawDate).getTime());
    }
    boolean hasTime = flight.optBoolean("departure_has_time");
    if (hasTime) {
      des.put("ZDEPARTURE_HAS_TIME", hasTime ? 1 : 0);
    } else {
      des.put("ZDEPARTURE_HAS_TIME", 0);
    }
    des.put("ZTRANSPORT_TYPE", flight.optString("transport_type"));
    des.put("ZDEPARTURE_CITY", flight.optString("departure_city"));
    des.put("ZARRIVAL_CITY", flight.optString("arrival_city"));
    int id = flight.optInt("id");
    des.put("zidmtrip", id);
    // save creator id
    flight.put("hk_and_creator_id", model.optInt("creator_id"));

    des.put("zvoyageid", idTripLocal);
    des.put("zvisits", flight.toString());
    
    if (!AppUtils.isBlank(airlineCompany)) {
      des.put("ZAIRLINE_COMPANY", airlineCompany);
    }
    local = flight.optJSONObject("transport_arrival_airport");
    if (local != null) {
      tmp = local.optString("iata");
      if (!AppUtils.isBlank(tmp)) {
        
        des.put("ZARRIVAL_IATA", tmp);
        
      }
    }
    // Check-in and airport booking are offered unless the flight is flagged to_layover or
    // from_layover respectively. A missing flag counts as false.
    des.put("zhaschecking", !flight.has("to_layover") || !flight.optBoolean("to_layover") ? 1 : 0);
    des
        .put("zhasbookairport", !flight.has("from_layover") || !flight.optBoolean("from_layover") ? 1 : 0);

    des.put("ZMAINTRIP", idMtrip);
    des.put("ZSHOWINDESTINATION", 1);
    tripDao.replace("ZDESTINATIONS", des);
    
    if (flight.has("transport_airline_check_in_links")) {
      // The stored row's id is looked up after the replace, so the airline links attach to the row
      // just written.
      int destId = tripDao.getIdMtripByPkString(id, "ZDESTINATIONS");
      JSONObject airlines = flight.optJSONObject("transport_airline_check_in_links");
      if (airlines != null && airlines.length() > 0) {
        // store each given language, then fall back to the English link for the other languages
        Iterator<String> keys = airlines.keys();
        ArrayList<String> shouldRemoved = new ArrayList<>();
        while (keys != null && keys.hasNext() && (cancelCheck == null || cancelCheck.isActive())) {
          String key = keys.next();
          shouldRemoved.add(key);
          AirlineQueries.insertAirline(tripDao, airlines.optString(key), destId, key);
        }
        for (String tagKey : airlineUrls) {
          if (cancelCheck == null || cancelCheck.isActive()) {
            if (!shouldRemoved.contains(tagKey)) {
              if (airlines.has("en")) {
                AirlineQueries.insertAirline(tripDao, airlines.optString("en"), destId, tagKey);
              } else if (airlines.has("en")) {
                AirlineQueries.insertAirline(tripDao, airlines.optString("en"), destId, tagKey);
              }
            }
          }
        }
      }
    }
    return ts0;
  }

  /**
   * Parses a time, or returns -1 if both values are blank or parsing fails.
   *
   * @param dateParser SimpleDateFormat
   * @param estimatedDepartureTime time to be used if available
   * @param departureTime time to be used as alternate if the first one is unavailable
   * @return hint time
   */
  public static long parseTimeOrDefault(SimpleDateFormat dateParser, String estimatedDepartureTime, String departureTime) {
    // The estimated value has priority. When it is present but cannot be parsed, the exception is
    // reported and -1 is returned without trying the scheduled value. For example, ("bad",
    // "10:00") gives -1, while ("", valid) parses the second value.
    long hintTime = -1;
    try {
      boolean hasHintTime = !AppUtils.isBlank(estimatedDepartureTime);
      boolean hasHintTime1 = !AppUtils.isBlank(departureTime);
      if (hasHintTime) {
        hintTime = dateParser.parse(estimatedDepartureTime).getTime();
      } else if (hasHintTime1) {
        hintTime = dateParser.parse(departureTime).getTime();
      }
    } catch (ParseException e) {
      AndroidUtils.reportException(e, false);
    }
    return hintTime;
  }

  public static int dayFor(Date day, Date[] dayVisits) {
    // Same span matching as findDayIndex, but dates outside every span map to an edge value
    // instead of 0.
    for (int i = 0; dayVisits != null && i < dayVisits.length; i++) {
      Date min = dayVisits[i];
      Date max = AppUtils.ceilToDay(dayVisits[i]);
      if (AppUtils.isDateBetween(min, max, day)) {
        // found the match
        return i + 1;
      }
    }

    // A date before the first visit day gives 0. Any other unmatched date, including one in a gap
    // between days, gives one past the last day. For example, 5 visit days give 6. With no visit
    // days the result is 1.
    if (dayVisits != null && dayVisits.length > 0) {
      if (day.before(dayVisits[0])) {
        return 0;
      }
      return dayVisits.length + 1;
    }
    return 1;
  }

  /**
   * Stores the cruise's destination and deletes its old map file.
   *
   * @param des reusable values of the row
   * @param shortDateParser parser of the stored start and end dates
   * @param idTripLocal voyage id
   * @param idMtrip main trip id
   * @param cruise JSON of cruise object
   * @return true
   * @throws java.text.ParseException if error parsing a date
   * @throws org.json.JSONException if unable to parse the JSON data
   */
  public static boolean saveCruise(Database db, int idTripLocal, ContentValues des, SimpleDateFormat shortDateParser,
      SimpleDateFormat longDateParser, SimpleDateFormat dateParser, Date[] dayVisits, boolean multiDays, int idMtrip, JSONObject model, JSONObject cruise)
      throws ParseException,
      JSONException {
    // Fills the shared record like saveFlightDestination but marks it as cruise_type, in both the
    // row and the JSON kept in zvisits, and stores the cruise id in ZCRUISEID. A missing ship
    // object throws NullPointerException to the caller, because optJSONObject("ship") is used
    // without a check.
    int id = cruise.optInt("id");
    des.put("zguidesku", cruise.optString("departure_guide"));
    Integer no = 0;
    des.put("Z_IS_CHECKING_HIDDEN", no);
    des.put("ZCRUISEID", id);
    des.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", no);
    String tmp;
    String rawDate = cruise.optString("estimated_departure");
    if (AppUtils.isBlank(rawDate)) {
      rawDate = cruise.optString("departure");
    }
    // The ship name is stored in the ZAIRLINE_COMPANY column.
    String airlineCompany = cruise.optJSONObject("ship").optString("name");
    String dateOffsetRegion = null;
    long startTimeHelloZoneMillis;
    JSONObject local = cruise.optJSONObject("transport_departure_airport");
    if (local != null) {
      tmp = local.optString("iata");
      if (!AppUtils.isBlank(tmp)) {
        des.put("ZDEPARTURE_IATA", tmp);
      }
      dateOffsetRegion = local.optString("time_zone_region_name");
    }
    // dateParser's time zone is reset here as well: the departure port's region when given,
    // otherwise GMT.
    if (!AppUtils.isBlank(dateOffsetRegion)) {
      dateParser.setTimeZone(TimeZone.getTimeZone(dateOffsetRegion));
    } else {
      dateParser.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    if (!AppUtils.isBlank(rawDate)) {
      startTimeHelloZoneMillis = dateParser.parse(rawDate).getTime();
      des.put("zstartdate_tzr", startTimeHelloZoneMillis);
      des.put("zstartdate", shortDateParser.parse(rawDate).getTime());

      if (multiDays) {
        // compute current day based on start date
        int day = dayFor(longDateParser.parse(rawDate), dayVisits);
        des.put("ZDAY", day);
      }
    }

    rawDate = cruise.optString("arrival");
    if (!AppUtils.isBlank(rawDate)) {
      des.put("zenddate", shortDateParser.parse(rawDate).getTime());
    }
    boolean hasTime = cruise.optBoolean("departure_has_time");
    if (hasTime) {
      des.put("ZDEPARTURE_HAS_TIME", hasTime ? 1 : 0);
    } else {
      des.put("ZDEPARTURE_HAS_TIME", 0);
    }
    des.put("ZTRANSPORT_TYPE", "cruise_type");
    cruise.put("transport_type", "cruise_type");
    des.put("ZDEPARTURE_CITY", cruise.optString("departure_city"));
    des.put("ZARRIVAL_CITY", cruise.optString("arrival_city"));
    des.put("zidmtrip", id);
    // save creator id
    cruise.put("hk_and_creator_id", model.optInt("creator_id"));

    des.put("zvoyageid", idTripLocal);
    des.put("zvisits", cruise.toString());

    if (!AppUtils.isBlank(airlineCompany)) {
      des.put("ZAIRLINE_COMPANY", airlineCompany);
    }
    local = cruise.optJSONObject("transport_arrival_airport");
    if (local != null) {
      tmp = local.optString("iata");
      if (!AppUtils.isBlank(tmp)) {
        des.put("ZARRIVAL_IATA", tmp);
      }
    }
    // "lat;lng" of departure and arrival, separated by ':'
    StringBuilder coords = new StringBuilder();
    double lat = cruise.optDouble("departure_latitude", -500);
    double lng = cruise.optDouble("departure_longitude", -500);
    // hasTime is reused here to mean the departure coordinates are present, and it decides whether
    // a ':' separator precedes the arrival pair. Both present gives "lat;lng:lat;lng". Only one
    // present gives a single "lat;lng". Neither leaves ZTRIPGEOPOINT unset.
    hasTime = lat != -500 && lng != -500;

    if (hasTime) {
      coords.append(lat);
      coords.append(";");
      coords.append(lng);
    }

    lat = cruise.optDouble("arrival_latitude", -500);
    lng = cruise.optDouble("arrival_longitude", -500);
    if (lat != -500 && lng != -500) {
      if (hasTime) {
        coords.append(":");
      }
      coords.append(lat);
      coords.append(";");
      coords.append(lng);
    }
    if (!AppUtils.isEmpty(coords)) {
      des.put("ZTRIPGEOPOINT", coords.toString());
    }

    des.put("ZMAINTRIP", idMtrip);
    des.put("ZSHOWINDESTINATION", 1);
    db.replace("ZDESTINATIONS", des);

    // delete the cruise's old map file
    AppPaths appPaths = AppPaths.getInstance(db.context);
    // The map file path is the map directory plus the cruise id with the AR suffix. The boolean
    // result of File.delete is ignored, and the method returns true whenever it gets this far.
    new File(appPaths.getMapDir() + "/" + appPaths.withArSuffix(String.valueOf(id))).delete();
    return true;
  }

  /** True when any destination is stored. */
  public static boolean hasDestinations(Database db) {
    Cursor c = null;
    try {
      // Counts rows in every voyage, not just the main one. Any error reports and returns false.
      c = db.rawQuery("SELECT z_pk FROM ZDESTINATIONS LIMIT 1", null);
      return c != null && c.moveToFirst();
    } catch (Throwable e) {
      AndroidUtils.reportException(e, false);
      return false;
    } finally {
      AndroidUtils.closeCursor(c);
    }
  }

  /**
   * Checks for destinations waiting to be downloaded
   *
   * @param db database handler instance
   * @return returns true for any waiting downloads
   */
  public static boolean hasPendingDownloads(Database db) {
      Cursor c = null;
      try {
          // Looks for main-voyage destinations with status 2, the status saveDestinationFromJson
          // gives to destinations that have not ended. They also need a real guide sku or a
          // non-empty package list.
          String query = "select distinct  ZDESTINATIONS.zidmtrip  from ZDESTINATIONS LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip where  ZDESTINATIONS.ZDOWNLOADSTATUS==2 AND zvoyage.zidmtrip>0 AND zvoyage.zismain=1 AND (  ZDESTINATIONS.zguidesku!=-1 AND ifnull(ZDESTINATIONS.zguidesku,'')!=''  OR ifnull(ZDESTINATIONS.ZSKPKG,'')!=''  ) ";
        c = db.rawQuery(query, null);
        if (c == null) {
          return false;
        }
        boolean a0 = c.moveToFirst();
        if (!a0) {
          return false;
        }
        // Only the first distinct row is checked. Its destination id must be positive for the
        // method to report a pending download.
        int a1 = c.getInt(0);
        if (a1 <= 0) {
          return false;
        }
        return a0;
      } catch (Exception e) {
        AndroidUtils.reportException(e, false);
      } finally {
        AndroidUtils.closeCursor(c);
      }
      return false;
  }

  /**
   * Resolves a day's headline: the first entry when there are several and it is not blank,
   * otherwise a localized "Day N" label.
   *
   * @param desc the day's entries
   * @param day the 1-based day number
   * @param ctx context
   */
  public static String getDayTitle(String[] desc, int day, Context ctx) {
    // The first entry is used only when the array has at least two elements. A single-element
    // array always falls back to the day label. An empty array also falls back.
    if (desc.length > 1) {
      int pos = 0;
      if (!AppUtils.isBlank(desc[pos])) {
        return desc[pos];
      }
    }
    // Formats the localized day word and the number, then upper-cases the result in the default
    // locale. For example, a resource text of Day with day 3 gives "DAY 3".
    return String.format("%s %d", ctx.getString(R.string.Day), day).toUpperCase();
  }

  public static Spanned buildDateRangeText(Cursor data, Context ctx) {
    // Reads the start and end time strings from a row of queryDestinationList, the query that
    // supplies ZDS_STARTTIME and ZDS_ENDTIME.
    String startDate = data.getString(data.getColumnIndex("ZDS_STARTTIME"));
    String endDate = data.getString(data.getColumnIndex("ZDS_ENDTIME"));
    
    StringBuilder startEnd = new StringBuilder();
    boolean hasStartDate = !AppUtils.isBlank(startDate);
    if (hasStartDate) {
      startEnd.append(ctx.getString(R.string.Arriving).toUpperCase());
      startEnd.append(" ");
      startEnd.append(WebViewHelper.strong(startDate));
      
    }
    if (!AppUtils.isBlank(endDate)) {
      // The two non-breaking spaces are added only when both parts are present. With neither part
      // the result is an empty Spanned.
      if (hasStartDate) {
        startEnd.append("&nbsp;&nbsp;");
      }
      startEnd.append(ctx.getString(R.string.Departing).toUpperCase());
      startEnd.append(" ");
      startEnd.append(WebViewHelper.strong(endDate));
    }
    // Each value is wrapped by WebViewHelper.strong. The text is built as HTML and converted to
    // styled text, which is why a separator is written as &nbsp; entities.
    return AndroidUtils.htmlToSpanned(startEnd.toString());
  }

  public static void deleteByVoyageId(int voyageId, Database db) {
    // Removes every destination row of the voyage, including rows that have a local id, and leaves
    // airline rows alone. Compare deleteForVoyage.
    db.delete("ZDESTINATIONS", "zvoyageid=" + voyageId);
  }

  /**
   * Finds the end date of the first plane arriving at the voyage's first departure airport,
   * plus one hour.
   *
   * @return the hint time, or -1
   */
  public static long findPlaneArrivalTime(Database db) {
    // The inner select takes the departure IATA of the earliest-starting shown Plane row of the
    // main voyage. The outer select takes the first such row, by primary key, that arrives at that
    // same airport; on a round trip that is the return flight.
    long hintTimeArrived = -1;
      Cursor cr = null;
      try {
          String query = "  select  zdestinations.zenddate from zvoyage LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip AND ZDESTINATIONS.ZSHOWINDESTINATION=1       where zvoyage.zidmtrip>0  AND zvoyage.zismain=1     AND zdestinations. ztransport_type='Plane'     and zdestinations.zarrival_iata=(             select zdestinations.zdeparture_iata  from zvoyage LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip AND ZDESTINATIONS.ZSHOWINDESTINATION=1        where zvoyage.zidmtrip>0  AND zvoyage.zismain=1     AND zdestinations. ztransport_type='Plane'        ORDER BY   zdestinations.zstartdate asc limit 1      )       ORDER BY   zdestinations.z_pk asc  limit 1 ";
        cr = db.rawQuery(query, null);
        if (cr == null) {
          return hintTimeArrived;
        }
        if (!cr.moveToFirst()) {
          return hintTimeArrived;
        }
        Calendar hintTime = Calendar.getInstance();
        // The stored end date is converted from local to UTC, and one hour is added. Without a
        // matching row the result stays -1.
        hintTime.setTimeInMillis(AppUtils.localToUtc(cr.getLong(0)));
        hintTime.add(Calendar.HOUR_OF_DAY, 1);
        hintTimeArrived = hintTime.getTimeInMillis();
      } catch (Exception e) {
        AndroidUtils.reportException(e, false);
      } finally {
        AndroidUtils.closeCursor(cr);
      }
      return hintTimeArrived;
    }

  /** The cruise id of the main voyage's first cruise destination, or -1. */
  public static int findCruiseId(Database db) {
    Cursor cr = null;
    try {
      // The inner join and the zcruiseid>0 filter keep only cruise-linked rows of the main voyage.
      // The earliest start wins, and -1 means none was found or the query failed.
      cr = db.rawQuery("select zdestinations.zcruiseid from zvoyage join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip where zvoyage.zismain=1 and zdestinations.zcruiseid>0 order by zdestinations.zstartdate asc limit 1", null);
      return cr != null && cr.moveToFirst() ? cr.getInt(0) : -1;
    } catch (Exception e) {
      AndroidUtils.reportException(e, false);
      return -1;
    } finally {
      AndroidUtils.closeCursor(cr);
    }
  }

  /**
   * Has an empty body, so calling it changes no state.
   */
  public static void initialize() {
  }
}
