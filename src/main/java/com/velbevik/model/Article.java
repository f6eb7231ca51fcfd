/*
 * Loads article lists, parent ids and description HTML for the selected guide
 * (zguide.zisselected=1) from the trip database through TripDao. Each description is taken in the
 * user's language when the guide offers it, otherwise in the guide's default language. The lookups
 * come in pairs: hasArticlesFallback runs first and falls to queryDefaultArticleCursor when its
 * cursor is empty, and queryArticlesByCategoryFallback falls to loadArticlesFallback when its list
 * is empty. Each query method catches any Throwable, reports it through
 * AndroidUtils.reportException and carries on with its fallback value instead of throwing.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;

import java.util.ArrayList;

/**
 * Objects built here carry only articleId and title, which are filled straight from cursor columns
 * 0 and 1.
 */
public final class Article extends Article2 {

    /**
     * Builds a cursor of (parent id, subject) rows for children of the listed parents that have a
     * description in the guide's default language. Returns null if the query throws. Otherwise the
     * cursor goes to the caller, which must close it.
     */
    private static Cursor queryDefaultArticleCursor(final String superArticleIdCsv, final TripDao tripDao) {
        try {
            final String articlesQuery = "ZARTICLE";
            // The joins resolve two languages for the selected guide. LANGUAGEDEFAULT is the
            // language of the guide's config item flagged ZDEFAULTLANGUAGE=1. Because AND binds
            // tighter than OR, when that item's ZLANGUAGE is null it is instead the default
            // language of a guide with zguidetype 'app'. LANGUAGE becomes the rows flagged
            // ZUSERLANGUAGE=1 when such a flagged code is among the guide's config languages, and
            // LANGUAGEDEFAULT otherwise. This method matches ZDESCRIPTION on LANGUAGEDEFAULT only.
            final String joins = " left join zguide on zguide.zisselected=1 "
                                 + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                 + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null"
                                 + " and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                 + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                                 + " and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                                 + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM "
                                 + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                 + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  ) "
                                 + " limit 1 ) "
                                 + " left join ZLANGUAGE LANGUAGE on case when "
                                 + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                                 + " AND ul. zcode == ( "
                                 + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                                 + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                 + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
                                 + " ) ==1 "
                                 + " then LANGUAGE.ZUSERLANGUAGE =1 "
                                 + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                                 + " LEFT JOIN ZARTICLE ARTICLEPARENT ON ARTICLEPARENT.ZIDMTRIP=zarticle.ZSUPERARTICLE"
                                 + " LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY"
                                 + " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE";
            // The parent id, not the child's own id, is exposed as ZARTICLE_Z_PK. Two described
            // children of parent 12 therefore give two rows that both read 12.
            final String[] columns = {
                    "zarticle.ZSUPERARTICLE AS ZARTICLE_Z_PK", "ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE"};
            // superArticleIdCsv is spliced into the SQL text as it stands, so it must be a
            // comma-separated list of numeric ids. For example "12,15" gives IN ( 12,15). A child
            // is kept only if its description has non-empty HTML or a non-empty subject; ifnull
            // turns NULL into '', so children with no description row drop out too.
            final String where = " ZARTICLE.ZSUPERARTICLE IN ( " + superArticleIdCsv
                                 + ") AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!=''"
                                 + " OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') ";
            // Rows are ordered only by the parent's ZPOSITION, so children of the same parent keep
            // no defined order among themselves.
            return tripDao
                    .query(articlesQuery, joins, columns, where, null, "ARTICLEPARENT.ZPOSITION asc "
                                       + "");

        } catch (final Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return null;
    }

