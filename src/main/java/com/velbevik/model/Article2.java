/*
 * Reads article data from the trip database's SQLite tables through TripDao or Database and
 * returns counts, flags, open cursors or lists of articles. Most public lookups first match
 * descriptions on the display language resolved by LANGUAGE_JOINS. When that attempt fails, or for
 * some methods finds nothing, they call a private fallback that matches on the guide's default
 * language instead. Most queries join the guide row with zisselected=1, so results follow
 * whichever guide is marked selected. Category and article id lists are inserted as raw text into
 * IN (...) clauses. Failures are reported through AndroidUtils.reportException and turned into
 * null, zero, false, empty or fallback results.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * Holds one article row and gathers the static query helpers; equals compares articleId only.
 */
public class Article2 {

	/**
	 * Template for getArticlesInCategoryFallback. Its single %s takes the category id list, and
	 * descriptions are matched on LANGUAGEDEFAULT's code rather than the display language. Only
	 * top-level articles pass, meaning ZSUPERARTICLE is null or below 1. When the selected guide
	 * has ZHASCITYFILTER=1, the article's city must also be one of that guide's cities.
	 */
	private static final String Q = " SELECT ZARTICLE.ZIDMTRIP AS ZARTICLE_Z_PK,ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE  FROM ZARTICLECATEGORY  LEFT JOIN zguide ON zguide.zisselected=1  left join zcity on zcity.zguide=zguide.zidmtrip  LEFT JOIN ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  LEFT JOIN zarticle ON zarticlecategory.ZIDMTRIP=zarticle.zarticlecategory  LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=ZARTICLE.ZIDMTRIP AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE  where ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1  AND ZARTICLECATEGORY.ZIDMTRIP IN ( %s)  AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='')  and zarticle.zguide=zguide.zidmtrip  and CASE WHEN ZGUIDE.ZHASCITYFILTER ==1  then  zarticle.zcity=zcity.zidmtrip  else 1=1  end  GROUP BY ZARTICLE_Z_PK  ORDER BY ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC";
	/**
	 * Template for queryArticlesByCategoryFallback with two %s slots, filled in order. The first
	 * takes the description join from SqlFragments.descriptionJoin() and sits right after the
	 * article join; the second takes the category id list. It keeps top-level articles whose city
	 * matches the guide's city or is unset (null or below 1), and groups by article id so each
	 * article appears once.
	 */
	private static final String Q2 = " SELECT ZARTICLE.zidmtrip AS ZARTICLE_Z_PK ,ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE  FROM ZARTICLECATEGORY  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGE on LANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join zcity on zcity.zguide=zguide.zidmtrip  LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory  and zarticle.zguide=zguide.zidmtrip %s where ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1   AND   (       ZARTICLE.ZCITY = zcity.zidmtrip  or zarticle.zcity is null  or zarticle.zcity <1)     AND ZARTICLECATEGORY.ZIDMTRIP IN ( %s)  AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='')  GROUP BY ZARTICLE.zidmtrip  ORDER BY  ZARTICLE.ZPOSITION  , ZARTICLE.ZCITY DESC ";

	// Joins the guide's default language (LANGUAGEDEFAULT) and the language to display (LANGUAGE)
	private static final String LANGUAGE_JOINS = " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";

	/**
	 * The article's zidmtrip id; the only field equals compares.
	 */
	public int articleId;
	public int index;
	/**
	 * getArticlesForGuide fills this from its third column, which selects zarticle.zidmtrip again.
	 */
	public int ownerId;
	public String title;
	public String label;
	/**
	 * Filled only by getArticlesForGuide, and only when its query returns exactly one row;
	 * otherwise it stays null.
	 */
	public String html;

	public Article2() {
	}

	public Article2(int ownerId, String title, String label) {
		// Delegates with html left null.
		this(ownerId, title, label, null);
	}

	public Article2(int ownerId, String title, String label, String html) {
		this.ownerId = ownerId;
		this.title = title;
		this.label = label;
		this.html = html;
	}

