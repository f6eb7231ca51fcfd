/*
 * Builds SQLite SELECT text for POIs, visits, trips, subjects, descriptions, deleted objects and
 * journal entries. Most of it is static String arrays of column expressions, each renamed into the
 * alias names that cursor readers look up (ZA_*, ZVISIT_*, ZSUBJECT_*, _id). A caller picks an
 * array and may extend it with concatColumns or withDistanceColumn(s). It then flattens the array
 * with joinColumns and appends a clause from orderClause, orderClauseWithDistance or
 * orderByWithDirection. The arrays name tables such as ZPOI, ZCATEGORY, CITYAREA and the
 * *TRANSLATION tables directly, and the order clauses sort on aliases such as ZA_ZNAME. The
 * caller's FROM/JOIN text and projection must therefore supply every one of those names.
 */
package com.velbevik.dao;

import com.velbevik.model.TripClauses;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.TripUtils;
import org.mapsforge.geo.GeoCoordinate;

/**
 * SQL projection columns and shared SQL fragments for POI, visit, trip and journal queries.
 *
 * Callers concatenate these column arrays into SELECT statements. This class only builds
 * SQL text; it does not execute queries or read cursors.
 */
public final class TripQueries {

    /**
     * Bare column names with no table prefix and no alias, so the query they feed must leave each
     * name unambiguous, and the cursor sees them under these plain names.
     */
    public static final String[] subjectColumns = new String[]{
            "ZIDMTRIP",
            "ZRATE",
            "ZSYMBOL",
            "ZLONGNAME",
            "ZNAME",
            "ZIDMTRIP",
    };

    /**
     * These entries are already alias names (ZA_*, ZVISIT_*, ZPOI_*, HAS_POI_ITEM, ZPICTURE_CURSOR
     * and so on), not table.column expressions. They resolve only against a source that already
     * exposes columns with exactly these names, such as a subquery or view that defines them.
     */
    public static final String[] poiColumns = new String[]{
            "_id",
            "ZA_ZRATING",
            "ZA_ZNAME",
            "ZA_ZPICTURE",
            "ZCATEGORY_ZNAME",
            "ZVISIT_ZDAYNUMBER",
            "ZVISIT_ZPERIODTYPE",
            "ZVISIT_ORDER_IN_VIEW",
            "ZA_ZLATITUDE",
            "ZA_ZLONGITUDE",
            "ZVISIT_ZORDERINPERIOD",
            "ZA_ZIDMTRIP",
            "ZPOI_IS_STARTING_POINT",
            "ZPOI_IS_SEPARATOR_VIEW",
            "HAS_POI_ITEM",
            "ZCITYAREA_ZNAME",
            "ZSUBJECT_ZIDMTRIP",
            "ZSYMBOL",
            "ZPOIVISIT_ZVISITED",
            "ZA_ZMUNICIPALITY",
            "ZVISIT_ZSTART_TIME",
            "ZTYPE",
            "ZDESCRIPTION_ZTEXTHTML",
            "ZVISIT_ZVISIT_DURATION",
            "ZCATEGORY_ZSYMBOL",
            "ZA_ZIDSHARE",
            "ZVISIT_ZCOMMENTS",
            "ZVISIT_ZRESERVATION_CODE",
            "ZVISIT_ZTYPE_OF_ROOM",
            "ZVISIT_ZTAGS",
            "ZA_ZPICTURE_IDMTRIP",
            "ZPICTURE_CURSOR",
            "ZPOI_RELATED_CURSOR",
            "ZVIS_ZPOSITION",
            "ZGUIDE_SKU",
            "ZVOYAGE_ZTRAVELTYPE",
            "ZA_REVIEWABLE",
            "ZVISIT_ZISOPTIONEL",
            "ZVISIT_ZBOOKING_URL",
            "ZDS_ZIDM",
            "ZDS_ZDEPARTURE_IATA",
            "ZVISIT_ZCREATORID"};

    /**
     * Every entry names its table directly, so the FROM part must provide ZPOI, ZCATEGORY,
     * CITYAREA, CITYAREATRANSLATION, POITRANSLATION, CATEGORYTRANSLATION, ZSUBJECT, ZPOIVISIT and
     * ZSUBJECTCONFITEM, plus whatever the SqlFragments picture expressions refer to. The
     * parentheses do not limit DISTINCT to ZPOI.Z_PK: it applies to the whole row, so one POI
     * joined to two ZPOIVISIT rows with different ZVISITED values still gives two rows.
     */
    public static final String[] poiListColumns = new String[]{
            "distinct (ZPOI.Z_PK) as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
            poiNameColumn(),
            SqlFragments.pictureColumn() + " AS ZA_ZPICTURE",
            SqlFragments.pictureIdColumn() + " AS ZA_ZPICTURE_IDMTRIP",
            "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            categoryNameColumn(),
            coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME") + " as ZCITYAREA_ZNAME",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED",
            "ZPOIVISIT.ZTRIP as ZPOIVISIT_ZTRIP",
            "ZPOI.ZFEATURED as ZA_ZFEATURED",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
            "ZSUBJECT.ZTYPE as ZTYPE"};

