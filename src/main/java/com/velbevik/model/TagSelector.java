/*
 * Reads and sets the ZISSELECTED flag of tags attached to points of interest in a city of a
 * selected guide. updateTagSelection either applies a given value or, when none is given, asks
 * canSelectTag whether a matching tag is still unselected: if one is, every matching tag is set to
 * 1, and if none is, they are set to 0. Both methods pick tags through one join chain: subject,
 * subject configuration item, guide, city, poi, then model tags linked by the poi's own id or its
 * share id. queryTagCategories lists the tags of a tour with a translated name and their current
 * flag, sorted by name.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;

public final class TagSelector {
	/**
	 * @param tagId id of the subject whose tags are updated
	 * @param poiId related poi, or 0 to use the subject
	 * @param isSelected null to automatically switch the tag status, otherwise use the given value
	 */
	public static void updateTagSelection(int tagId, boolean isTour, int poiId, Database db, Boolean isSelected) {
        try {
            ContentValues updateQuery = new ContentValues();
            int canSelectTag;
            // An explicit value wins: TRUE writes 1, FALSE writes 0, and canSelectTag is not
            // queried.
            if (isSelected != null) {
                canSelectTag = isSelected ? 1 : 0;
            } else {
                // Worked toggle: if canSelectTag finds one matching tag with ZISSELECTED 0, it
                // returns false, so the target becomes 1 and all matching tags get selected. If it
                // finds none, it returns true, the target becomes 0 and all are cleared. isTour is
                // read only by canSelectTag; the UPDATE queries below choose their tags by poiId
                // alone.
                canSelectTag = canSelectTag(tagId, isTour, poiId, db) ? 0 : 1;
            }
            // Each branch runs a single UPDATE on ztag whose rows come from an IN subquery. The
            // subquery keeps only tags whose ZISSELECTED differs from this target, so tags already
            // at the value are not touched, and the GROUP BY yields one id per tag.
            updateQuery.put("ZISSELECTED", canSelectTag);

            // we want to select / deselect tag
            if (poiId > 0) {
                // With a poi, the subquery takes pois related through ZPOIRELATION from zfrompoi
                // to ztopoi = poiId that are active and not hidden. It keeps only those carrying
                // tag 202, matched through their share id when ZMODELIDSHARE is positive and
                // through their own id otherwise, and returns their tags listed in the guide's tag
                // configuration; tagId is not read in this branch. Without a poi, the else branch
                // takes the active, visible pois of subject tagId. There, the bare
                // MODELTAGTOIDSHARE.ztag operand counts as true for any nonzero id.
                db.update("ztag", "ztag.zidmtrip in ( " + "SELECT " +
                    "TAGTO.zidmtrip " +
                    "  FROM zsubject " +
                    "       LEFT JOIN " +
                    "       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject " +
                    "       LEFT JOIN " +
                    "       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf " +
                    "       LEFT JOIN " +
                    "       ZCITY CITY ON zguide.zidmtrip = CITY.zguide " +
                    "       LEFT JOIN " +
                    "       zpoi ON zpoi.zcity = city.zidmtrip " +
                    " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip " +
                    " LEFT JOIN " +
                    " zmodeltag ON (CASE WHEN zmodeltag.ZMODELIDSHARE > 0 THEN zmodeltag.ZMODELIDSHARE = zpoi.zidshare " +
                    " ELSE zmodeltag.zmodelid = zpoi.zidmtrip END) AND zmodeltag.zmodeltype = 'poi' " +

                    "        LEFT JOIN " +
                    "       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND " +
                    "                               MODELTAGTO.zmodeltype = 'poi' " +
                    "       LEFT JOIN " +
                    "       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND " +
                    "                                      MODELTAGTOIDSHARE.zmodeltype = 'poi' " +
                    "       LEFT JOIN " +
                    "       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND " +
                    "                       (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR " +
                    "                        ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag) " +
                    "       LEFT JOIN " +
                    "       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR " +
                    "                     MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip " +
                    "        WHERE " +
                    " zguide.zisselected = 1 " +
                    "  AND " +
                    "TAGTO. ZISSELECTED != " + canSelectTag + " " +
                    "    AND  " +
                    "ZTAGCONFITEM.ztag > 0" +
                    "   " +
                    " " +
                    " " +
                    " AND " +
                    "TAGTO.zidmtrip>0" +
                    "      " +
                    " AND  " +
                    "ZTAGCONFITEM.ztag > 0" +
                    "        " +
                    "AND zpoi.zsubject = zsubject.zidmtrip " +
                    "       AND  ZPOI.ZISACTIVE = 1 " +
                    "      AND   ifnull(zpoi.ZHIDDEN, 0) != 1 " +
                    "   AND ZPOIRELATION.ztopoi =" +poiId+

                    " AND zmodeltag.ztag =202" +
                    " GROUP BY CASE WHEN MODELTAGTO.ztag > 0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END" +
                    ")", updateQuery);
            } else {

                // no poi: update the tags of the subject
                db.update("ztag", "ztag.zidmtrip in ( " + "SELECT " +
                    "TAGTO.zidmtrip " +
                    "  FROM zsubject " +
                    "       LEFT JOIN " +
                    "       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject " +
                    "       LEFT JOIN " +
                    "       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf " +
                    "       LEFT JOIN " +
                    "       ZCITY CITY ON zguide.zidmtrip = CITY.zguide " +
                    "       LEFT JOIN " +
                    "       zpoi ON zpoi.zcity = city.zidmtrip " +

                    "        LEFT JOIN " +
                    "       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND " +
                    "                               MODELTAGTO.zmodeltype = 'poi' " +
                    "       LEFT JOIN " +
                    "       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND " +
                    "                                      MODELTAGTOIDSHARE.zmodeltype = 'poi' " +
                    "       LEFT JOIN " +
                    "       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND " +
                    "                       (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR " +
                    "                        ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag) " +
                    "       LEFT JOIN " +
                    "       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR " +
                    "                     MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip " +
                    "        WHERE zguide.zisselected = 1 " +
                    "  AND " +
                    "TAGTO. ZISSELECTED != " + canSelectTag + " " +
                    "    AND  " +
                    "ZTAGCONFITEM.ztag > 0" +
                    "       AND  " +
                    "TAGTO.zidmtrip > 0" +
                    "       AND zsubject.zidmtrip = " + tagId +
                    "        AND zpoi.zsubject = zsubject.zidmtrip " +
                    "       AND  ZPOI.ZISACTIVE = 1 " +
                    "       AND  ifnull(zpoi.ZHIDDEN, 0) != 1 " +
                    "        AND (MODELTAGTO.ztag > 0 OR " +
                    "        MODELTAGTOIDSHARE.ztag) " +
                    " GROUP BY CASE WHEN MODELTAGTO.ztag > 0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END)", updateQuery);
            }
        } catch (Exception e) {
            // Errors are reported and swallowed. The method returns nothing, so a caller cannot
            // tell whether any row changed.
            AndroidUtils.reportException(e, false);
        }
    }


    /**
     * Returns false when the chosen query finds at least one matching tag whose ZISSELECTED is not
     * 1, and true otherwise; updateTagSelection reads true as clear all and false as select all.
     * In SQL, != 1 is null for a null ZISSELECTED, so tags whose flag is null are found by no
     * branch.
     */
    public static boolean canSelectTag(int tagId, boolean isTour, int poiId, Database db) {
        // True is also the result when a query throws, since the exception is reported and this
        // default is kept.
        boolean canSelectTag = true;
        Cursor subjectTagsCursor = null;
        try {
            {
                // The branches are tried in order: a positive poiId takes precedence over isTour,
                // and the last branch runs only when poiId is not positive and isTour is false.
                if (poiId > 0) {

                    // This matches the tag set of the poi branch of updateTagSelection's UPDATE:
                    // pois related to poiId that carry tag 202, with tags in the guide's tag
                    // configuration. LIMIT 1 stops at the first tag not yet selected, and tagId is
                    // not read here.
                    subjectTagsCursor = db.rawQuery(
                            "  " +
                                "SELECT " +
                                "TAGTO.zidmtrip " +
                                "  FROM zsubject " +
                                "       LEFT JOIN " +
                                "       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject " +
                                "       LEFT JOIN " +
                                "       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf " +
                                "       LEFT JOIN " +
                                "       ZCITY CITY ON zguide.zidmtrip = CITY.zguide " +
                                "       LEFT JOIN " +
                                "       zpoi ON zpoi.zcity = city.zidmtrip " +
                                " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip " +

                                " LEFT JOIN " +
                                " zmodeltag ON (CASE WHEN zmodeltag.ZMODELIDSHARE > 0 THEN zmodeltag.ZMODELIDSHARE = zpoi.zidshare " +
                                " ELSE zmodeltag.zmodelid = zpoi.zidmtrip END) AND zmodeltag.zmodeltype = 'poi' " +

                                "        LEFT JOIN " +
                                "       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND " +
                                "                               MODELTAGTO.zmodeltype = 'poi' " +
                                "       LEFT JOIN " +
                                "       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND " +
                                "                                      MODELTAGTOIDSHARE.zmodeltype = 'poi' " +
                                "       LEFT JOIN " +
                                "       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND " +
                                "                       (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR " +
                                "                        ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag) " +
                                "       LEFT JOIN " +
                                "       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR " +
                                "                     MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip " +
                                "        WHERE " +
                                " zguide.zisselected = 1 " +
                                "  AND " +
                                "TAGTO. ZISSELECTED != 1" +
                                " " +
                                " " +
                                "    AND  " +
                                "TAGTO.zidmtrip>0" +

                            "      " +
                            " AND  " +
                            "ZTAGCONFITEM.ztag > 0" +
                            "        " +
                            "AND zpoi.zsubject = zsubject.zidmtrip " +
                            "       AND  ZPOI.ZISACTIVE = 1 " +
                            "      AND   ifnull(zpoi.ZHIDDEN, 0) != 1 " +
                            "   AND ZPOIRELATION.ztopoi =" + poiId +

                            " AND zmodeltag.ztag =202" +
                                " limit 1 "

                    , null);

                } else if (isTour) {

                // Tour branch: active tour subjects in a selected guide, through poi relations
                // whose target poi is in the same city, belongs to subject tagId, is active and
                // has ZHIDDEN != 1; a null ZHIDDEN fails that test, unlike the ifnull check on the
                // source poi. The direct model tag must equal the value taken from zancillary:
                // '69' for active row 4, 352 for active row 55. When both are active, LIMIT 1
                // without ordering leaves the pick to SQLite. When neither is, the subquery is
                // null, nothing matches and the method returns true. No ZTAGCONFITEM filter
                // applies here.
                subjectTagsCursor = db.rawQuery(
                        " " +
                                "SELECT " +
                                " " +
                                " " +

                                "TAGTO.zidmtrip " +
                                "FROM zsubject " +


                                "  left join " +
                                "ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +

                                "  left join " +
                                "zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +

                                "  left join " +
                                "ZCITY CITY on zguide.zidmtrip=CITY.zguide " +

                                "  left join " +
                                "zpoi on zpoi.zcity=city.zidmtrip " +

                                " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip " +
                                " LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi " +


                                "  LEFT JOIN " +
                                "zmodeltag MODELTAGTO on MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi' " +

                                "  LEFT JOIN " +
                                "zmodeltag MODELTAGTOIDSHARE on MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi' " +

                                "  LEFT JOIN " +
                                "ztag TAGTO on MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip " +

                                " WHERE  " +
                                "zsubject.ztype='tour'" +
                                " AND " +
                                "TAGTO. ZISSELECTED != 1" +
                                " " +
                                " " +
                                "AND zsubject.zisactive=1 " +
                                "AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  " +
                                " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  " +


                                " AND (MODELTAGTO.ztag= " +
                                "(" +
                                "SELECT CASE WHEN zancillary.zidmtrip=4 " +
                                "THEN '69' " +
                                "WHEN zancillary.zidmtrip=55 " +
                                "THEN 352 ELSE -1 END" +
                                " FROM zancillary " +
                                " WHERE " +
                                " " +

                                "(" +
                                "zancillary.zidmtrip=4 OR " +
                                "zancillary.zidmtrip=55" +
                                " ) " +

                                " AND " +
                                "zancillary.zisactive=1 " +

                                " LIMIT 1" +
                                " )" +
                                " " +
                                " ) AND ( " +
                                "TOPOIRELATION.zcity=city.zidmtrip" +
                                " AND " +
                                "TOPOIRELATION.zsubject=" + tagId +
                                 " AND TOPOIRELATION.ZISACTIVE=1 " +
                                 " AND TOPOIRELATION.ZHIDDEN!=1 " +
                        " " +
                                " ) limit 1 "
                        , null);
            } else {

                // Default branch: the same tag set as the no-poi UPDATE in updateTagSelection,
                // meaning pois of subject tagId in a selected guide that have a configured tag by
                // own or share id. It stops at the first such tag not yet selected.
                subjectTagsCursor = db.rawQuery(
                    "  " +
                        "SELECT " +
                        "TAGTO.zidmtrip " +
                        "  FROM zsubject " +
                        "       LEFT JOIN " +
                        "       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject " +
                        "       LEFT JOIN " +
                        "       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf " +
                        "       LEFT JOIN " +
                        "       ZCITY CITY ON zguide.zidmtrip = CITY.zguide " +
                        "       LEFT JOIN " +
                        "       zpoi ON zpoi.zcity = city.zidmtrip " +


                        "        LEFT JOIN " +
                        "       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND " +
                        "                               MODELTAGTO.zmodeltype = 'poi' " +
                        "       LEFT JOIN " +
                        "       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND " +
                        "                                      MODELTAGTOIDSHARE.zmodeltype = 'poi' " +
                        "       LEFT JOIN " +
                        "       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND " +
                        "                       (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR " +
                        "                        ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag) " +
                        "       LEFT JOIN " +
                        "       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR " +
                        "                     MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip " +
                        "        WHERE " +
                        "zguide.zisselected = 1 " +
                        "  AND " +
                        "TAGTO. ZISSELECTED != 1" +
                        "    AND  " +
                        "ZTAGCONFITEM.ztag > 0 AND     " +
                        "   TAGTO.zidmtrip > 0 AND     " +
                        "    zsubject.zidmtrip = " + tagId +" AND     " +
                        "       zpoi.zsubject = zsubject.zidmtrip AND     " +
                        "       ZPOI.ZISACTIVE = 1 AND     " +
                        "       ifnull(zpoi.ZHIDDEN, 0) != 1 AND     " +
                        "        " +
                        "(MODELTAGTO.ztag > 0 OR     " +
                        "        MODELTAGTOIDSHARE.ztag) " +
                        " " +

                            " limit 1 "
                        , null);
            }
            }
            // Only the first row is read, and its id must be positive. The tour query has no
            // TAGTO.zidmtrip > 0 filter, so this test is what ignores a row whose id is zero
            // there.
            if (subjectTagsCursor != null && subjectTagsCursor.moveToFirst()) {
                final int tagIdSelected = subjectTagsCursor.getInt(0);
                if (tagIdSelected > 0) {
                    canSelectTag = false;
                }
            }

        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            // This runs on every path, including after an exception and when no query produced a
            // cursor.
            AndroidUtils.closeCursor(subjectTagsCursor);
        }
        return canSelectTag;
    }

    /**
     * Returns an open cursor that the caller must close, with columns 0 translated name, 1 tag id
     * and 2 ZISSELECTED. It has no try/catch, so query errors reach the caller. tripId is matched
     * against the subject of the related poi, as tagId is in canSelectTag's tour branch. The GROUP
     * BY gives one row per tag, keyed on the direct tag id when it is positive and on the
     * share-linked id otherwise. For example, a poi tagged only through its share id with tag 7
     * groups under 7.
     */
    public static Cursor queryTagCategories(int tripId, Database db) {
        // The filters repeat canSelectTag's tour branch without the ZISSELECTED test, so selected
        // and unselected tags both appear, and the cursor is empty when neither ancillary row 4
        // nor 55 is active. The name falls from the share-linked translation to the direct one to
        // TAGTO.zname. The TAGTRANSLATION aliases come from the SqlFragments clauses placed after
        // the LANGUAGE and TAGTO joins. The LANGUAGE CASE compares its subquery with 1, so a user
        // language the guide does not offer yields null and the default language is used. COLLATE
        // NOCASE folds only ASCII letters.
        return db
            .rawQuery(
                " SELECT " +
                        TripQueries.coalesceTwo("TAGTRANSLATIONIDSHARE.zname", "(" + TripQueries.coalesceTwo("TAGTRANSLATION.zname", "TAGTO.zname") + ")") + " AS ZCATEGORYTRANSLATION_zname " +
                        " , TAGTO.zidmtrip " +
                        " , TAGTO.ZISSELECTED " +
                        " FROM zsubject " +

                        "  left join " +
                        "ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +

                        "  left join " +
                        "zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                        + " " +
                        "  left join " +
                        "ZCITY CITY on zguide.zidmtrip=CITY.zguide " +

                        "  left join " +
                        "zpoi on zpoi.zcity=city.zidmtrip " +
                            " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip " +
                            " LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi " +

                        // default language of the guide, or of the app guide when the guide has none
                        "  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                        " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                        " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                        " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                        " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  ) " +
                        " limit 1 ) " +

                        // user language when the guide offers it, default language otherwise
                        "  left join " +
                        "ZLANGUAGE" + " " + "LANGUAGE" + " on " +
                        "case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
                        " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                        " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                        " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                        " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end" + " " +

                        "  LEFT JOIN " +
                        "zmodeltag MODELTAGTO on MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi"
                        + "' " +

                        "  LEFT JOIN " +
                        "zmodeltag MODELTAGTOIDSHARE on MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi."
                        + "zidshare" + " " + "AND" + " " + "MODELTAGTOIDSHARE.zmodeltype" + "=" + "'poi'" + " " +

                        "  LEFT JOIN " +
                        "ztag TAGTO on MODELTAGTO.ztag=TAGTO.zidmtrip" + " " + "OR" + " "
                        + "MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip " +

                        SqlFragments.tagIdClause("MODELTAGTO.ztag") +
                        SqlFragments.tagIdShareClause("MODELTAGTOIDSHARE.ztag") +

                        " WHERE  " +
                        "zsubject.ztype='tour' " +
                        "AND zsubject.zisactive=1 " +
                        "AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  " +
                        " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  " +


                    " AND (MODELTAGTO.ztag= " +
                    "(" +
                    "SELECT CASE WHEN zancillary.zidmtrip=4 " +
                    "THEN '69' " +
                    "WHEN zancillary.zidmtrip=55 " +
                    "THEN 352 ELSE -1 END" +
                    " FROM zancillary " +
                    " WHERE " +
                    " " +

                    "("+
                    "zancillary.zidmtrip=4 OR "+
                            "zancillary.zidmtrip=55" +
                    " ) " +

                    " AND "+
                    "zancillary.zisactive=1 " +

                    " LIMIT 1" +
                    " )" +
                    " " +
                    " ) AND ( " +
                    "TOPOIRELATION.zcity=city.zidmtrip" +
                    " AND " +
                    "TOPOIRELATION.zsubject=" + tripId +
                    " AND TOPOIRELATION.ZISACTIVE=1 " +
                    " AND TOPOIRELATION.ZHIDDEN!=1 "+
                    " ) " +


                    " GROUP BY CASE WHEN MODELTAGTO.ztag>0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END "

                        + " order by ZCATEGORYTRANSLATION_zname COLLATE NOCASE asc", null);
    }
}