	/**
	 * Counts description rows for the fixed category id 22 that have non-empty HTML in the display
	 * language, using the cursor's row count rather than a COUNT column. A successful query with
	 * zero rows returns 0 directly. Only a thrown error or a null cursor leads to
	 * countArticlesFallback.
	 */
	public static int getArticleCount(TripDao dao) {
		Cursor cursor = null;
		try {
			cursor = dao.query(
					"ZARTICLECATEGORY",
					new StringBuilder()
							.append(" LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory")
							.append(" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle =zarticle.zidmtrip ")
							.append(" left join zguide on zguide.zisselected=1 ")
							.append(LANGUAGE_JOINS)
							.toString(),
					new String[] { "ZDESCRIPTION.Z_PK " },
					new StringBuilder()
							.append(" ZARTICLECATEGORY.ZIDMTRIP="+22)
							.append(" AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!=''")
							.append(" AND ZDESCRIPTION.ZTEXTHTML != 'null' AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE")
							.toString(), null, "ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC");
			// The result is the number of joined rows, not distinct articles, so one article with
			// two qualifying description rows counts twice.
			if (cursor != null) {
				int size = cursor.getCount();
				return size;
			}
		}
		catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		finally {
			// Runs before either the return above or the fallback below, so this cursor is closed
			// before the second query opens.
			AndroidUtils.closeCursor(cursor);
		}
		return countArticlesFallback(22, dao);
	}

	/**
	 * Fallback count for one category id. It returns the cursor's row count, or 0 when the DAO
	 * returns null or the query throws.
	 */
	private static int countArticlesFallback(int articleCategoryId, TripDao dao) {
		Cursor cursor = null;
		try {
			cursor = dao.query(
					"ZARTICLECATEGORY",
					new StringBuilder()
							.append(" left join zguide on zguide.zisselected=1 ")
							.append(" LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory")
							.append(" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle =zarticle.zidmtrip ")
							.toString(),
					new String[] { "ZDESCRIPTION.Z_PK " },
					new StringBuilder()
							.append(" ZARTICLECATEGORY.ZIDMTRIP=" + articleCategoryId)
							.append(" AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!=''")
							.append(" AND ZDESCRIPTION.ZTEXTHTML != 'null' AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE")
							.toString(), null, "ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC");

			if (cursor != null) {
				int size = cursor.getCount();
				return size;
			}
		}
		catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		finally {
			AndroidUtils.closeCursor(cursor);
		}
		return 0;
	}

	/**
	 * Checks whether any article whose ZSUPERARTICLE is in articleList (for example "4,9") has a
	 * display-language description with HTML or a subject, under the selected guide's city filter.
	 * The query returns one COUNT row. A zero count, a null cursor or an exception all fall
	 * through to hasArticlesFallback.
	 */
	public static boolean hasArticles(String articleList, TripDao dao) {
		Cursor c = null;
		try {
			c = dao.query(
					"ZARTICLE",
					new StringBuilder()
							.append(" left join zguide on zguide.zisselected=1 ")
							.append(" left join zcity on zcity.zguide=zguide.zidmtrip ")
							.append(LANGUAGE_JOINS)
							.append(" LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY")
							.append(" left join ZTRANSLATION ARTICLECATEGORYTRANSLATION on ")
							.append(" ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category' ")
							.append(" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip ").toString(),
					new String[] { "count(ZARTICLE.zidmtrip)" },
					new StringBuilder()
							.append(" ZARTICLE.ZSUPERARTICLE IN ( ")
							.append(articleList)
							.append(") AND ARTICLECATEGORYTRANSLATION.zlanguage=language.zcode AND ZDESCRIPTION.ZLANGUAGE=language.zcode AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='' )")
							.append(" and zarticle.zguide=zguide.zidmtrip  and CASE WHEN ZGUIDE.ZHASCITYFILTER ==1  then   zarticle.zcity=zcity.zidmtrip     else 1=1 end  ").toString(), null, "ZARTICLE.ZPOSITION asc ");
			if (c != null) {
				// moveToFirst is checked first so an empty cursor is never read at column 0.
				boolean found = c.moveToFirst() && (c.getInt(0) > 0);
				if (found) {
					return true;
				}
			}
		}
		catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		finally {
			AndroidUtils.closeCursor(c);
		}

		return hasArticlesFallback(articleList, dao);
	}