    /**
     * Several aliases here are fed from other columns than their names suggest.
     * ZPOIVISIT_ZVISITED, ZPOIVISIT_ZTRIP and ZSHOW_PICTURE all carry ZPOI.ZIDMTRIP, and
     * ZCITYAREA_ZNAME carries the category name, so code reading those aliases from this
     * projection receives those values. ZA_ZPICTURE2 and ZA_ZPICTURE_IDMTRIP2 are not defined in
     * this array and must come from the FROM source.
     */
    public static final String[] poiDetailColumns = new String[]{
            "distinct (ZPOI.Z_PK) as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
            "ZPOI.ZNAME  as ZA_ZNAME",
            coalesceThree("zpicture.ZIMAGEFILENAME", "zpicture.ZIMAGEFILENAME", "ZA_ZPICTURE2") + " as ZA_ZPICTURE",
            coalesceTwo("zpicture.ZIDMTRIP", "ZA_ZPICTURE_IDMTRIP2") + " as ZA_ZPICTURE_IDMTRIP",
            "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            "ZCATEGORY.zname as ZCATEGORY_ZNAME",
            "  ZCATEGORY.zname  as ZCITYAREA_ZNAME",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOI.ZIDMTRIP as ZPOIVISIT_ZVISITED",
            "ZPOI.ZIDMTRIP as ZPOIVISIT_ZTRIP",
            "ZPOI.ZFEATURED as ZA_ZFEATURED",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZPOI.ZIDMTRIP as ZSHOW_PICTURE",
            "ZSUBJECT.ZTYPE as ZTYPE"};

    /**
     * Description row with its owner links (article, POI, subject), language and external link. No
     * alias is given, so the query must reach the table under the name ZDESCRIPTION.
     */
    public static final String[] descriptionColumns = new String[]{
            "ZDESCRIPTION.Z_PK",
            "ZDESCRIPTION.ZARTICLE",
            "ZDESCRIPTION.ZPOI",
            "ZDESCRIPTION.ZLANGUAGE",
            "ZDESCRIPTION.ZTEXTHTML",
            "ZDESCRIPTION.ZSUBJECT",
            "ZDESCRIPTION.ZEXTERNALLINK"
    };

