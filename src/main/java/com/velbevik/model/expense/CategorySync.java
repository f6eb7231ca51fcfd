/*
 * Inserts one ZPMCRELATION row that links the category id to the voyage, with its active flag
 * stored as 1 or 0. Missing JSON fields become 0 or false through optInt and optBoolean, and any
 * failure is reported and returns false.
 */
package com.velbevik.model.expense;

import android.content.ContentValues;

import com.velbevik.dao.Database;

import org.json.JSONObject;

import static com.velbevik.tools.AndroidUtils.reportException;

/** Stores the expense categories a voyage offers, like ExpenseDao does for payment modes. */
public final class CategorySync {

	public static boolean importCategory(Database db, final JSONObject json, int voyageId) {
		try {
			final ContentValues values = new ContentValues();
			values.put("ZEXPENSECATEGORY", json.optInt("id"));
			values.put("ZVOYAGEID", voyageId);
			values.put("ZACTIVE", json.optBoolean("active") ? 1 : 0);
			return db.insert("ZPMCRELATION", values) > 0L;
		} catch (Exception e) {
			reportException(e, false);
		}
		return false;
	}
}