	/**
	 * Same count as hasArticles, but it matches translations and descriptions on LANGUAGEDEFAULT's
	 * code and drops the guide and city conditions. Its answer is final: false on a null cursor or
	 * an error.
	 */
	private static boolean hasArticlesFallback(String articleList, TripDao dao) {
		Cursor c = null;
		try {
			c = dao.query(
					"zarticle",
					new StringBuilder()
							.append(" left join zguide on zguide.zisselected=1 ")
							.append(" left join zcity on zcity.zguide=zguide.zidmtrip ")
							.append(LANGUAGE_JOINS)
							.append(" LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY")
							.append(" left join ZTRANSLATION ARTICLECATEGORYTRANSLATION on ")
							.append(" ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category' ")
							.append(" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip ").toString(), new String[] { "count(ZARTICLE.zidmtrip)" },
					new StringBuilder()
							.append(" ZARTICLE.ZSUPERARTICLE IN ( ")
							.append(articleList)
							.append(") AND ARTICLECATEGORYTRANSLATION.zlanguage=LANGUAGEDEFAULT.zcode AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.zcode AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='' ) ")
							.toString(), null, "ZARTICLE.ZPOSITION asc ");
			if (c != null) {
				boolean found = c.moveToFirst() && (c.getInt(0) > 0);
				return found;
			}
		}
		catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		finally {
			AndroidUtils.closeCursor(c);
		}
		return false;

	}

