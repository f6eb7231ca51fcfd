package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

/**
 * The text of an article or a POI (ZDESCRIPTION) in the selected guide's language, falling back
 * to the guide's default language.
 */
public class ArticleDescription {
	public int articleId;
	public String subject;
	public String textHtml;
	public boolean hasSuperArticle;

	static final String LANGUAGE_JOIN = " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";
	// the guide language first, then the default language
	static final String LANGUAGE_ORDER = " ORDER BY CASE WHEN ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE THEN 0 ELSE 1 END LIMIT 1";
	static final String LANGUAGE_MATCH = " AND (ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE OR ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE) ";

	/** null when the article has no text in either language. */
	public static ArticleDescription findDescription(int articleId, Database db) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT ZDESCRIPTION.ZSUBJECT, ZDESCRIPTION.ZTEXTHTML FROM ZDESCRIPTION " + LANGUAGE_JOIN
					+ " WHERE ZDESCRIPTION.ZARTICLE=?" + LANGUAGE_MATCH + LANGUAGE_ORDER, new String[]{String.valueOf(articleId)});
			if (c != null && c.moveToFirst()) {
				ArticleDescription d = new ArticleDescription();
				d.articleId = articleId;
				d.subject = c.getString(0);
				d.textHtml = c.getString(1);
				return d;
			}
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(c);
		}
		return null;
	}

	/** Never null: an article without text still says whether other articles hang under it. */
	public static ArticleDescription loadArticle(Database db, int articleId) {
		ArticleDescription d = findDescription(articleId, db);
		if (d == null) {
			d = new ArticleDescription();
			d.articleId = articleId;
		}
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT ZIDMTRIP FROM ZARTICLE WHERE ZSUPERARTICLE=? LIMIT 1", new String[]{String.valueOf(articleId)});
			d.hasSuperArticle = c != null && c.moveToFirst();
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(c);
		}
		return d;
	}

	public static boolean hasDescription(int articleId, Database db) {
		ArticleDescription d = findDescription(articleId, db);
		return d != null && !AppUtils.isBlank(d.textHtml);
	}

	private static String queryString(Database db, String sql, String arg) {
		Cursor c = null;
		try {
			c = db.rawQuery(sql, arg == null ? null : new String[]{arg});
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return null;
		} finally {
			AndroidUtils.closeCursor(c);
		}
	}

	/** The POI's external link, or null when it has none. */
	public static String getExternalLink(int poiId, Database db) {
		return queryString(db, "SELECT ZDESCRIPTION.ZEXTERNALLINK FROM ZDESCRIPTION " + LANGUAGE_JOIN
				+ " WHERE ZDESCRIPTION.ZPOI=? AND ifnull(ZDESCRIPTION.ZEXTERNALLINK,'')!=''" + LANGUAGE_MATCH + LANGUAGE_ORDER, String.valueOf(poiId));
	}

	/** The texts of all articles of an article category, in their order, as one page. */
	public static String getCategoryTexts(Database db, int categoryId) {
		Cursor c = null;
		StringBuilder html = new StringBuilder();
		try {
			c = db.rawQuery("SELECT ZARTICLE.ZIDMTRIP FROM ZARTICLE WHERE ZARTICLE.ZARTICLECATEGORY=? ORDER BY ZARTICLE.ZPOSITION", new String[]{String.valueOf(categoryId)});
			while (c != null && c.moveToNext()) {
				ArticleDescription d = findDescription(c.getInt(0), db);
				if (d == null || AppUtils.isBlank(d.textHtml)) continue;
				if (!AppUtils.isBlank(d.subject)) html.append("<h3>").append(d.subject).append("</h3>");
				html.append(d.textHtml);
			}
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(c);
		}
		return html.length() > 0 ? html.toString() : null;
	}

	/** The text of the selected guide's own article: the one without category, subject or parent. */
	public static String getIntroText(Database db) {
		String articleId = queryString(db, "SELECT ZARTICLE.ZIDMTRIP FROM ZARTICLE LEFT JOIN zguide ON zguide.zisselected=1 WHERE ZARTICLE.ZGUIDE=zguide.ZIDMTRIP AND ifnull(ZARTICLE.ZARTICLECATEGORY,0)<1 AND ifnull(ZARTICLE.ZSUBJECT,0)<1 AND ifnull(ZARTICLE.ZSUPERARTICLE,0)<1 ORDER BY ZARTICLE.ZPOSITION LIMIT 1", null);
		ArticleDescription d = articleId == null ? null : findDescription(Integer.parseInt(articleId), db);
		return d != null ? d.textHtml : null;
	}

	/** Stores the text the user wrote for a POI of their own, in place of any earlier one. */
	public static boolean saveDescription(String description, String poiLocalId, Database db) {
		try {
			if (AppUtils.isBlank(poiLocalId)) return true;
			db.delete("ZDESCRIPTION", "ZPOIIDLOCAL=?", new String[]{poiLocalId});
			if (AppUtils.isBlank(description)) return true;
			String language = queryString(db, "SELECT ifnull(LANGUAGE.ZCODE, LANGUAGEDEFAULT.ZCODE) FROM (SELECT 1) " + LANGUAGE_JOIN + " LIMIT 1", null);
			ContentValues values = new ContentValues();
			values.put("ZPOIIDLOCAL", poiLocalId);
			values.put("ZLANGUAGE", language == null ? "" : language);
			values.put("ZTEXTHTML", description);
			values.put("ZCREATEDAT", AppUtils.currentSeconds());
			values.put("ZUPDATEDAT", AppUtils.currentSeconds());
			return db.insert("ZDESCRIPTION", values) > 0;
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return false;
		}
	}

	/** Removes the texts of a POI by whichever of its ids is set (the pk is not stored with them). */
	public static void deleteDescriptions(int poiPk, int mtripId, int shareId, String localId, Database db) {
		try {
			if (mtripId > 0) db.delete("ZDESCRIPTION", "ZPOI=?", new String[]{String.valueOf(mtripId)});
			if (shareId > 0) db.delete("ZDESCRIPTION", "ZPOIIDSHARE=?", new String[]{String.valueOf(shareId)});
			if (!AppUtils.isBlank(localId)) db.delete("ZDESCRIPTION", "ZPOIIDLOCAL=?", new String[]{localId});
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
	}
}
