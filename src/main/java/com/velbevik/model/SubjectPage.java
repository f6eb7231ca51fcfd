/*
 * Finds an article of the given subject that belongs to the city of the selected guide, then
 * returns that article's text in the guide language, or else the default language, through
 * ArticleDescription. A missing article, a failed query or no text all yield null; failures are
 * reported, not thrown.
 */
package com.velbevik.model;

import com.velbevik.dao.Database;

/** The page of text a subject has in the selected guide. */
public final class SubjectPage {

	public static String getContent(Database db, int subjectId) {
		Integer articleId = null;
		android.database.Cursor c = null;
		try {
			c = db.rawQuery("SELECT ZARTICLE.ZIDMTRIP FROM ZARTICLE LEFT JOIN zguide ON zguide.zisselected=1 LEFT JOIN zcity city ON city.zguide=zguide.zidmtrip WHERE ZARTICLE.ZSUBJECT=? AND ZARTICLE.ZCITY=city.zidmtrip LIMIT 1", new String[]{String.valueOf(subjectId)});
			if (c != null && c.moveToFirst()) articleId = c.getInt(0);
		} catch (Throwable e) {
			com.velbevik.tools.AndroidUtils.reportException(e, false);
		} finally {
			com.velbevik.tools.AndroidUtils.closeCursor(c);
		}
		ArticleDescription d = articleId == null ? null : ArticleDescription.findDescription(articleId, db);
		return d != null ? d.textHtml : null;
	}
}