	/**
	 * Returns an open cursor of (_id, ZARTICLE_ZTITLE) for top-level articles in the given
	 * categories, and the caller must close it. The _id alias matches the column name Android's
	 * CursorAdapter requires. A null or empty result switches to the Q2 fallback, and any
	 * exception returns null.
	 */
	public static Cursor queryArticlesByCategory(String articleCategoryIds, TripDao dao) {
		try {
			Cursor cursor = dao.query(
					"ZARTICLECATEGORY",
					new StringBuilder()
							.append(" left join zguide on zguide.zisselected=1 ")
							.append(LANGUAGE_JOINS)
							.append(" left join zcity on zcity.zguide=zguide.zidmtrip ")
							.append(" LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory ")
							.append(" and zarticle.zguide=zguide.zidmtrip ")
							.append(" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip ")
							.append(" AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE")
							.toString(),
					new String[] { "ZARTICLE.zidmtrip AS _id", "ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE" },
					new StringBuilder()
							.append("( ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1 )")
							.append("  AND   (       ZARTICLE.ZCITY = zcity.zidmtrip   or zarticle.zcity is null   or zarticle.zcity <1)")
							.append("     AND ZARTICLECATEGORY.ZIDMTRIP IN ( ").append(articleCategoryIds)
							.append(")  AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') GROUP BY _id ")
							.toString(), null,
					"ZARTICLE.ZPOSITION  , ZARTICLE.ZCITY DESC");

			// The count check is needed because a query that succeeds with no rows still returns a
			// cursor.
			if (cursor != null && cursor.getCount() > 0) {
				return cursor;// else fall back to the guide's default language
			}

			// Reached when the display-language query yields no cursor or no rows.
			return queryArticlesByCategoryFallback(articleCategoryIds, dao);
		}
		catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

	private static Cursor queryArticlesByCategoryFallback(String articleCategoryIds, TripDao dao) {
		try {
			// Fills Q2's slots in order: the description join, then the id list.
			String q = String.format(Q2, SqlFragments.descriptionJoin(), articleCategoryIds);
			return dao.rawQuery(q, (String[]) null);
		}
		catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

	/**
	 * Returns an open cursor of articles whose description HTML or subject contains pattern, or
	 * null for an empty pattern or on error. Each row also carries two counts.
	 * hasArticleDescription counts display-language descriptions with HTML, or default-language
	 * ones when that count is zero. hasSubActicleCategories counts sub-articles with text, using
	 * the same language fallback. A row is kept only if either count is positive.
	 */
	public static Cursor searchArticles(String pattern, TripDao dao) {
		Cursor cursor = null;
		if (AppUtils.isEmpty(pattern)) {
			return null;
		}

		// Doubling single quotes keeps the pattern inside the SQL string literal, e.g. l'eau
		// becomes l''eau.
		String searchPattern = pattern.replaceAll("'", "''");
		try {
			StringBuilder query = new StringBuilder();
			// Both scalar subqueries refer to the outer row's zarticle, LANGUAGE and
			// LANGUAGEDEFAULT, so they are evaluated per article. HTML is matched against the
			// pattern as typed, while the subject is matched against the pattern after
			// AppUtils.removeDiacritics. The % on both sides makes each LIKE a substring match.
			query.append(" SELECT ZARTICLE.zidmtrip AS _id,ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE ")
					.append(" ,(")
					.append(" SELECT CASE WHEN articleDescCount > 0 THEN articleDescCount ELSE (")
					.append(" SELECT count(ZDESCRIPTION.z_pk) ")
					.append(" FROM ZDESCRIPTION")
					.append(" WHERE ")
					.append(" LANGUAGEDEFAULT.zcode = ZDESCRIPTION.ZLANGUAGE ")
					.append(" AND ZDESCRIPTION.zarticle = zarticle.zidmtrip ")
					.append("   AND (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != '')")
					.append(" LIMIT 1")
					.append(" ) END")
					.append(" FROM (")
					.append(" (")
					.append(" SELECT count(ZDESCRIPTION.z_pk) AS articleDescCount")
					.append(" FROM ZDESCRIPTION")
					.append(" WHERE ZDESCRIPTION.zarticle = zarticle.zidmtrip")
					.append("   AND ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE")
					.append("   AND (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != ''")
					.append(" AND ZDESCRIPTION.ZTEXTHTML != 'null')")
					.append(" LIMIT 1")
					.append(" )")
					.append(" )")
					.append(" ) ")
					.append(" AS hasArticleDescription")
					.append(" , (")
					.append(" SELECT CASE WHEN subArticleCategoriesCount > 0 THEN subArticleCategoriesCount ELSE (")
					.append(" SELECT count(SUBARTICLE.zidmtrip)")
					.append(" FROM ZARTICLE SUBARTICLE")
					.append(" LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip = SUBARTICLE.ZARTICLECATEGORY")
					.append(" LEFT JOIN ZTRANSLATION ARTICLECATEGORYTRANSLATION ON ARTICLECATEGORYTRANSLATION.ZMODELTYPE ='article_category'")
					.append(" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle = SUBARTICLE.zidmtrip AND ")
					.append(" ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.zcode")
					.append(" WHERE ")
					.append(" SUBARTICLE.ZSUPERARTICLE = zarticle.zidmtrip ")
					.append("   AND (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != '' OR ")
					.append(" ifnull(ZDESCRIPTION.ZSUBJECT, '') != '')")
					.append(" )")
					.append(" END") // closing case
					.append(" FROM (")
					.append(" (")
					.append(" SELECT count(SUBARTICLE.zidmtrip) AS subArticleCategoriesCount")
					.append(" FROM ZARTICLE SUBARTICLE")
					.append(" LEFT JOIN ")
					.append(" ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip = SUBARTICLE.ZARTICLECATEGORY")
					.append(" LEFT JOIN ")
					.append(" ZTRANSLATION ARTICLECATEGORYTRANSLATION ON ARTICLECATEGORYTRANSLATION.ZMODELTYPE = 'article_category'")
					.append(" AND ARTICLECATEGORYTRANSLATION.zlanguage = LANGUAGE.ZCODE and zarticlecategory.zidmtrip=ARTICLECATEGORYTRANSLATION.zmodelid")
					.append(" LEFT JOIN ")
					.append(" ZDESCRIPTION ON ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE AND ZDESCRIPTION.zarticle = SUBARTICLE.zidmtrip")
					.append(" WHERE SUBARTICLE.ZSUPERARTICLE = zarticle.zidmtrip AND ")
					.append(" (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != '' OR ")
					.append(" ifnull(ZDESCRIPTION.ZSUBJECT, '') != '')")
					.append(" )")
					.append(" )")
					.append(" ) ")
					.append(" AS hasSubActicleCategories")
					.append(" FROM ZARTICLECATEGORY")
					.append(" left join zguide on zguide.zisselected=1 ")
					.append(LANGUAGE_JOINS)
					.append(" LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory ")
					.append(SqlFragments.categoryTranslationJoin("zarticlecategory.zidmtrip"))
					.append(" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE ")
					.append(" AND ")
					.append(" ZDESCRIPTION.zarticle = zarticle.zidmtrip")
					.append("  WHERE ")
					.append("(hasArticleDescription>0 OR hasSubActicleCategories>0 ) ")
					.append("AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='' ) AND ")
					.append("(ZDESCRIPTION.ZTEXTHTML like '%")
					.append(searchPattern)
					.append("%' OR ZDESCRIPTION.ZSUBJECT like '%")
					.append(AppUtils.removeDiacritics(searchPattern))
					.append("%' ) ")
					.append(" ORDER BY ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC");
			String q = query.toString();
			// The caller receives the open cursor and is responsible for closing it.
			return dao.rawQuery(q, (String[]) null);
		}
		catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		finally {
			AndroidUtils.closeCursor(cursor);
		}
		return null;
	}

	/**
	 * Lists the articles of one category for the guide whose zsku equals the lowercased guideSku,
	 * or for the selected guide when guideSku is empty. A category id of 0 or below returns an
	 * empty list without querying. Articles with zguide null or below 1 join every guide, so
	 * shared articles are included. On an error, the rows read before it are still returned.
	 */
	public static ArrayList<Article2> getArticlesForGuide(int articleCategoryId, String guideSku, TripDao dao) {
		ArrayList<Article2> items = new ArrayList<Article2>();
		Cursor cursor = null;

		if (articleCategoryId <= 0) {
			AndroidUtils.closeCursor(null);
			return items;
		}

		try {
			// guideSku is lowercased and its quotes doubled before it goes into the zsku string
			// literal.
			String q = new StringBuilder()
					.append(" SELECT ZARTICLE.zidmtrip , ")
					.append("ZDESCRIPTION.zsubject , ")
					.append("zarticle.zidmtrip , ")
					.append("ZDESCRIPTION.ZTEXTHTML AS ZDESCRIPTION_ZTEXTHTML ")
					.append(" FROM zguide ")
					.append(" LEFT JOIN zarticle ON zguide.zidmtrip=zarticle.zguide ")
					.append(" or zarticle.zguide <1 or zarticle.zguide is null ")
					.append("  left join ZARTICLECATEGORY on zarticlecategory.zidmtrip=zarticle.zarticlecategory ")
					.append(LANGUAGE_JOINS)
					.append(SqlFragments.descriptionJoin())
					.append(" WHERE ").append(AppUtils.isEmpty(guideSku) ? (" zguide.zisselected=1 ") : (" zguide.zsku='" + guideSku.toLowerCase().replace("'", "''") + "'"))
					.append(" AND ZARTICLECATEGORY.ZIDMTRIP=").append(articleCategoryId)
					.append(" AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!=''")
					.append("  order by ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC ")
					.toString();
			String[] selectionArgs = null;
			cursor = dao.rawQuery(q, selectionArgs);
			// HTML is copied only when exactly one row comes back. For example, a category with a
			// single article gets its text in the list, while a category with three gets titles
			// only.
			final boolean fetchHtml = cursor != null && cursor.getCount() == 1;
			while (cursor != null && cursor.moveToNext()) {
				Article a = new Article();
				// Columns are read by position: 0 is the article id, 1 the subject, 2 the article
				// id again (stored as ownerId), and 3 the HTML.
				a.articleId = cursor.getInt(0);
				a.title = cursor.getString(1);
				a.ownerId = cursor.getInt(2);
				if (fetchHtml) {
					a.html = cursor.getString(3);
				}
				items.add(a);
			}
		}
		catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		finally {
			AndroidUtils.closeCursor(cursor);
		}
		return items;
	}

	/**
	 * Returns the category's name from the column TripQueries.coalesceTwo builds from the
	 * translated and the base name, or an empty string when no row is found or the query fails.
	 * langCode is appended verbatim after '=', so callers pass it as a complete SQL value, e.g.
	 * 'en' with its quotes.
	 */
	public static String getCategoryName(TripDao dao, int categoryId, String langCode) {
		Cursor c = null;
		try {
			String catNameColum = TripQueries.coalesceTwo("ARTICLECATEGORYTRANSLATION.zname", "ZARTICLECATEGORY.zname");
			String extraJoins = " left join ZTRANSLATION ARTICLECATEGORYTRANSLATION on " +
					" ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category' " +
					" AND zarticlecategory.zidmtrip=ARTICLECATEGORYTRANSLATION.ZMODELID " +
					" AND ARTICLECATEGORYTRANSLATION.zlanguage=" + langCode;
			c = dao.rawQuery(
					new StringBuilder()
							.append(" SELECT ")
							.append(catNameColum)
							.append(" FROM ZARTICLECATEGORY ")
							.append(" left join zguide on zguide.zisselected=1 ")
							.append(LANGUAGE_JOINS)
							.append(extraJoins)
							.append(" WHERE ZARTICLECATEGORY.zidmtrip=")
							.append(categoryId).toString(),
					(String[]) null);
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
		}
		catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		finally {
			AndroidUtils.closeCursor(c);
		}
		return "";
	}

	/**
	 * Lists top-level articles with text or a subject in the display language for the given
	 * category ids; GROUP BY yields one row per article. When ignoreCityFilter is false, the
	 * article must belong to the selected guide and, if that guide has ZHASCITYFILTER=1, to one of
	 * its cities. When it is true, both conditions are dropped. With first set, only one item is
	 * collected.
	 */
	public static ArrayList<Article2> getArticlesInCategory(Database dao, String categoryIds, boolean first, boolean ignoreCityFilter) {
		ArrayList<Article2> items = new ArrayList<Article2>();
		Cursor c = null;

		try {

			String query = new StringBuilder()
					.append(" SELECT ")
					.append(" ZARTICLE.ZIDMTRIP ,")
					.append("ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE ")
					.append(" FROM ZARTICLECATEGORY ")
					.append(" left join zguide on zguide.zisselected=1 ")
					.append(" left join zcity on zcity.zguide=zguide.zidmtrip ")
					.append(LANGUAGE_JOINS)
					.append(" LEFT JOIN zarticle ON zarticlecategory.ZIDMTRIP=zarticle.zarticlecategory ")
					.append(" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=ZARTICLE.ZIDMTRIP AND ZDESCRIPTION.zlanguage=LANGUAGE.ZCODE ")
					.append(" WHERE ")
					.append("   ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1 ")
					.append(" AND ZARTICLECATEGORY.ZIDMTRIP IN ( ").append(categoryIds)
					.append(")  AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') ")
					.append(ignoreCityFilter ? "" : " and zarticle.zguide=zguide.zidmtrip ")
					.append(ignoreCityFilter ? "" : " and CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 " +
							" then  " +
							"zarticle.zcity=zcity.zidmtrip " +
							" else 1=1 " +
							" end ")
					.append(" GROUP BY ZARTICLE.ZIDMTRIP " +
							" ORDER BY ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC")
					.toString();

			c = dao.rawQuery(query, (String[]) null);
			// Column 0 is the article id and column 1 the subject, aliased as the title.
			while (c != null && c.moveToNext()) {
				Article a = new Article();
				a.articleId = c.getInt(0);
				a.title = c.getString(1);
				items.add(a);
				// Breaking after the first add makes first=true return at most one item.
				if (first) {
					break;
				}
			}
		}
		catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		finally {
			AndroidUtils.closeCursor(c);
		}
		// Checked after finally, so the first cursor is already closed when the fallback opens its
		// own. An empty list here comes from no rows or from an error.
		if (items.isEmpty()) {
			return getArticlesInCategoryFallback(dao, categoryIds, first);
		}
		return items;
	}

	/**
	 * Runs Q with the id list. It honours first but not ignoreCityFilter, because Q always applies
	 * the guide and city conditions, and it returns an empty list on error.
	 */
	private static ArrayList<Article2> getArticlesInCategoryFallback(Database dao, String categoryIds, boolean first) {
		ArrayList<Article2> items = new ArrayList<Article2>();
		Cursor c = null;
		try {
			String q = String.format(Q, categoryIds);
			c = dao.rawQuery(q, (String[]) null);
			while (c != null && c.moveToNext()) {
				Article a = new Article();
				a.articleId = c.getInt(0);
				a.title = c.getString(1);
				items.add(a);
				if (first) {
					break;
				}
			}
		}
		catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		finally {
			AndroidUtils.closeCursor(c);
		}
		return items;
	}

	/**
	 * Two items are equal when their articleId matches; title, label, html and ownerId are
	 * ignored, and objects that are not Article2 are never equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Article2) {
			Article2 a = (Article2) o;
			return this.articleId == a.articleId;
		}
		return false;
	}
}
