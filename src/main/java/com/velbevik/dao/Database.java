/*
 * Base for the app's POI databases: it opens one SQLite file, named after a schema resource, and
 * forwards queries, writes and transactions to its DatabaseConnection. Subclasses supply
 * clearCache and share the connection and a ContentValues. A few helpers add logic of their own: a
 * read that turns NULL into -1, and checks for a row or a column that close their cursors.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.aruba.guide.R;

/**
 * The main POI database (poi_db_main_&lt;schemaVervion&gt;): the query helpers every dao and model
 * class runs its SQL through.
 */
public abstract class Database {

	public final Context context;
	protected final DatabaseConnection db;
	protected final ContentValues contentValues = new ContentValues();

	protected Database(Context context) {
		this.context = context;
		// The file name ends with the schemaVervion string resource, so a new value opens a
		// separate, fresh database file instead of the old one.
		db = new DatabaseConnection(context, "poi_db_main_" + context.getString(R.string.schemaVervion));
	}

	protected abstract void clearCache();

	public static int getInt(Cursor cursor, int column) {
		// A NULL cell reads as -1, so callers can't tell a stored -1 from a NULL.
		return cursor.isNull(column) ? -1 : cursor.getInt(column);
	}

	public final Cursor rawQuery(String sql, String[] args) {
		return db.rawQuery(sql, args);
	}

	public final Cursor query(String table, String[] columns, String where, String[] args) {
		return db.query(table, columns, where, args);
	}

	public final Cursor query(String table, String[] columns, String where, String[] args, String orderBy) {
		return db.query(table, columns, where, args, orderBy);
	}

	public final Cursor query(String table, String joins, String[] columns, String where, String[] args, String orderBy) {
		return db.query(table, joins, columns, where, args, orderBy);
	}

	public final Cursor query(String table, String joins, String[] columns, String where, String[] args, String orderBy, boolean distinct) {
		return db.query(table, joins, columns, where, args, orderBy, distinct);
	}

	public final boolean exists(String table, String where) {
		Cursor cursor = null;
		try {
			// Selects the constant 1 with no arguments, so where must hold literal values; any
			// matching row gives true, e.g. where "zidmtrip=5" for that row.
			cursor = db.query(table, new String[]{"1"}, where, null, null);
			return cursor.moveToFirst();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** With a column, true only when the table has that column too. */
	public final boolean tableExists(String table, String column) {
		Cursor cursor = null;
		try {
			// table_info gives one row per column, with the column name at index 1; an unknown
			// table gives no rows and so false.
			cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			while (cursor.moveToNext()) {
				// Names match without regard to case; a null column is satisfied by the first
				// column found.
				if (column == null || column.equalsIgnoreCase(cursor.getString(1))) {
					return true;
				}
			}
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public final long insert(String table, ContentValues values) {
		return db.insert(table, values);
	}

	public final long replace(String table, ContentValues values) {
		return db.replace(table, values);
	}

	public final int update(String table, String where, ContentValues values) {
		return db.update(table, where, values);
	}

	public final int update(String table, String where, ContentValues values, String[] args) {
		return db.update(table, where, values, args);
	}

	public final boolean delete(String table, String where) {
		return db.delete(table, where, null);
	}

	public final boolean delete(String table, String where, String[] args) {
		return db.delete(table, where, args);
	}

	public final void execSQL(String sql) {
		db.execSQL(sql);
	}

	public final void execSQL(String sql, String[] args) {
		db.execSQL(sql, args);
	}

	/**
	 * The calls go begin, then the work, then setTransactionSuccessful, then endTransaction;
	 * ending without the successful mark rolls the work back.
	 */
	public final void beginTransaction() {
		db.beginTransaction();
	}

	public final void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public final void endTransaction() {
		db.endTransaction();
	}

	public final void close() {
		db.close();
	}
}