    /**
     * The leading space before distinct is harmless, because joinColumns only inserts commas. This
     * projection has no name column, so an order clause from this class that sorts on ZA_ZNAME
     * cannot be appended to a query built from it alone.
     */
    public static final String[] poiFavoriteColumns = new String[]{
            " distinct ZPOI.Z_PK as _id",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZDURATION as ZA_ZDURATION",
            categoryNameColumn(),
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES"};

    /**
     * Full POI record: address and contact fields, the owning visit's scheduling columns,
     * description HTML and subject color as ZA_MAINCOLOR. ZVISIT and ZDESCRIPTION must be joined
     * as well, and CITYAREA.ZPARENTREGION is exposed under the alias ZCITYAREA_ZCITY.
     */
    public static final String[] poiFullColumns = new String[]{
            "ZPOI.Z_PK as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZISPRIVATE as ZA_ZISPRIVATE",
            "ZPOI.ZMANUALLYDELETEDFROMTRIP as ZA_ZMANUALLYDELETEDFROMTRIP",
            "ZPOI.ZALREADYSUGGESTED as ZA_ZALREADYSUGGESTED",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZNAME as ZA_ZNAME",
            SqlFragments.pictureColumn() + " as ZA_ZPICTURE",
            "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
            "ZCATEGORY.ZIDMTRIP as ZCATEGORY_ZIDMTRIP",
            "ZPOI.ZSTREET as ZA_ZSTREET",
            "ZPOI.ZHOUSENO as ZA_ZHOUSE_NUMBER",
            "ZCATEGORY.ZNAME as ZCATEGORY_ZNAME",
            "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZPOI.ZPHONE as ZA_ZPHONE",
            "ZPOI.ZCITY as ZA_ZCITY",
            "ZPOI.ZADDRESS as ZA_ZADDRESS",
            "ZPOI.ZHOMEPAGE as ZA_ZHOMEPAGE",
            "ZPOI.ZFAX as ZA_ZFAX",
            "ZPOI.ZZIP as ZA_ZZIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY",
            "ZPOI.ZEMAIL as ZA_ZEMAIL",
            "ZVISIT.Z_PK as ZVISIT_Z_PK",
            "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
            "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
            "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
            "ZVISIT.ZPOI as ZVISIT_ZPOI",
            "ZPOI.Z_PK as _id",
            "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
            "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
            "ZVISIT.ZTRIP as ZVISIT_ZTRIP",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZDESCRIPTION.ZTEXTHTML as ZDESCRIPTION_ZTEXTHTML",
            "ZPOI.ZCREATEDAT as ZA_ZCREATEDAT",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR"
    };

    /**
     * Subject display settings: subject color, symbol and type, plus the ZSUBJECTCONFITEM flags
     * for showing rating and picture. SQLite matches identifiers case-insensitively, so ZSubject
     * here names the same table as ZSUBJECT elsewhere.
     */
    public static final String[] subjectConfigColumns = new String[]{
            "ZSubject.zidmtrip as ZSUBJECT_ZIDMTRIP",
            "ZSubject.ZCOLOR as ZA_MAINCOLOR",
            "ZSubject.ZSYMBOL as ZSYMBOL",
            "ZSubject.ZTYPE as ZTYPE",
            "ZSUBJECTCONFITEM.ZSHOW_RATING as ZSHOW_RATING",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE"};

    /**
     * Static initializers run in textual order, so subjectConfigColumns must stay declared above
     * this field. If it were moved below, it would still be null here, and concatColumns would
     * throw NullPointerException on base.length during class initialization. The result is the six
     * config columns followed by the translated subject name, aliased ZSUBJECT_TRANSLATION.
     */
    public static final String[] subjectColumnsTranslated = concatColumns(subjectConfigColumns, subjectNameColumn());

    /**
     * Eight entries: the six config columns, the translated subject name, then ZSubject.zidmtrip
     * once more as ZSUBJECT_ZIDMTRIP.
     */
    public static final String[] subjectColumnsWithIdmtrip = concatColumns(subjectConfigColumns, subjectNameColumn(), "ZSubject.zidmtrip as ZSUBJECT_ZIDMTRIP");

    /**
     * Visit rows joined to their POI: visit key, day number, period type, order in period, trip
     * and creator, plus POI ids, duration and coordinates. ZA_ZCATEGORY_ZIDMTRIP is filled from
     * ZPOI.ZCATEGORY, the POI's own column, while most other arrays fill the same alias from
     * ZCATEGORY.ZIDMTRIP.
     */
    public static final String[] visitColumns = new String[]{
            "ZVISIT.Z_PK as ZVISIT_Z_PK",
            "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
            "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
            "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
            "ZVISIT.ZTRIP as ZVISIT_ZTRIP",
            "ZVISIT.ZPOI as ZVISIT_ZPOI",
            "ZPOI.Z_PK as _id",
            "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
            "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
            "ZPOI.ZDURATION as ZA_ZDURATION",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZCATEGORY as ZA_ZCATEGORY_ZIDMTRIP",
            categoryNameColumn(),
            "ZVISIT.ZCREATORID as ZVISIT_ZCREATORID"};

    /**
     * Lighter visit list that adds ZVISIT.ZCREATEDAT and the POI's ZIDMTRIP. The category name
     * comes raw from ZCATEGORY.ZNAME, with no translation and no 'not classified' mapping.
     * ZA_ZIDSHARE and ZA_ZIDLOCAL each appear twice, from the same source column.
     */
    public static final String[] visitListColumns = new String[]{
            "ZVISIT.Z_PK as ZVISIT_Z_PK",
            "ZVISIT.ZPOI as ZVISIT_ZPOI",
            "ZPOI.Z_PK as _id",
            "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
            "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
            "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
            "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
            "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
            "ZVISIT.ZTRIP as ZVISIT_ZTRIP",
            "ZPOI.ZDURATION as ZA_ZDURATION",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZCATEGORY.ZNAME as ZCATEGORY_ZNAME",
            "ZVISIT.ZCREATEDAT as ZVISIT_ZCREATEDAT",
            "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
            "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL"};

    /**
     * Trip row projection over ZTRIP alone; each alias repeats its column name, so cursor column
     * names match the ZTRIP schema names.
     */
    public static final String[] tripColumns = new String[]{
            "ZTRIP.Z_PK as Z_PK",
            "ZTRIP.ZCURRENTDAYNUMBER as ZCURRENTDAYNUMBER",
            "ZTRIP.ZENDDATE as ZENDDATE",
            "ZTRIP.ZSTARTDATE as ZSTARTDATE",
            "ZTRIP.ZNAME as ZNAME",
            "ZTRIP.ZSHOULDPUBLISH as ZSHOULDPUBLISH",
            "ZTRIP.ZSHOULDSHARE as ZSHOULDSHARE",
            "ZTRIP.ZSHAREINCLUDENOTES as ZSHAREINCLUDENOTES",
            "ZTRIP.ZSHAREINCLUDEPICTURES as ZSHAREINCLUDEPICTURES",
            "ZTRIP.ZISMAIN as ZISMAIN",
            "ZTRIP.ZWEBPAGE as ZWEBPAGE",
            "ZTRIP.ZUPDATEDAT as ZUPDATEDAT",
            "ZTRIP.ZSHAREDAT as ZSHAREDAT",
            "ZTRIP.ZCREATEDAT as ZCREATEDAT",
            "ZTRIP.ZCURRENTPERIOD as ZCURRENTPERIOD",
            "ZTRIP.ZIDSHARE as ZIDSHARE",
            "ZTRIP.ZISTEMPLATE as ZISTEMPLATE",
            " ZTRIP.ZISACTIVE as ZISACTIVE",
            "ZTRIP.ZDURATION as ZDURATION",
            "ZTRIP.ZIDLOCAL as ZIDLOCAL",
            "ZTRIP.ZGUIDE as ZGUIDE"};

    /**
     * The three identifier forms of a POI (ZIDMTRIP, ZIDSHARE, ZIDLOCAL) plus its local key as
     * _id, with no joins needed beyond ZPOI.
     */
    public static final String[] poiIdColumns = new String[]{"ZPOI.ZIDMTRIP as ZA_ZIDMTRIP", "ZPOI.ZIDSHARE as ZA_ZIDSHARE", "ZPOI.Z_PK as _id", "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL"};

    /**
     * Deleted-object rows read as share id plus object class, each aliased with a ZDELETEDOBJECTS_
     * prefix.
     */
    public static final String[] deletedObjectColumns = new String[]{
            "ZDELETEDOBJECTS.ZOBJECTSHAREID as ZDELETEDOBJECTS_ZOBJECTSHAREID",
            "ZDELETEDOBJECTS.ZOBJECTCLASS as ZDELETEDOBJECTS_ZOBJECTCLASS" };

    /**
     * ZA_HAS_YELP is a correlated subquery. It returns the URL of a ZSOURCE row whose source type
     * is visible and named 'yelp' and whose model type is 'poi' with model id equal to
     * ZPOI.zidmtrip, or NULL when no row matches. There is no ORDER BY, so LIMIT 1 takes whichever
     * matching row SQLite yields first. The query also needs a PICTUREMTRIP join for
     * ZA_ZPICTURE_IDMTRIP.
     */
    public static final String[] poiYelpColumns = new String[]{
            " distinct ZPOI.Z_PK as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
            poiNameColumn(),
            SqlFragments.pictureColumn() + " as ZA_ZPICTURE",
            "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            categoryNameColumn(),
            "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED",
            "ZPOIVISIT.ZTRIP as ZPOIVISIT_ZTRIP",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "(select ZSOURCE.zurl from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP where ZSOURCETYPE.zvisible=1 and ZSOURCETYPE.zname='yelp' and (ZSOURCE.ZMODELTYPE='poi' and  ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP",
            " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
            "ZSUBJECT.ZTYPE as ZTYPE"};

    /**
     * Visit-centred POI projection carrying start time, comments, reservation code, room type and
     * creator id alongside the Yelp subquery. It has no DISTINCT, so a POI with several joined
     * visits gives one row per visit; ZVISIT and PICTUREMTRIP must be joined.
     */
    public static final String[] poiVisitColumns = new String[]{
            "ZPOI.Z_PK as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZRATING as ZA_ZRATING",
            poiNameColumn(),
            SqlFragments.pictureColumn() + " as ZA_ZPICTURE",
            categoryNameColumn(),
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOI.ZSUBJECT as ZA_ZSUBJECT",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZVISIT.ZSTART_TIME as ZVISIT_ZSTART_TIME",
            "ZSUBJECT.ZTYPE as ZTYPE",
            "ZVISIT.ZCOMMENTS as ZVISIT_ZCOMMENTS",
            "ZVISIT.ZRESERVATION_CODE as ZVISIT_ZRESERVATION_CODE",
            "ZVISIT.ZTYPE_OF_ROOM as ZVISIT_ZTYPE_OF_ROOM",
            "PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
            "(select  ZSOURCE.zurl  from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP where ZSOURCETYPE.zvisible=1 and ZSOURCETYPE.zname='yelp' and (ZSOURCE.ZMODELTYPE='poi' and  ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP",
            "ZVISIT.Z_PK as ZVISIT_Z_PK",
            "ZVISIT.ZCREATORID as ZVISIT_ZCREATORID"};

    /**
     * Adds to the visit view the ordering fields (order in period, period type), city-area name,
     * subject color and visited flag, so CITYAREA and ZPOIVISIT must be joined too.
     */
    public static final String[] poiVisitPictureColumns = new String[]{
            "ZPOI.Z_PK as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZRATING as ZA_ZRATING",
            poiNameColumn(),
            SqlFragments.pictureColumn() + " as ZA_ZPICTURE",
            categoryNameColumn(),
            "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
            "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
            "ZPOI.ZSUBJECT as ZA_ZSUBJECT",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
            "ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZVISIT.ZSTART_TIME as ZVISIT_ZSTART_TIME",
            "ZSUBJECT.ZTYPE as ZTYPE",
            "PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
            "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
            "(select  ZSOURCE.zurl  from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP where ZSOURCETYPE.zvisible=1 and ZSOURCETYPE.zname='yelp' and (ZSOURCE.ZMODELTYPE='poi' and  ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP",
            "ZVISIT.Z_PK as ZVISIT_Z_PK",
            " ZVISIT.ZCREATORID as ZVISIT_ZCREATORID"};

    /**
     * ZA_ZPICTURE here is zpicture.zimagefilename taken directly, not wrapped in coalesce. A POI
     * without a matching zpicture row in an outer join therefore reads as NULL rather than an
     * empty string.
     */
    public static final String[] poiPictureColumns = new String[]{
            "ZPOI.Z_PK as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZRATING as ZA_ZRATING",
            poiNameColumn(),
            " zpicture.zimagefilename as ZA_ZPICTURE",
            categoryNameColumn(),
            "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
            "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOI.ZSUBJECT as ZA_ZSUBJECT",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR"};

    /**
     * ZA_ZUSEDINTRIP is computed from the joined visit instead of read from ZPOI.ZUSEDINTRIP: 1
     * when zvisit.z_pk > 0, else 0. With no visit row, z_pk is NULL, NULL > 0 is not true, and the
     * CASE gives 0. The current-period flag also requires the visit's day and period to equal the
     * trip's ZCURRENTDAYNUMBER and ZCURRENTPERIOD: visit day 3 period 1 in a trip at day 3 period
     * 1 gives 1, while day 2 gives 0.
     */
    public static final String[] poiUsedInTripColumns = new String[]{
            " distinct ZPOI.Z_PK as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            " case when zvisit.z_pk>0 then 1 else 0 end as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
            poiNameColumn(),
            SqlFragments.pictureColumn() + " as ZA_ZPICTURE",
            "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            categoryNameColumn(),
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED",
            "ZPOIVISIT.ZTRIP as ZPOIVISIT_ZTRIP",
            "ZPOI.ZFEATURED as ZA_ZFEATURED",
            "coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) as ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
            "ZSUBJECT.ZTYPE as ZTYPE",
            " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
            " case when zvisit.z_pk>0 and zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER and zvisit.zperiodType=ztrip.ZCURRENTPERIOD  then 1 else 0 end as ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
            "(select  ZSOURCE.zurl  from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP where ZSOURCETYPE.zvisible=1 and ZSOURCETYPE.zname='yelp' and (ZSOURCE.ZMODELTYPE='poi' and  ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP",
            coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME") + " as ZCITYAREA_ZNAME",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZVISIT.ZCREATORID AS ZVISIT_ZCREATORID"};

    /**
     * zpoipricecategory.zprice is selected as-is, so a POI with three price categories yields
     * three rows; DISTINCT only removes rows identical in every column.
     */
    public static final String[] poiPriceColumns = new String[]{
            "distinct (ZPOI.Z_PK) as _id",
            "zpoipricecategory.zprice as ZA_ZPRICECAT",
            "ZPOI.ZBOOKINGID as ZA_ZBOOKINGID",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
            poiNameColumn(),
            SqlFragments.pictureColumn() + " as ZA_ZPICTURE",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED",
            "ZPOIVISIT.ZTRIP as ZPOIVISIT_ZTRIP",
            "ZPOI.ZFEATURED as ZA_ZFEATURED",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
            "ZSUBJECT.ZTYPE as ZTYPE",
            " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP"};

    /**
     * Basic listing without city-area, visit or Yelp columns; it needs ZPOI, ZCATEGORY, ZSUBJECT,
     * ZSUBJECTCONFITEM, POITRANSLATION and the picture joins, but not ZPOIVISIT or CITYAREA.
     */
    public static final String[] poiBasicColumns = new String[]{
            "distinct (ZPOI.Z_PK) as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
            poiNameColumn(),
            SqlFragments.pictureColumn() + " as ZA_ZPICTURE",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOI.ZFEATURED as ZA_ZFEATURED",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
            "ZSUBJECT.ZTYPE as ZTYPE"};

    /**
     * Contains the aggregate min(zpoipricecategory.zprice), so the query needs a GROUP BY (for
     * example on ZPOI.Z_PK) to keep one row per POI. Without one, SQLite collapses the whole
     * result into a single row, with the bare columns taken from the row holding the minimum.
     */
    public static final String[] poiMinPriceColumns = new String[]{
            "distinct (ZPOI.Z_PK) as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
            poiNameColumn(),
            SqlFragments.pictureColumn() + " as ZA_ZPICTURE",
            "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            categoryNameColumn(),
            "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED",
            "ZPOIVISIT.ZTRIP as ZPOIVISIT_ZTRIP",
            "ZPOI.ZFEATURED as ZA_ZFEATURED",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
            "ZSUBJECT.ZTYPE as ZTYPE",
            "min(zpoipricecategory.zprice) as ZA_ZPRICECAT",
            "ZPOI.ZBOOKINGID as ZA_ZBOOKINGID",
            " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
            "(select ZSOURCE.zurl from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP where ZSOURCETYPE.zvisible=1 and ZSOURCETYPE.zname='yelp' and (ZSOURCE.ZMODELTYPE='poi' and  ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP"};

    /**
     * The ZSYMBOL expression treats an empty category symbol as missing. Category symbol '' makes
     * NULLIF return NULL, so the subject symbol is used; a non-empty category symbol wins; with
     * both NULL the result is NULL, since no '' fallback is added.
     */
    public static final String[] poiSymbolColumns = new String[]{
            "distinct (ZPOI.Z_PK) as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
            poiNameColumn(),
            SqlFragments.pictureColumn() + " as ZA_ZPICTURE",
            "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            categoryNameColumn(),
            "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED",
            "ZPOIVISIT.ZTRIP as ZPOIVISIT_ZTRIP",
            "ZPOI.ZFEATURED as ZA_ZFEATURED",
            "coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL)  as ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
            "PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
            "(select ZSOURCE.zurl from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP where ZSOURCETYPE.zvisible=1 and ZSOURCETYPE.zname='yelp' and (ZSOURCE.ZMODELTYPE='poi' and  ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP"};

    /**
     * Journal entries read with ZTRIPJOURNALENTRY_-prefixed aliases. The subject symbol and color
     * come from zsubject.ZSBJSMB and zsubject.ZSBJMC, so the FROM part must join zsubject as well
     * as ZJOURNALENTRY.
     */
    public static final String[] journalEntryColumns = new String[]{
            "distinct(ZJOURNALENTRY.Z_PK) as _id",
            "ZJOURNALENTRY.zcreatedat as ZTRIPJOURNALENTRY_ZCREATEDAT",
            "ZJOURNALENTRY.ZTYPE as ZTRIPJOURNALENTRY_ZTYPE",
            "ZJOURNALENTRY.ZIMAGEFILENAME as ZTRIPJOURNALENTRY_ZIMAGEFILENAME",
            "ZJOURNALENTRY.ZTEXT as ZTRIPJOURNALENTRY_ZTEXT",
            "ZJOURNALENTRY.ZPOINAME as ZTRIPJOURNALENTRY_ZPOINAME",
            "ZJOURNALENTRY.ZPOIIDMTRIP as ZTRIPJOURNALENTRY_ZPOIIDMTRIP",
            "ZJOURNALENTRY.ZIDSHARE as ZTRIPJOURNALENTRY_ZIDSHARE",
            "ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK as ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK",
            "ZJOURNALENTRY.ZJOURNAL as ZTRIPJOURNALENTRY_ZJOURNAL",
            "ZJOURNALENTRY.ZLATITUDE as ZTRIPJOURNALENTRY_ZLATITUDE",
            "ZJOURNALENTRY.ZLONGITUDE as ZTRIPJOURNALENTRY_ZLONGITUDE",
            "ZJOURNALENTRY.ZSHAREDAT as ZTRIPJOURNALENTRY_ZSHAREDAT",
            "ZJOURNALENTRY.ZUPDATEDAT as ZTRIPJOURNALENTRY_ZUPDATEDAT",
            "ZJOURNALENTRY.ZPOIIDLOCAL as ZTRIPJOURNALENTRY_ZPOIIDLOCAL",
            "ZJOURNALENTRY.ZSUBJECTIDMTRIP as ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP",
            "ZJOURNALENTRY.ZCATEGORYNAME as ZTRIPJOURNALENTRY_ZIDLOCAL",
            "ZJOURNALENTRY.ZIDLOCAL as ZTRIPJOURNALENTRY_ZIDLOCAL",
            "ZJOURNALENTRY.ZPOIIDSHARE as ZTRIPJOURNALENTRY_ZPOIIDSHARE",
            "ZJOURNALENTRY.ZDATE as ZTRIPJOURNALENTRY_ZDATE",
            " ZJOURNALENTRY.ZCATEGORYNAME as ZTRIPJOURNALENTRY_ZCATEGORYNAME",
            "zsubject.ZSBJSMB as ZTRIPJOURNALENTRY_ZSBJSMB",
            "zsubject.ZSBJMC as ZTRIPJOURNALENTRY_ZSBJMC"};

    /**
     * Full-detail listing that ends with the translated subject name (ZSUBJECT_TRANSLATION). Its
     * category name expression comes from TripClauses.categoryNameColumn() rather than this
     * class's own method, so changes to one do not affect the other.
     */
    public static final String[] poiFullDetailColumns = new String[]{
            "distinct (ZPOI.Z_PK) as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
            poiNameColumn(),
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            SqlFragments.pictureColumn() + " as ZA_ZPICTURE",
            "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            TripClauses.categoryNameColumn(),
            coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME") + " as ZCITYAREA_ZNAME",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED",
            "ZPOIVISIT.ZTRIP as ZPOIVISIT_ZTRIP",
            "ZPOI.ZFEATURED as ZA_ZFEATURED",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
            "ZSUBJECT.ZTYPE as ZTYPE",
            " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
            subjectNameColumn()};

    /**
     * Example: POITRANSLATION.ZNAME NULL and ZPOI.ZNAME 'Museum' gives ZA_ZNAME 'Museum'; both
     * NULL gives ''. Most order clauses below sort on this ZA_ZNAME alias, so a projection used
     * with them must include this column.
     */
    public static String poiNameColumn() {
        // Prefer translation when present, otherwise fall back to raw POI name.
        return coalesceTwo("POITRANSLATION.ZNAME", "ZPOI.ZNAME") +
                " as ZA_ZNAME";
    }

    /**
     * The trailing '' argument means the expression is never NULL, because coalesce returns its
     * first non-NULL argument. Example: coalesceTwo("A.x", "B.y") returns "   coalesce( A.x,B.y,
     * '')".
     */
    public static String coalesceTwo(String col1, String col2) {
        // Arguments are spliced in verbatim as SQL, so they must be column expressions, not values
        // that need quoting.
        return "   coalesce( " + col1 + "," + col2 + ", '')";
    }

    /**
     * Three candidates tried in order, then ''; the arguments are spliced in verbatim like
     * coalesceTwo's.
     */
    public static String coalesceThree(String col1, String col2, String col3) {
        return "   coalesce( " + col1 + "," + col2 + "," + col3 + ", '')";
    }

    /**
     * Builds a coalesce over col1 and any number of further columns. coalesceVarargs("a", "b",
     * "c") gives "   coalesce( a,b,c, '')", and with no extra values it gives "   coalesce( a,
     * '')".
     */
    public static String coalesceVarargs(String col1, String... values) {
        StringBuilder sb = new StringBuilder();
        sb.append("   coalesce( ").append(col1).append(",");
        for (String value : values) {
            // Every column is followed by a comma, and the closing '' supplies the final argument,
            // so no dangling comma reaches the closing parenthesis.
            sb.append(value).append(",");
        }
        sb.append(" '')");
        return sb.toString();
    }

    /**
     * If ZCATEGORY.zname is NULL, the equality test yields NULL rather than true, so the else
     * branch runs and returns the translation or ''.
     */
    public static String categoryNameColumn() {
        // Prefer category translation when present; if category name is "not classified", expose empty string.
        return "case when ZCATEGORY.zname = 'not classified' then '' else" +
                " (" + coalesceTwo("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") + ")" +
                " end as ZCATEGORY_ZNAME";
    }

    /**
     * Needs SUBJECTTRANSLATION and ZSUBJECT in the FROM part. Several static arrays call this
     * method during class initialization.
     */
    public static String subjectNameColumn() {
        return coalesceTwo("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.ZNAME") +
                " as ZSUBJECT_TRANSLATION";
    }

    /**
     * Append a distance expression column when a valid origin is provided.
     * Caller is responsible for ordering or additional clauses.
     */
    public static String[] withDistanceColumn(GeoCoordinate origin, String[] columns) {
        // A null origin returns the very array passed in, not a copy, so later changes to the
        // result also change the caller's array.
        if (origin == null) {
            return columns;
        }
        // Delegates so that the coordinate validity check lives only in the latitude/longitude
        // overload.
        return withDistanceColumns(origin.getLatitude(), origin.getLongitude(), columns);
    }

    /**
     * Append a distance expression column when valid latitude/longitude values are provided.
     * Caller is responsible for ordering or additional clauses.
     */
    public static String[] withDistanceColumns(double latitude, double longitude, String[] columns) {
        // When MapUtils rejects the pair, the input array comes back unchanged, and the cursor
        // will then have no ZA_ZDISTANCE column.
        if (!MapUtils.isValidCoordinate(latitude, longitude)) {
            return columns;
        }
        // One-element array holding the distance expression built by TripUtils from the origin,
        // aliased ZA_ZDISTANCE.
        String[] extra = new String[]{
                TripUtils.buildPoiExpression(latitude, longitude) + " as ZA_ZDISTANCE"
        };
        // The distance column always lands last, after every existing column.
        return concatColumns(columns, extra);
    }

    /**
     * Returns a new array of length base.length + extra.length; neither input array is modified,
     * but the strings are shared. Example: base {a, b} and extra {c} give {a, b, c}. A null base
     * throws NullPointerException at base.length.
     */
    public static String[] concatColumns(String[] base, String... extra) {
        String[] columns = new String[base.length + extra.length];
        // Extra entries fill the tail starting at index base.length. The base copy below fills
        // indices below that, so the two ranges never overlap and the order of the two steps does
        // not matter.
        for (int i = 0; i < extra.length; i++) {
            columns[base.length + i] = extra[i];
        }
        System.arraycopy(base, 0, columns, 0, base.length);
        return columns;
    }

    /**
     * No spaces are added; each entry keeps its own leading spaces. Example: {"a", " b", "c"}
     * gives "a, b,c".
     */
    public static String joinColumns(String[] columns) {
        // Build a comma-separated projection list for a SQL SELECT clause.
        StringBuilder sb = new StringBuilder();
        // For an empty array lastIdx is -1 and the loop never runs, so the result is "".
        final int lastIdx = columns.length - 1;
        for (int i = 0; i < columns.length; i++) {
            final String column = columns[i];
            sb.append(column);
            // Comparing against lastIdx puts a comma between entries only, never after the last
            // one.
            if (i != lastIdx) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Passing a null point and checkGeoFence false means a "distance" sort here gets no distance
     * term, only the name ordering.
     */
    public static String orderClause(String sortedBy, String municipality) {
        // Every other sortedBy value yields the same text as orderByFor.
        return orderClauseWithDistance(sortedBy, null, false, municipality);
    }

    /**
     * geoPoint and checkGeoFence matter only when sortedBy is "distance"; for any other key the
     * result is exactly orderByFor's.
     */
    public static String orderClauseWithDistance(String sortedBy, GeoCoordinate geoPoint, boolean checkGeoFence, String municipality) {
        // Case-insensitive match. A null sortedBy makes equalsIgnoreCase return false, so it takes
        // the non-distance path.
        boolean distanceBased = "distance".equalsIgnoreCase(sortedBy);
        if (distanceBased) {
            StringBuilder st = new StringBuilder();
            // The distance term is used only when checkGeoFence is true and geoPoint is non-null
            // and valid. The && short-circuit keeps isValid from being called on null. The term
            // ends in " desc ," so it slots in ahead of the name ordering.
            String order_by_distance = checkGeoFence && geoPoint != null && geoPoint.isValid() ? TripUtils.buildPoiExpression(geoPoint.getLatitude(), geoPoint.getLongitude()) + " desc ," : "";
            String formatWithDistance = orderByFor(sortedBy, municipality);
            // String.format fills the %s in the distance template. With no term the result is "
            // order by   ZA_ZNAME COLLATE NOCASE  , ZA_ZNAME COLLATE NOCASE ". With a term it is "
            // order by  <expression> desc , ZA_ZNAME ...".
            st.append(String.format(formatWithDistance, order_by_distance));
            // The trailing space keeps any text the caller appends next separated from the clause.
            st.append(" ");
            return st.toString();
        } else return orderByFor(sortedBy, municipality);
    }

    /**
     * Doubles every single quote so the value can sit inside an SQL string literal: "l'Est"
     * becomes "l''Est".
     */
    private static String escapeLiteral(String value) {
        return value.replace("'", "''");
    }

    /**
     * Tries each key in turn, ignoring case, so "NAME" matches "name". A null or unknown key falls
     * through to the last branch: featured first, then popularity rank descending, then name. The
     * "distance" branch returns a template with %s that must pass through String.format before
     * use. Clauses that name ZA_* or ZCITYAREA_ZNAME aliases need them in the projection;
     * "cityArea.name" instead names the translation tables directly, so those must be joined.
     */
    private static String orderByFor(String sortedBy, String municipality) {
        if ("cityArea.name".equalsIgnoreCase(sortedBy))
            return " order by  coalesce( CITYAREATRANSLATION.ZNAME ,  CITYAREA.zname ) COLLATE NOCASE  asc ,ZPOI.ZFEATURED desc, coalesce( POITRANSLATION.ZNAME ,  ZPOI.zname )  COLLATE NOCASE  asc ";
        else if ("distance".equalsIgnoreCase(sortedBy))
            return " order by  %s ZA_ZNAME COLLATE NOCASE  , ZA_ZNAME COLLATE NOCASE ";
        else if ("municipality".equalsIgnoreCase(sortedBy))
            return String.format(" order by coalesce( ZPOI.ZMUNICIPALITY ," + "'%s') COLLATE NOCASE asc ", escapeLiteral(AppUtils.emptyIfNull(municipality)));

        else if ("name".equalsIgnoreCase(sortedBy))
            return " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";

        else if ("popularityRank".equalsIgnoreCase(sortedBy)) {
            // The direction is fixed to " desc " here and in the final else, so featured POIs come
            // first and then higher ZA_ZPOPULARITYRANK values. The "price" branch likewise always
            // sorts ZA_ZPRICERANGE descending.
            return String.format(" order by ZPOI.ZFEATURED desc,ZA_ZPOPULARITYRANK %s , ZA_ZNAME COLLATE NOCASE asc ", " desc ");
        } else if ("price".equalsIgnoreCase(sortedBy))
            return String.format(" order by ZA_ZPRICERANGE %s ," + " ZA_ZNAME COLLATE NOCASE asc ", " desc ");
        else if ("subject.name".equalsIgnoreCase(sortedBy))
            return " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";
        else if ("trip_dates".equalsIgnoreCase(sortedBy))
            return " order by ZA_ZNAME COLLATE NOCASE ";
        else if ("ac_date".equalsIgnoreCase(sortedBy))
            return " order by ZA_ZNAME COLLATE NOCASE ";
        else if ("municipality_header".equalsIgnoreCase(sortedBy))
            return " group by  ZA_ZMUNICIPALITY order by ZA_ZMUNICIPALITY COLLATE NOCASE asc ";

        else if ("cityArea.name_header".equalsIgnoreCase(sortedBy))
            return " group by ZCITYAREA_ZNAME  order by ZCITYAREA_ZNAME COLLATE NOCASE  asc ";
        else
            return String.format(" order by ZPOI.ZFEATURED desc,ZA_ZPOPULARITYRANK %s , ZA_ZNAME COLLATE NOCASE asc ", " desc ");
    }

    /**
     * Order clause whose popularity and price direction is chosen by the caller;
     * distance sorting gets no distance expression.
     */
    public static String orderByWithDirection(String sortedBy, String municipality, boolean ascending) {
        // Unlike orderClauseWithDistance, a distance sort here never gets a distance expression:
        // %s in the template is always replaced by "".
        boolean distanceBased = "distance".equalsIgnoreCase(sortedBy);
        if (distanceBased) {
            StringBuilder st = new StringBuilder();
            String formatWithDistance = orderByFor(sortedBy, municipality);
            st.append(String.format(formatWithDistance, ""));
            st.append(" ");
            return st.toString();
        }

        // For "municipality", NULL ZPOI.ZMUNICIPALITY values sort as if they held the given
        // municipality. With "Bergen" the clause becomes " order by coalesce( ZPOI.ZMUNICIPALITY
        // ,'Bergen') COLLATE NOCASE asc ", and the value passes through AppUtils.emptyIfNull and
        // escapeLiteral first. The two *_header keys return a GROUP BY followed by an ORDER BY,
        // giving one row per municipality or city area, so the caller must not add a GROUP BY of
        // its own.
        if ("cityArea.name".equalsIgnoreCase(sortedBy))
            return " order by  coalesce( CITYAREATRANSLATION.ZNAME ,  CITYAREA.zname ) COLLATE NOCASE  asc ,ZPOI.ZFEATURED desc, coalesce( POITRANSLATION.ZNAME ,  ZPOI.zname )  COLLATE NOCASE  asc ";
        else if ("distance".equalsIgnoreCase(sortedBy))
            return " order by  %s ZA_ZNAME COLLATE NOCASE  , ZA_ZNAME COLLATE NOCASE ";
        else if ("municipality".equalsIgnoreCase(sortedBy))
            return String.format(" order by coalesce( ZPOI.ZMUNICIPALITY ," + "'%s') COLLATE NOCASE asc ", escapeLiteral(AppUtils.emptyIfNull(municipality)));

        else if ("name".equalsIgnoreCase(sortedBy))
            return " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";

        else if ("popularityRank".equalsIgnoreCase(sortedBy)) {
            // ascending true inserts " asc " and false inserts " desc ", so false reproduces
            // orderByFor's popularity ordering. The "price" branch and the final else use the same
            // choice, so a null or unknown sortedBy also follows ascending.
            return String.format(" order by ZPOI.ZFEATURED desc,ZA_ZPOPULARITYRANK %s , ZA_ZNAME COLLATE NOCASE asc ", !ascending ? " desc " : " asc ");
        } else if ("price".equalsIgnoreCase(sortedBy))
            return String.format(" order by ZA_ZPRICERANGE %s ," + " ZA_ZNAME COLLATE NOCASE asc ", !ascending ? " desc " : " asc ");
        else if ("subject.name".equalsIgnoreCase(sortedBy))
            return " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";
        else if ("trip_dates".equalsIgnoreCase(sortedBy))
            return " order by ZA_ZNAME COLLATE NOCASE ";
        else if ("ac_date".equalsIgnoreCase(sortedBy))
            return " order by ZA_ZNAME COLLATE NOCASE ";
        else if ("municipality_header".equalsIgnoreCase(sortedBy))
            return " group by  ZA_ZMUNICIPALITY order by ZA_ZMUNICIPALITY COLLATE NOCASE asc ";

        else if ("cityArea.name_header".equalsIgnoreCase(sortedBy))
            return " group by ZCITYAREA_ZNAME  order by ZCITYAREA_ZNAME COLLATE NOCASE  asc ";
        else
            return String.format(" order by ZPOI.ZFEATURED desc,ZA_ZPOPULARITYRANK %s , ZA_ZNAME COLLATE NOCASE asc ", !ascending ? " desc " : " asc ");
    }

}
