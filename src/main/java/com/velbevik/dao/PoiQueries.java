/*
 * Reads POIs, subjects, pictures and bounding boxes of the selected guide (zguide.zisselected=1)
 * from the app database. It turns each row into something the map can draw: f items made by
 * BaseMapView.createItem or createTapItem, Google Maps MarkerOptions, a single Poi, or a bare
 * Cursor handed back to the caller. Most queries share one chain of language joins that picks a
 * LANGUAGE row for translated names, and many splice the four bounding-box doubles straight into
 * the WHERE text. Loader methods report failures through AndroidUtils.reportException, close their
 * cursor in finally and still return the caller's list as far as it was filled, while
 * Cursor-returning methods leave closing to the caller and yield null on failure. Most row values
 * are read by column position, so a projection array and the getter indices below it must change
 * together.
 */
package com.velbevik.dao;

import android.database.Cursor;
import android.graphics.Color;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.model.TripClauses;
import com.velbevik.model.Poi;
import com.velbevik.osm.airport.AirportGate;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;

import org.mapsforge.android.maps.c.f;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries that load POIs, subjects and bounding boxes for the map.
 */
public final class PoiQueries {

    /**
     * Same as the five-argument overload with a null subject list, so no subject clause is added
     * and every subject shown on the map passes along with the favourites.
     */
    public static List<f> loadPoisInArea(
            BoundingBox boundingBox,
            List<f> resultList,
            BaseMapView baseMapView,
            Database mDb) {
        return loadPoisInArea(boundingBox, resultList, baseMapView, null, mDb);
    }