    /**
     * Has the same row shape as queryDefaultArticleCursor, but descriptions are matched in the
     * resolved LANGUAGE and the category is joined through the parent instead of the child. The
     * caller owns and must close the returned cursor. Null means a query threw.
     */
    public static Cursor hasArticlesFallback(final String superArticleIdCsv, final TripDao tripDao) {

        try {
            final String articlesQuery = "ZARTICLE";
            final String joins = " left join zguide on zguide.zisselected=1 "
                                 + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                 + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null"
                                 + " and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                 + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                                 + " and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                                 + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM "
                                 + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                 + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  ) "
                                 + " limit 1 ) "
                                 + " left join ZLANGUAGE LANGUAGE on case when "
                                 + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                                 + " AND ul. zcode == ( "
                                 + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                                 + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                 + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
                                 + " ) ==1 "
                                 + " then LANGUAGE.ZUSERLANGUAGE =1 "
                                 + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                                 + " LEFT JOIN ZARTICLE ARTICLEPARENT ON ARTICLEPARENT.ZIDMTRIP=zarticle.ZSUPERARTICLE"
                                 + " LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ARTICLEPARENT.ZARTICLECATEGORY"
                                 + " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.zcode ";
            final String[] columns = {
                    "zarticle.ZSUPERARTICLE AS ZARTICLE_Z_PK", "ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE"};
            final String where = " ZARTICLE.ZSUPERARTICLE IN ( " + superArticleIdCsv
                                 + ") AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!=''"
                                 + " OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') ";

            final Cursor queryCursor = tripDao.query(articlesQuery, joins, columns,
                    where, null, "ARTICLEPARENT.ZPOSITION asc "
                                 + "");

            // A null cursor and an empty one are treated alike: both lead to the default-language
            // query.
            if (queryCursor != null && queryCursor.getCount() > 0) {
                return queryCursor;
            }

            // nothing in the user's language: retry with the guide's default language
            return queryDefaultArticleCursor(superArticleIdCsv, tripDao);

        } catch (final Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return null;
    }

    /**
     * Returns the listed parents' children as Article objects, each holding the child's own id and
     * a title. The title is the resolved-language subject when it has non-blank text, otherwise
     * the default-language subject. For example, a subject of "  " trims to length 0, so the
     * subquery's default-language subject is used instead.
     */
    public static ArrayList<Article2> queryArticlesByCategoryFallback(String superArticleIdCsv, TripDao tripDao) {
        final ArrayList<Article2> articles = new ArrayList<Article2>();
        Cursor cursor = null;
        try {

            // DESCRIPTION is joined in the resolved LANGUAGE, and the filter keeps a child only if
            // that description has HTML or a subject. Children described only in another language
            // are therefore left to loadArticlesFallback. ZARTICLE.ZGUIDE limits rows to the
            // selected guide. Rows are sorted by the child's position, then by its parent's
            // position.
            final String query = " SELECT "
                                 + "ZARTICLE.zidmtrip AS ZARTICLE_Z_PK, ( CASE WHEN ( ifnull(DESCRIPTION.ZSUBJECT,'')!='' AND length(trim(DESCRIPTION.ZSUBJECT))>0 ) THEN DESCRIPTION.ZSUBJECT ELSE (select ZDESCRIPTION.ZSUBJECT FROM ZDESCRIPTION "
                                 + " WHERE ZDESCRIPTION.zarticle=DESCRIPTION.zarticle AND ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE LIMIT 1 ) END ) AS ZARTICLE_ZTITLE"
                                 + " FROM ZARTICLE "
                                 + " left join zguide on zguide.zisselected=1 "
                                 + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                 + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null"
                                 + " and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                 + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                                 + " and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                                 + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM "
                                 + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                 + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  ) "
                                 + " limit 1 ) "
                                 + " left join ZLANGUAGE LANGUAGE on case when "
                                 + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                                 + " AND ul. zcode == ( "
                                 + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                                 + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                 + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
                                 + " ) ==1 "
                                 + " then LANGUAGE.ZUSERLANGUAGE =1 "
                                 + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                                 + " LEFT JOIN ZARTICLE ARTICLEPARENT "
                                 + "ON ZARTICLE.ZSUPERARTICLE=zarticle.zidmtrip" + " LEFT JOIN ZARTICLECATEGORY "
                                 + "ON ZARTICLECATEGORY.zidmtrip=ARTICLEPARENT.ZARTICLECATEGORY"
                                 + " LEFT JOIN ZDESCRIPTION DESCRIPTION "
                                 + "ON DESCRIPTION.zarticle=zarticle.zidmtrip AND DESCRIPTION.ZLANGUAGE =LANGUAGE.ZCODE "
                                 + " WHERE ZARTICLE.ZGUIDE=zguide.zidmtrip "
                                 + " AND ZARTICLE.ZSUPERARTICLE IN ( "
                                 + superArticleIdCsv
                                 + ") AND (ifnull(DESCRIPTION.ZTEXTHTML, '')!=''"
                                 + " OR ifnull(DESCRIPTION.ZSUBJECT, '')!='') "
                                 + "ORDER BY ZARTICLE.ZPOSITION asc, ARTICLEPARENT.ZPOSITION asc";

            // All values are already in the SQL text, so no selection arguments are passed.
            cursor = tripDao.rawQuery(query, (String[]) null);

            // Testing for null in the loop condition turns a null cursor into an empty list
            // without a separate branch.
            while (cursor != null && cursor.moveToNext()) {
                final Article a = new Article();
                a.articleId = cursor.getInt(0);
                a.title = cursor.getString(1);
                articles.add(a);
            }
        } catch (final Throwable e) {
            AndroidUtils.reportException(e, false);

        } finally {
            // The cursor is closed here whether the loop finished or threw.
            AndroidUtils.closeCursor(cursor);
        }
        // An empty list, whether from no matching rows or from a caught exception, triggers the
        // default-language query.
        if (!articles.isEmpty()) {
            return articles;
        }
        return loadArticlesFallback(superArticleIdCsv, tripDao);
    }

    /**
     * Default-language variant of queryArticlesByCategoryFallback. It returns every child of the
     * listed parents in the selected guide whose default-language description has HTML or a
     * subject, as an Article with its own id and that subject. Rows are ordered by the child's
     * position. The result may be empty; this method has no further fallback.
     */
    private static ArrayList<Article2> loadArticlesFallback(String superArticleIdCsv, TripDao tripDao) {
        final ArrayList<Article2> articles = new ArrayList<Article2>();
        Cursor cursor = null;
        try {
            final String articlesQuery = "ZARTICLE";
            // Uses the same LANGUAGEDEFAULT and LANGUAGE resolution as queryDefaultArticleCursor,
            // with ZDESCRIPTION matched on LANGUAGEDEFAULT.ZCODE.
            final String joins = " left join zguide on zguide.zisselected=1 "
                                 + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                 + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null"
                                 + " and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                 + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                                 + " and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                                 + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM "
                                 + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                 + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  ) "
                                 + " limit 1 ) "
                                 + " left join ZLANGUAGE LANGUAGE on case when "
                                 + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                                 + " AND ul. zcode == ( "
                                 + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                                 + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                 + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
                                 + " ) ==1 "
                                 + " then LANGUAGE.ZUSERLANGUAGE =1 "
                                 + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                                 + " left join zcity on zcity.zguide=zguide.zidmtrip "
                                 + " LEFT JOIN ZARTICLECATEGORY "
                                 + "ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY "
                                 + " LEFT JOIN ZDESCRIPTION "
                                 + "ON ZDESCRIPTION.zarticle=zarticle.zidmtrip "
                                 + " AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE ";
            final String[] columns = {
                    "ZARTICLE.zidmtrip AS ZARTICLE_Z_PK", "ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE"};
            // As in the other list query, the guide test and the CSV id list go into the WHERE
            // text, so superArticleIdCsv must hold only comma-separated numeric ids.
            final String where = " ZARTICLE.ZGUIDE=zguide.zidmtrip "
                                 + " AND ZARTICLE.ZSUPERARTICLE IN ( "
                                 + superArticleIdCsv
                                 + ") AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!=''"
                                 + " OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') ";

            // Ordering is by the child's own ZPOSITION only; no parent position is involved here.
            cursor = tripDao.query(articlesQuery, joins, columns,
                    where, null, "ZARTICLE.ZPOSITION asc "
                                 + "");
            while (cursor != null && cursor.moveToNext()) {
                final Article a = new Article();
                a.articleId = cursor.getInt(0);
                a.title = cursor.getString(1);
                articles.add(a);
            }
        } catch (final Throwable e) {
            AndroidUtils.reportException(e, false);

        } finally {
            AndroidUtils.closeCursor(cursor);
        }

        return articles;
    }

    /**
     * Returns the parent id of the article whose zidmtrip equals superarticlePk. It does so only
     * when that parent id is positive and the article's city belongs to the selected guide. For
     * example, article 40 with parent 7 gives 7. A top-level article with parent 0, an article in
     * another guide, no row at all, or an exception gives -1.
     */
    public static int countArticlesFallback(final int superarticlePk, TripDao tripDao) {

        Cursor cur = null;
        try {

            // The zguide join reads city.zguide, so the fragment from SqlFragments.cityJoin must
            // bring in the city under the alias city. The zisselected test then drops rows whose
            // city matched no selected guide. LIMIT 1 makes this at most one row.
            final String query = " SELECT ZARTICLE.ZSUPERARTICLE FROM ZARTICLE"
                                 + SqlFragments.cityJoin("zarticle.zcity")
                                 + " LEFT JOIN zguide ON zguide.zidmtrip=city.zguide"
                                 + " WHERE zguide.zisselected=1 "
                                 + " AND ZARTICLE.ZSUPERARTICLE>0 AND zarticle.zidmtrip="
                                 + superarticlePk + " LIMIT 1";

            cur = tripDao.rawQuery(query, (String[]) null);

            // moveToFirst fails on an empty result, which leads to the -1 below.
            if (cur != null && cur.moveToFirst()) {
                final int superarticle = cur.getInt(0);
                return superarticle;
            }

        } catch (final Throwable e) {
            AndroidUtils.reportException(e, false);

        } finally {
            AndroidUtils.closeCursor(cur);
        }
        return -1;
    }

    /**
     * pk is matched against zsubject.zidmtrip through zarticle.zsubject, so it identifies a
     * subject, not an article. Returns the first non-empty description HTML for an article of that
     * subject in one of the selected guide's cities. It returns null for a pk of zero or less, for
     * no match, or on an error.
     */
    public static String getArticleHtml(final TripDao tripDao, final int pk) {
        // Ids are positive here, so a zero or negative pk returns without touching the database.
        if (pk <= 0) {
            return null;
        }
        Cursor cursor = null;
        try {
            // The query selects zdescription.ZTEXTHTML, so SqlFragments.descriptionJoin must
            // supply the zdescription join. No ORDER BY is given, so with several matching rows
            // the query does not fix which one comes first.
            final String query = "SELECT zdescription.ZTEXTHTML FROM zarticle LEFT JOIN zsubject ON zsubject.zidmtrip=zarticle.zsubject "
                                 + " left join zguide on zguide.zisselected=1 "
                                 + " left join zcity city on city.zguide=zguide.zidmtrip "
                                 + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                 + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null"
                                 + " and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                 + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                                 + " and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                                 + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM "
                                 + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                 + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  ) "
                                 + " limit 1 ) "
                                 + " left join ZLANGUAGE LANGUAGE on case when "
                                 + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                                 + " AND ul. zcode == ( "
                                 + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                                 + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                 + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
                                 + " ) ==1 "
                                 + " then LANGUAGE.ZUSERLANGUAGE =1 "
                                 + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                                 + SqlFragments.descriptionJoin()
                                 + " WHERE  zarticle.zcity=city.zidmtrip AND zsubject.zidmtrip="
                                 + pk + " AND " +
                                 "ifnull( zdescription.ZTEXTHTML , '') != '' ";
            cursor = tripDao.rawQuery(query, (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (final Throwable e) {
            AndroidUtils.reportException(e, false);

        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return null;

    }

    /**
     * Equality uses only articleId and requires the other object to be an Article. Since Article
     * is final, an Article2 of any other class never equals one, even with the same id.
     */
    @Override
    public final boolean equals(final Object object) {
        return object instanceof Article
               && articleId == ((Article) object).articleId;

    }

}