    /** As above; with subjectIds, the places outside the favourites are only those of these subjects. */
    public static List<f> loadPoisInArea(
            BoundingBox boundingBox,
            List<f> resultList,
            BaseMapView baseMapView,
            List<Integer> subjectIds,
            Database mDb) {

        Cursor cursor = null;
        // Holds one bound argument per subject id; a null list gives length zero, so the loop
        // below never touches subjectIds.
        String[] subjectArgs = new String[subjectIds == null ? 0 : subjectIds.size()];
        StringBuilder subjectClause = new StringBuilder();
        // Adds one placeholder per id after an opening IN; for subjectIds [4, 9] the arguments
        // become "4" and "9" and the clause reads AND zsubject.zidmtrip IN (?,?) once closed
        // below.
        for (int i = 0; i < subjectArgs.length; i++) {
            subjectArgs[i] = String.valueOf(subjectIds.get(i));
            subjectClause.append(i == 0 ? "AND zsubject.zidmtrip IN (?" : ",?");
        }
        // Closes the IN list when there were ids. An empty but non-null list adds AND 0 instead,
        // which makes the non-favourite branch always false so only favourites load; a null list
        // adds nothing.
        if (subjectArgs.length > 0) subjectClause.append(") ");
        else if (subjectIds != null) subjectClause.append("AND 0 ");

        try {
            // The box edges are concatenated into the SQL as Java double text, and SQL BETWEEN is
            // inclusive at both ends, so a POI lying exactly on an edge is kept.
            double minLongitudeDouble = boundingBox.minLongitude;
            double maxLongitudeDouble = boundingBox.maxLongitude;
            double minLatitudeDouble = boundingBox.minLatitude;
            double maxLatitudeDouble = boundingBox.maxLatitude;

            // Walks from zguide through its cities to their POIs, subjects and subject config
            // items. Favourite POIs pass on the zfavorite test alone, whatever their subject,
            // flags or position; other POIs need ZSHOW_ON_MAP=1, the optional subject clause,
            // ZISACTIVE=1, a ZHIDDEN that is not 1 (null counts as 0) and coordinates inside the
            // box. The ids are bound through subjectArgs, whose length matches the ? count, and
            // rows come back by popularity rank, highest first.
            cursor = mDb.query(
                    "zguide",
                    " left join zcity city on zguide.zidmtrip=city.zguide "
                            + " left join zpoi on zpoi.zcity=city.zidmtrip "
                            + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                            + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                            + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                            // LANGUAGE is the device language when the guide offers it, else the guide's default language
                            + " left join ZLANGUAGE LANGUAGE on case when "
                            + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( "
                            + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP"),
                    new String[]{
                            "ZPOI.z_pk",
                            "ZPOI.zlatitude",
                            "ZPOI.zlongitude",
                            "zsubject.zidmtrip",
                            TripQueries.poiNameColumn(),
                            "ZPOI.zrating",
                            "ZSubject.ZCOLOR",
                            "zsubject.ZSYMBOL",
                            "ZSUBJECTCONFITEM.ZSHOW_RATING",
                            "zsubject.Ztype"
                    },
                    " zguide.zisselected=1 " +
                            " AND (zpoi.zfavorite=1 OR " +
                            "( ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1 " + subjectClause +
                            "AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                            "AND (ZPOI.zlongitude BETWEEN " + minLongitudeDouble + " AND " + maxLongitudeDouble + ") " +
                            "AND (ZPOI.zlatitude BETWEEN " + minLatitudeDouble + " AND " + maxLatitudeDouble + ")) " +
                            ") ",
                    subjectArgs,
                    "ZPOI.zpopularityrank DESC ");

            // A null cursor simply ends the loop, leaving the list as it came.
            while (cursor != null && cursor.moveToNext()) {
                AirportGate poi = new AirportGate();
                poi.poiId = cursor.getInt(0);
                // Rating sits at position 5 because the name column occupies position 4 in this
                // projection.
                poi.rating = cursor.getFloat(5);
                int subjectId = cursor.getInt(3);
                // Only rows with a positive subject id become items; any other value is dropped.
                if (subjectId > 0) {

                    double lt = cursor.getDouble(1);
                    double ln = cursor.getDouble(2);

                    // Rows whose coordinates MapUtils rejects are skipped with continue, which
                    // also covers favourites, since the SQL lets them through without any box
                    // test.
                    if (!MapUtils.isValidCoordinate(lt, ln)) {
                        continue;
                    }

                    poi.category = subjectId;

                    // priority takes the subject colour through parseColorSafe, description the
                    // ZSYMBOL text, visible whether ZSHOW_RATING equals 1, and subjectType the
                    // subject's Ztype; these fields carry those values whatever their names
                    // suggest.
                    poi.priority = AndroidUtils.parseColorSafe(cursor.getString(6));
                    poi.description = cursor.getString(7);
                    poi.visible = (cursor.getInt(8) == 1);
                    poi.subjectType = cursor.getString(9);
                    f marker;
                    poi.setLatitude(lt);
                    poi.setLongitude(ln);

                    // createItem turns the filled AirportGate into the map item; contains compares
                    // by equals against what is already in the list, so an item equal to one left
                    // from an earlier call with the same list is not added again.
                    marker = baseMapView.createItem(poi);
                    if (resultList.contains(marker)) {

                    } else {
                        resultList.add(marker);
                    }
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including one raised inside createItem, is reported without being
            // rethrown, and the caller receives the list as filled up to that row.
            AndroidUtils.reportException(e, false);
        } finally {
            // Runs on every path, including after a failed query or row read, so the cursor is
            // always passed to closeCursor.
            AndroidUtils.closeCursor(cursor);
        }
        return resultList;
    }

    /**
     * For each subject id, loads up to ten of its most popular active, non-hidden POIs inside the
     * box from the selected guide and adds map items for them. An empty subjects list runs no
     * query and returns resultList unchanged; a null list throws at isEmpty inside the try and
     * ends in the catch block. Unlike loadPoisInArea, favourites get no separate pass, and each
     * item carries the POI's favourite flag instead.
     */
    public static List<f> loadPoisBySubjects(BoundingBox boundingBox, List<f> resultList, BaseMapView baseMapView, ArrayList<Integer> subjects, Database mDb) {

        String query;

        Cursor cursor = null;

        try {
            // True only for an empty list; cursor then stays null and the read loop below does
            // nothing.
            boolean isPickSubject = subjects.isEmpty() ? true : false;

            if (!isPickSubject) {
                double minLongitudeDouble = boundingBox.minLongitude;
                double maxLongitudeDouble = boundingBox.maxLongitude;
                double minLatitudeDouble = boundingBox.minLatitude;
                double maxLatitudeDouble = boundingBox.maxLatitude;

                // Template for one subject, with %d filled by String.format. Each SELECT sits
                // inside SELECT * FROM ( ... ) so its own ORDER BY and LIMIT 10 apply per subject
                // before the parts are joined. The symbol prefers the POI category's symbol and
                // falls back to the subject's when that is null or empty, via NULLIF and coalesce.
                // This projection has no name column, so rating is at 4, colour 5, symbol 6,
                // show-rating 7, type 8 and ZFAVORITE 9.
                query = " SELECT * FROM ( " +
                        "SELECT ZPOI.z_pk" +
                        ",ZPOI.zlatitude" +
                        ",ZPOI.zlongitude" +
                        ",zsubject.zidmtrip" +
                        ", ZPOI.zrating" +
                        ",zsubject.ZCOLOR" +
                        ",coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) " +
                        ",ZSUBJECTCONFITEM.ZSHOW_RATING" +
                        ",zsubject.Ztype,ZPOI.ZFAVORITE" +
                        " FROM zsubject " +
                        " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
                        " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
                        " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                        " left join zpoi on zpoi.zcity=city.zidmtrip " +
                        " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                        " WHERE  ( ZSubject.zidmtrip=%d)" +
                        " AND zguide.zisselected=1 " +
                        " AND ZPOI.zsubject=zsubject.zidmtrip " +
                        " AND ( ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                        " AND (ZPOI.zlongitude BETWEEN " + minLongitudeDouble + " AND " + maxLongitudeDouble + ")" +
                        " AND (ZPOI.zlatitude BETWEEN " + minLatitudeDouble + " AND " + maxLatitudeDouble + "))" +
                        "  ORDER BY ZPOI.zpopularityrank  DESC LIMIT 10) ";

                String where = "";
                // Joins one formatted template per subject with union between them: subjects [3,
                // 7] give template(3) union template(7), and union also drops rows identical
                // across the parts. The loop ends early once baseMapView is null or its n()
                // returns true.
                for (int i = 0; i < subjects.size() && baseMapView != null && !baseMapView.n(); i++) {
                    where += String.format(query, subjects.get(i));
                    if (i < subjects.size() - 1)
                        where += " union ";
                }

                // No arguments are bound, because the subject ids and box values are already in
                // the text.
                cursor = mDb.rawQuery(where, null);
            }

            // cursor stays null when subjects was empty, so this loop is skipped.
            while (cursor != null && cursor.moveToNext()) {
                // Checked for every row: once baseMapView is null or n() returns true, the items
                // gathered so far are returned, and the finally block still closes the cursor.
                if (baseMapView == null || baseMapView.n()) {
                    return resultList;
                }
                AirportGate poi = new AirportGate();
                poi.poiId = cursor.getInt(0);
                // Position 4 here, one lower than in loadPoisInArea, because this projection has
                // no name column.
                poi.rating = cursor.getFloat(4);
                int subjectId = cursor.getInt(3);
                if (subjectId > 0) {

                    double lt = cursor.getDouble(1);
                    double ln = cursor.getDouble(2);

                    // Rows with coordinates MapUtils rejects are skipped before any item is made.
                    if (!MapUtils.isValidCoordinate(lt, ln)) {
                        continue;
                    }

                    poi.category = subjectId;

                    poi.priority = AndroidUtils.parseColorSafe(cursor.getString(5));
                    poi.description = cursor.getString(6);
                    // visible follows ZSHOW_RATING, as in loadPoisInArea.
                    poi.visible = cursor.getInt(7) == 1 ? true : false;
                    poi.subjectType = cursor.getString(8);
                    // favorite is true only when ZFAVORITE reads as exactly 1.
                    poi.favorite = (cursor.getInt(9) == 1);
                    poi.setLatitude(lt);
                    poi.setLongitude(ln);

                    f marker = baseMapView.createItem(poi);


                    // An item equal to one already in the list is not added a second time.
                    if (resultList.contains(marker)) {

                    } else {
                        resultList.add(marker);
                    }


                }
            }
        } catch (Throwable e) {
            // Failures such as a null subjects list or an SQL error are reported, and the partly
            // filled list is returned.
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return resultList;
    }

    /**
     * Builds the same per-subject union as loadPoisBySubjects but returns the open cursor instead
     * of making items, leaving the caller to read and close it. Returns null for an empty subjects
     * list or when building or running the query throws. This query also requires
     * zsubject.zisactive=1, uses only the subject symbol, and drops POIs whose latitude or
     * longitude is exactly 0.
     */
    public static Cursor queryPoisBySubjects(BoundingBox boundingBox, ArrayList<Integer> subjects, Database mDb) {
        String query;

        Cursor cursor = null;

        try {
            boolean isPickSubject = subjects.isEmpty() ? true : false;

            // An empty list returns null at once, before any SQL is built.
            if (isPickSubject) {
                return null;
            }

            double minLongitudeDouble = boundingBox.minLongitude;
            double maxLongitudeDouble = boundingBox.maxLongitude;
            double minLatitudeDouble = boundingBox.minLatitude;
            double maxLatitudeDouble = boundingBox.maxLatitude;

            // One SELECT per subject, with %d replaced by the id; the wrapping SELECT * FROM ( ...
            // ) keeps ORDER BY and LIMIT 10 local to that subject. Positions: 0 pk, 1 latitude, 2
            // longitude, 3 subject id, 4 rating, 5 colour, 6 symbol, 7 show-rating flag, 8 type, 9
            // favourite.
            query = " SELECT * FROM ( " +
                    " SELECT ZPOI.z_pk" +
                    ",ZPOI.zlatitude" +
                    ",ZPOI.zlongitude" +
                    ",zsubject.zidmtrip" +
                    ", ZPOI.zrating" +
                    ",zsubject.ZCOLOR" +
                    ",zsubject.ZSYMBOL" +
                    ",ZSUBJECTCONFITEM.ZSHOW_RATING" +
                    ",zsubject.Ztype,ZPOI.ZFAVORITE " +
                    " FROM zsubject " +
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
                    " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip " +
                    " WHERE  zsubject.zisactive=1 AND zguide.zisselected=1 " +
                    " AND ( ZSubject.zidmtrip=%d) " +
                    " AND ZPOI.zsubject=zsubject.zidmtrip" +
                    " AND ( ZPOI.ZISACTIVE=1 " +
                    " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " AND (ZPOI.zlatitude!=0 AND ZPOI.zlongitude!=0 ) " +
                    " AND (ZPOI.zlongitude BETWEEN " + minLongitudeDouble + " AND " + maxLongitudeDouble + ")" +
                    " AND (ZPOI.zlatitude BETWEEN " + minLatitudeDouble + " AND " + maxLatitudeDouble + "))" +
                    " ORDER BY ZPOI.zpopularityrank DESC LIMIT 10) ";

            String where = "";

            // Joins one formatted part per subject with union; this loop never stops early, so
            // every subject in the list is included.
            for (int i = 0; i < subjects.size(); i++) {
                where += String.format(query, subjects.get(i));
                if (i < subjects.size() - 1)
                    where += " union ";
            }

            cursor = mDb.rawQuery(where, null);

        } catch (Throwable e) {
            // If formatting or rawQuery throws, cursor is still null and null is returned; nothing
            // is closed here because a cursor that was opened belongs to the caller.
            AndroidUtils.reportException(e, false);
        }
        return cursor;
    }

    /**
     * Loads the POIs of the one subject pickSubject that lie inside the box, are active and not
     * hidden, and whose category has ZISSELECTED=1, adding one item per row. Nothing is queried
     * when pickSubject is 0 or less, and the list then comes back unchanged. subjects is read only
     * to decide whether ZCATEGORY is joined, and isFavoriteListing only to add a row limit.
     */
    public static List<f> loadSubjectPois(BoundingBox boundingBox, int pickSubject, List<f> resultList, ArrayList<Integer> subjects, BaseMapView baseMapView, boolean isFavoriteListing, TripDao tripDao) {


        Cursor cursor = null;

        try {
            double minLongitudeDouble = boundingBox.minLongitude;
            double maxLongitudeDouble = boundingBox.maxLongitude;
            double minLatitudeDouble = boundingBox.minLatitude;
            double maxLatitudeDouble = boundingBox.maxLatitude;

            // A pickSubject of 0 or less skips the query, leaving cursor null and the list
            // unchanged.
            if (pickSubject > 0) {

                // Joins subject to its config items, to guides sharing that config, to their
                // cities and to those cities' POIs. Because AND binds before OR in its ON clause,
                // LANGUAGEDEFAULT is the guide's default-language row when its config item exists,
                // otherwise the default language of the first 'app' guide's config. ZCATEGORY is
                // joined only when subjects is non-null and non-empty. pickSubject and the box are
                // concatenated, so no arguments are bound; with isFavoriteListing the ordering
                // text gains LIMIT 10.
                cursor = tripDao.query("ZSUBJECT"
                        , new StringBuilder(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                                + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                                + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                                + " left join zpoi on zpoi.zcity=city.zidmtrip "
                                + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                                + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                                // LANGUAGE is the device language when the guide offers it, else the guide's default language
                                + " left join ZLANGUAGE LANGUAGE on case when "
                                + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( "
                                + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                                + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
                                .append(SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP"))
                                .append((subjects != null && !subjects.isEmpty()) ?
                                        " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                                        : "").toString(),
                        new String[]{"ZPOI.z_pk", "ZPOI.zlatitude", "ZPOI.zlongitude", "zsubject.zidmtrip", "ZSubject.ZCOLOR", "zsubject.ZSYMBOL", TripQueries.poiNameColumn(), "ZPOI.zrating", "ZSUBJECTCONFITEM.ZSHOW_PICTURE", "zsubject.ztype"},

                        " zguide.zisselected=1 AND zsubject.zidmtrip = " + pickSubject
                                + " AND zpoi.zsubject=zsubject.zidmtrip  and zcategory.ZISSELECTED=1 "
                                + " AND ( ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                                + " AND (ZPOI.zlongitude BETWEEN " + minLongitudeDouble + " AND " + maxLongitudeDouble + ")"
                                + " AND (ZPOI.zlatitude BETWEEN " + minLatitudeDouble + " AND " + maxLatitudeDouble + ")) ",
                        new String[0],
                        new StringBuilder("ZPOI.zpopularityrank DESC ").append(isFavoriteListing ? " LIMIT 10" : "").toString());


                // Positions: 0 pk, 1 latitude, 2 longitude, 3 subject id, 4 colour, 5 symbol, 6
                // name, 7 rating, 8 ZSHOW_PICTURE, 9 type, an order unlike the other loaders.
                while (cursor != null && cursor.moveToNext()) {

                    // Once baseMapView.n() returns true, the items built so far are returned and
                    // finally closes the cursor; a null baseMapView throws here and ends in the
                    // catch block.
                    if (baseMapView.n()) {
                        return resultList;
                    }

                    // Coordinates go to the constructor as read; only the SQL box test limits
                    // them.
                    AirportGate poi = new AirportGate(cursor.getDouble(1), cursor.getDouble(2));
                    poi.poiId = cursor.getInt(0);

                    poi.name = cursor.getString(6);
                    poi.rating = cursor.getFloat(7);
                    int subjectId = cursor.getInt(3);
                    // Rows without a positive subject id are left out.
                    if (subjectId > 0) {


                        poi.category = subjectId;

                        poi.priority = AndroidUtils.parseColorSafe(cursor.getString(4));
                        poi.subjectType = cursor.getString(9);
                        poi.description = cursor.getString(5);
                        // Here visible follows ZSHOW_PICTURE at position 8, not ZSHOW_RATING as in
                        // the area loaders.
                        poi.visible = cursor.getInt(8) == 1 ? true : false;

                        // Every qualifying row adds an item; unlike the area loaders, there is no
                        // contains check.
                        resultList.add(baseMapView.createItem(poi));

                    }


                }
            }

        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return resultList;
    }

    /**
     * Adds one Google Maps marker with the shared icon per POI of a subject, or per favourite POI
     * of the selected guide when isFavoriteListing is true. Returns the last row's marker when
     * isMapPoi is positive; otherwise it returns null, as it also does for a negative
     * selectedSubjectId or after a failure. selectedSubjectId is unboxed by the first comparison,
     * so a null there throws before the try.
     */
    public static MarkerOptions makeSubjectMarker(Integer selectedSubjectId, ArrayList<MarkerOptions> resultList, boolean isFavoriteListing, BitmapDescriptor icon, int isMapPoi, TripDao tripDao) {

        // Negative ids return before any query; zero still runs it.
        if (selectedSubjectId < 0) {
            return null;
        }
        Cursor cursor = null;

        MarkerOptions mapMarker = null;

        try {
            // No bounding box here. The where clause keeps active, non-hidden POIs of the selected
            // guide, uses zfavorite=1 in place of the subject test when isFavoriteListing is set,
            // and drops only POIs whose latitude and longitude are both 0. Rows come back by
            // popularity rank, highest first. Positions: 0 pk, 1 latitude, 2 longitude, 3 subject
            // id, 4 name, 5 rating, 6 favourite, 7 rank, 8 colour, 9 symbol.
            cursor = tripDao.query("ZSUBJECT",
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                            + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                            + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                            + " left join zpoi on zpoi.zcity=city.zidmtrip "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                            + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                            // LANGUAGE is the device language when the guide offers it, else the guide's default language
                            + " left join ZLANGUAGE LANGUAGE on case when "
                            + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( "
                            + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")

                    , new String[]{"ZPOI.z_pk", "ZPOI.zlatitude", "ZPOI.zlongitude", "zsubject.zidmtrip", TripQueries.poiNameColumn(), "ZPOI.zrating", "ZPOI.zfavorite", "ZPOI.zpopularityrank", "ZSubject.ZCOLOR", "zsubject.ZSYMBOL"},
                    new StringBuilder(" zguide.zisselected=1 AND ZPOI.zsubject=zsubject.zidmtrip")
                            .append(isFavoriteListing ? " AND ZPOI.zfavorite=1 " : " AND zsubject.zidmtrip =" + selectedSubjectId)
                            .append(" AND ( ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND (ZPOI.zlatitude!=0 OR ZPOI.zlongitude!=0 ) ) ").toString(),
                    new String[0],
                    "ZPOI.zpopularityrank desc");

            while (cursor != null && cursor.moveToNext()) {


                // The title is the POI name, and the snippet packs five comma-separated values in
                // this order: pk, rating, subject id, parsed subject colour and symbol. A POI with
                // pk 12, rating 4.5, subject 3 and symbol cafe gives 12,4.5,3,<colour>,cafe, where
                // <colour> is what parseColorSafe returns, so any reader must split on commas in
                // that order.
                MarkerOptions poiMarker = new MarkerOptions().position(new LatLng(cursor.getDouble(1), cursor.getDouble(2))).icon(icon).snippet(cursor.getInt(0) + "," + cursor.getFloat(5) + "," + cursor.getInt(3) + "," + AndroidUtils.parseColorSafe(cursor.getString(8)) + "," + cursor.getString(9)).title(cursor.getString(4));
                // Each row overwrites mapMarker, so with isMapPoi above zero the returned marker
                // is the last row's, the POI with the lowest popularity rank in this ordering.
                if (isMapPoi > 0 && poiMarker != null) {
                    mapMarker = poiMarker;
                }

                // Every row's marker is added to the list, whatever isMapPoi is.
                resultList.add(poiMarker);
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            // On failure, markers already added stay in resultList but the method returns null.
            return null;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return mapMarker;
    }

    /**
     * Adds one marker with the given icon, and no title or snippet, for each picture of the
     * selected guide whose zidmtrip is 0.
     */
    public static void loadPictureMarkers(ArrayList<MarkerOptions> resultList, BitmapDescriptor icon, TripDao tripDao) {


        Cursor cursor = null;
        try {

            // The bare zpicture.zguide term at the end is true when that value is non-zero and not
            // null, since SQLite tests a bare expression that way.
            cursor = tripDao.rawQuery(" SELECT zpicture.zlatitude,zpicture.zlongitude FROM zpicture" +
                    " LEFT JOIN zguide ON zguide.zidmtrip=zpicture.zguide" +
                    " WHERE  zguide.zisselected=1" +
                    " AND zpicture.zidmtrip=0" +
                    " AND zpicture.zguide "
                    , null);
            while (cursor != null && cursor.moveToNext()) {

                // Position 0 is latitude and 1 longitude, as selected.
                resultList.add(new MarkerOptions().position(new LatLng(cursor.getDouble(0), cursor.getDouble(1))).icon(icon));

            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    /**
     * Loads every favourite POI of the selected guide that is active and not hidden, with no
     * bounding box, ordered by popularity rank, and adds one item per row with a positive subject
     * id.
     */
    public static List<f> loadFavoritePois(List<f> resultList, BaseMapView baseMapView, Database mDb) {


        Cursor cursor = null;

        try {

            // zsubject and its config item are joined after the language and translation joins.
            // Positions: 0 pk, 1 latitude, 2 longitude, 3 subject id, 4 name, 5 rating, 6
            // favourite, 7 rank, 8 colour, 9 symbol, 10 ZSHOW_PICTURE, 11 type.
            cursor = mDb.query("ZGUIDE",
                    " left join zcity city on zguide.zidmtrip=city.zguide "
                            + " left join zpoi on zpoi.zcity=city.zidmtrip "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                            + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                            // LANGUAGE is the device language when the guide offers it, else the guide's default language
                            + " left join ZLANGUAGE LANGUAGE on case when "
                            + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( "
                            + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
                            + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                            + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "


                    , new String[]{
                            "ZPOI.z_pk",
                            "ZPOI.zlatitude",
                            "ZPOI.zlongitude",
                            "zsubject.zidmtrip",
                            TripQueries.poiNameColumn(),
                            "ZPOI.zrating",
                            "ZPOI.zfavorite",
                            "ZPOI.zpopularityrank",
                            "ZSubject.ZCOLOR",
                            "zsubject.ZSYMBOL",
                            "ZSUBJECTCONFITEM.ZSHOW_PICTURE",
                            "zsubject.ztype"},
                    " zguide.zisselected=1 " +
                            " AND ( ZPOI.zfavorite=1" +
                            " AND ZPOI.ZISACTIVE=1 " +
                            "AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                            ") ", new String[0],
                    "ZPOI.zpopularityrank desc");

            while (cursor != null && cursor.moveToNext()) {

                // Coordinates from positions 1 and 2 go to the constructor as read; no box applies
                // in this query.
                AirportGate poi = new AirportGate(cursor.getDouble(1), cursor.getDouble(2));
                poi.poiId = cursor.getInt(0);
                poi.name = cursor.getString(4);
                poi.rating = cursor.getFloat(5);
                int subjectId = cursor.getInt(3);
                if (subjectId > 0) {

                    poi.category = subjectId;

                    poi.priority = AndroidUtils.parseColorSafe(cursor.getString(8));
                    poi.subjectType = cursor.getString(11);
                    poi.description = cursor.getString(9);
                    // description gets the symbol at position 9, and visible follows ZSHOW_PICTURE
                    // at position 10.
                    poi.visible = cursor.getInt(10) == 1 ? true : false;

                    // There is no contains check, so each qualifying row adds an item.
                    resultList.add(baseMapView.createItem(poi));


                }
            }
        } catch (Throwable e) {
            // Failures are reported, and the list is returned as filled so far.
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return resultList;
    }

    /**
     * Returns one Poi with name, position, subject data, category name, picture and a source link
     * for the active POI whose ZPOI.z_pk equals idMTrip. It returns null when no such row exists
     * or anything fails. The zguide join on zisselected=1 does not depend on the POI, so it pairs
     * the POI with the selected guide for the language joins, and only the first row is read.
     * Columns are read by alias through getColumnIndex, so the select order may change, but every
     * alias read below must stay present.
     */
    public static Poi loadPoiDetail(int idMTrip, TripDao tripDao) {

        Cursor cursor = null;
        try {
            // idMTrip is concatenated into the WHERE text. ZA_HAS_YELP holds the URL of the first
            // source attached to this POI whose visible source type is named yelp, or null when
            // there is none. The reads of ZA_ZNAME and ZCATEGORY_ZNAME below depend on
            // TripQueries.poiNameColumn and TripClauses.categoryNameColumn producing those
            // aliases.
            cursor = tripDao.rawQuery(" SELECT ZPOI.Z_PK AS _id, ZPOI.ZRATING AS ZA_ZRATING, ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING," +
                            " zsubject.zcolor AS ZA_MAINCOLOR, ZSUBJECT.ZSYMBOL AS ZSYMBOL, ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP," +
                            " ZPOI.ZLATITUDE AS ZA_ZLATITUDE, ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE, " +
                            TripQueries.poiNameColumn() + ", " + SqlFragments.pictureColumn() + " AS ZA_ZPICTURE, PICTUREMTRIP.zidmtrip AS ZA_ZPICTURE_IDMTRIP, " +
                            TripClauses.categoryNameColumn() +
                            ", (select ZSOURCE.zurl FROM zsource LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE  ZSOURCETYPE.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) LIMIT 1 ) AS ZA_HAS_YELP" +
                            " FROM ZPOI " +
                            " left join zguide on zguide.zisselected=1 " +
                            " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                            " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                            " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                            " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
                            " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                            " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
                            // LANGUAGE is the device language when the guide offers it, else the guide's default language
                            " left join ZLANGUAGE LANGUAGE on case when " +
                            " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( " +
                            " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                            " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                            SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                            SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") +
                            SqlFragments.subjectTranslationJoin("zsubject.zidmtrip") + " WHERE " +
                            " ZPOI.z_pk=" + idMTrip + " AND ZPOI.ZISACTIVE=1 ",

                    null);
            // moveToFirst is false for an empty result, which falls through to the null return.
            if (cursor != null && cursor.moveToFirst()) {

                Poi poi = new Poi();
                // getColumnIndex gives -1 for an alias absent from the result, and reading index
                // -1 throws, which lands in the catch block and makes the method return null.
                poi.poiId = cursor.getInt(cursor.getColumnIndex("_id"));
                poi.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
                poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
                poi.category = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));

                // Unlike the loaders, the colour goes through Color.parseColor, which throws on
                // null or text it cannot parse; that failure is caught below, and the whole method
                // then returns null.
                poi.priority = Color.parseColor(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
                poi.sortOrder = -1;
                poi.description = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                // visible follows ZSHOW_RATING here, as in the area loaders.
                poi.visible = cursor.getInt(cursor.getColumnIndex("ZSHOW_RATING")) == 1 ? true : false;


                poi.rating = cursor.getInt(cursor.getColumnIndex("ZA_ZRATING"));
                poi.label = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
                poi.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
                poi.pictureId = cursor.getInt(cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP"));
                // photoUrl receives the source URL found by the ZA_HAS_YELP subquery, or null.
                poi.photoUrl = cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
                return poi;


            }
        } catch (Throwable e) {
            // Any failure is reported and leads to the null return.
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Adds one tap item per bounding-box row from queryBoundingBoxes, in the query's order. Each
     * item is placed at the box centre and carries its max zoom, city-area flag, model id and tile
     * name.
     */
    public static void loadBoundingBoxes(List<f> resultList, BaseMapView baseMapView, Database mDb) {

        Cursor cursor = null;

        try {

            cursor = queryBoundingBoxes(mDb);

            while (cursor != null && cursor.moveToNext()) {

                // Columns are read by alias, so ColumnSet.boundingBoxColumns must supply every
                // ZBOUNDINGBOX_ alias used here.
                AirportGate poi = new AirportGate(cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE")), cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE")));
                // Rounds the zoom up at one decimal place and then drops the fraction: 14.23
                // becomes 14.3 and then 14, while 14.96 becomes 15.0 and then 15. new
                // BigDecimal(double) keeps the exact binary value, so a stored 14.2, slightly
                // below 14.2 in binary, still rounds up to 14.2 before truncation.
                poi.maxZoom = new BigDecimal(cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMAXZOOM"))).setScale(1, BigDecimal.ROUND_CEILING).intValue();
                // True only for a model type of city_area in any letter case; city and guide boxes
                // give false.
                poi.cityArea = "city_area".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE")));


                poi.modelId = cursor.getInt(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELID"));
                poi.name = cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX_TILE"));

                // These entries are made by createTapItem, not createItem.
                resultList.add(baseMapView.createTapItem(poi));

            }
        } catch (Exception e) {
            // Only Exception is caught here, so an Error thrown inside leaves the method after
            // finally closes the cursor.
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    /**
     * Builds the bounding-box cursor shared by loadBoundingBoxes and openBoundingBoxCursor and
     * lets any exception reach them. The guide's flags choose the boxes: ZHASCITYAREAFILTER=1
     * keeps city_area boxes, else ZHASCITYFILTER=1 keeps city boxes, else guide boxes, and
     * ZMODELID must be positive. Rows sort by city-area position under a city-area filter and by
     * city position otherwise, using the joins from SqlFragments.cityJoin and cityAreaJoin. The
     * guide translation is matched on LANGUAGE.ZCODE.
     */
    private static Cursor queryBoundingBoxes(Database mDb) throws Exception {
        return mDb.rawQuery(" SELECT " + TripQueries.joinColumns(ColumnSet.boundingBoxColumns)
                        + " FROM ZBOUNDINGBOX " +
                        " left join zguide on zguide.zisselected=1 " +
                        " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                        " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                        " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                        " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                        " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
                        // LANGUAGE is the device language when the guide offers it, else the guide's default language
                        " left join ZLANGUAGE LANGUAGE on case when " +
                        " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( " +
                        " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                        " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                        " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                        SqlFragments.cityJoin("ZBOUNDINGBOX.ZMODELID") +
                        SqlFragments.cityAreaJoin("ZBOUNDINGBOX.ZMODELID") +
                        " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' " +
                        " and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE " +
                        " and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID " +
                        " WHERE ZBOUNDINGBOX.ZMODELID>0 and ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 " +
                        " THEN ZBOUNDINGBOX.zmodeltype='city_area' " +
                        " ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN ZBOUNDINGBOX.zmodeltype='city' ELSE ZBOUNDINGBOX.zmodeltype='guide' " +
                        " END  end) " +
                        " order by  ( " +
                        " CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 " +
                        " THEN cityarea.zposition ELSE city.zposition " +
                        " END ) " +
                        " asc ", null);
    }

    /**
     * Returns the same bounding-box cursor for the caller to read and close, or null after a
     * reported failure.
     */
    public static Cursor openBoundingBoxCursor(Database mDb) {
        try {
            return queryBoundingBoxes(mDb);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
    }

    /**
     * Returns, unread, a cursor over favourite, active, non-hidden POIs of active subjects in the
     * selected guide that lie inside the box, leaving out the pks listed in ids. Rows are ordered
     * by popularity rank, with LIMIT 10 added to the ordering text. The caller owns and closes the
     * cursor, and null comes back after a reported failure.
     */
    public static Cursor queryPoisExcludingIds(String ids, BoundingBox boundingBox, Database mDb) {
        try {
            double minLongitudeDouble = boundingBox.minLongitude;
            double maxLongitudeDouble = boundingBox.maxLongitude;
            double minLatitudeDouble = boundingBox.minLatitude;
            double maxLatitudeDouble = boundingBox.maxLatitude;

            // ids goes into NOT IN as text, so it must already be a comma-separated list of pks:
            // 5,8,13 adds AND ZPOI.z_pk not IN (5,8,13), and a blank string adds no exclusion. No
            // arguments are bound. Positions: 0 pk, 1 latitude, 2 longitude, 3 subject id, 4 name,
            // 5 rating, 6 colour, 7 symbol.
            return mDb.query("zsubject",
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                            " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
                            " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                            " left join zpoi on zpoi.zcity=city.zidmtrip " +
                            " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                            " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
                            // LANGUAGE is the device language when the guide offers it, else the guide's default language
                            " left join ZLANGUAGE LANGUAGE on case when " +
                            " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( " +
                            " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                            " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                            SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")

                    , new String[]{
                            "ZPOI.z_pk",
                            "ZPOI.zlatitude",
                            "ZPOI.zlongitude",
                            "zsubject.zidmtrip",
                            TripQueries.poiNameColumn(),
                            "ZPOI.zrating",
                            "ZSubject.ZCOLOR",
                            "zsubject.ZSYMBOL"},
                    " zsubject.zisactive=1 AND " +
                            " zguide.zisselected=1 " +
                            " AND zpoi.zsubject=zsubject.zidmtrip " +
                            (AppUtils.isBlank(ids) ? "" : " AND ZPOI.z_pk not IN (" + ids + ") ") +
                            " AND (ZPOI.zlongitude BETWEEN " + minLongitudeDouble + " AND " + maxLongitudeDouble + ")" +
                            " AND (ZPOI.zlatitude BETWEEN " + minLatitudeDouble + " AND " + maxLatitudeDouble + ")" +
                            " AND (ZPOI.zfavorite=1" +
                            " AND ZPOI.ZISACTIVE=1" +
                            " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                            ") ",
                    new String[0],
                    "ZPOI.zpopularityrank DESC LIMIT 10");

        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
    }

    /**
     * Active subjects of the selected guide that are articles, accommodations
     * or have at least one POI with coordinates.
     */
    public static Cursor querySubjectsOnMap(Database mDb) {
        try {
            // With distinct ahead of the first column, identical rows that the ZCITY join yields
            // for one subject in several cities collapse into one. The name column is built by
            // TripQueries.coalesceTwo from SUBJECTTRANSLATION.ZNAME and zsubject.zname. The POI
            // subquery is correlated with the outer city and subject, and gives null when nothing
            // matches, which fails the > 0 test. Rows follow ZSUBJECTCONFITEM.ZPOSITION ascending,
            // the caller closes the cursor, and null means a reported failure.
            return mDb.query("ZSubject",
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
                            " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
                            " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                            " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                            " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
                            // LANGUAGE is the device language when the guide offers it, else the guide's default language
                            " left join ZLANGUAGE LANGUAGE on case when " +
                            " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( " +
                            " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                            " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                            SqlFragments.subjectTranslationJoin("zsubject.zidmtrip")

                    , new String[]{" distinct ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP",
                            TripQueries.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "zsubject.zname")
                                    + " AS ZSUBJECT_TRANSLATION",
                            "ZSubject.ZCOLOR AS ZA_MAINCOLOR",
                            "ZSubject.ZSYMBOL AS ZSYMBOL",
                            "ZSUBJECTCONFITEM.ZSHOW_ON_MAP AS ZSHOW_ON_MAP"
                    }
                    , " zguide.zisselected=1 " +
                            " AND ZSUBJECT.ZISACTIVE=1 " +
                            " AND ZSubject.ztype != 'advertising'" +
                            " AND ZSubject.ztype != 'free_text'" +
                            " AND ( zsubject.ztype='accomodation'" +
                            " OR zsubject.ztype='arcticle'" +
                            " OR  ( select ZPOI.z_pk FROM ZPOI WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.zsubject=zsubject.zidmtrip AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) LIMIT 1 ) >0 )"

                    , null, "ZSUBJECTCONFITEM.ZPOSITION asc");
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
    }

    /**
     * Active subjects of the selected guide that are articles, accommodations
     * or are shown on the map and have at least one POI with coordinates.
     */
    public static Cursor querySubjectsWithPois(Database mDb) {
        try {
            // Same joins, columns and ordering as querySubjectsOnMap but without distinct, so a
            // subject can appear once per matching city row. Inside the subquery,
            // ZSUBJECTCONFITEM.ZSHOW_ON_MAP refers to the outer row's config item, so only the POI
            // branch needs the map flag, while the two named subject types pass without it. The
            // caller closes the returned cursor, and null follows a reported failure.
            return mDb.query("ZSubject",

                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
                            " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
                            " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                            " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                            " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
                            // LANGUAGE is the device language when the guide offers it, else the guide's default language
                            " left join ZLANGUAGE LANGUAGE on case when " +
                            " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( " +
                            " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                            " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip")

                    , new String[]{
                    "ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP",
                    TripQueries.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "zsubject.zname")
                            + " AS ZSUBJECT_TRANSLATION",
                    "ZSubject.ZCOLOR AS ZA_MAINCOLOR",
                    "ZSubject.ZSYMBOL AS ZSYMBOL",
                    "ZSUBJECTCONFITEM.ZSHOW_ON_MAP AS ZSHOW_ON_MAP"
            }
                    , " zguide.zisselected=1 " +
                            " AND ZSUBJECT.ZISACTIVE=1 " +
                            " AND ZSubject.ztype != 'advertising' " +
                            "AND ZSubject.ztype != 'free_text' " +
                            "AND ( zsubject.ztype='accomodation' " +
                            "OR zsubject.ztype='arcticle' " +
                            "OR  ( select ZPOI.z_pk FROM ZPOI WHERE " +

                            " ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1 " +

                            " and zpoi.zcity=city.zidmtrip " +
                            "AND ZPOI.zsubject=zsubject.zidmtrip AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) LIMIT 1 ) >0 )"
                    , null
                    , "ZSUBJECTCONFITEM.ZPOSITION asc"
            );
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
    }
}
