/*
 * Wraps one open SQLiteDatabase file and offers the query, write and transaction calls that the
 * Database layer forwards to it. Most methods pass straight through. One query form builds its own
 * SELECT from a table, joins, columns, a filter and an order. The four-argument query also moves
 * its cursor to the first row.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One open SQLite file of the databases dir, with the query helpers the daos use.
 */
public class DatabaseConnection {

	public final Context context;
	final SQLiteDatabase database;

	public DatabaseConnection(Context context, String name) {
		this.context = context;
		// getDatabasePath places the file in the app's databases dir, and the file is created when
		// absent.
		database = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null);
	}

	public final Cursor rawQuery(String sql, String[] args) {
		return database.rawQuery(sql, args);
	}

	/** The cursor comes back on its first row, when there is one. */
	public final Cursor query(String table, String[] columns, String where, String[] args) {
		Cursor cursor = database.query(table, columns, where, args, null, null, null);
		if (cursor != null) {
			// Callers reading this cursor start on row one; calling moveToNext first would skip
			// that row.
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Unlike the four-argument form, this cursor is left before its first row.
	 */
	public final Cursor query(String table, String[] columns, String where, String[] args, String orderBy) {
		return database.query(table, columns, where, args, null, null, orderBy);
	}

	public final Cursor query(String table, String joins, String[] columns, String where, String[] args, String orderBy) {
		return query(table, joins, columns, where, args, orderBy, false);
	}

	/** table and joins form the FROM part, e.g. "ZPOI" and " left join zcity on ... ". */
	public final Cursor query(String table, String joins, String[] columns, String where, String[] args, String orderBy, boolean distinct) {
		// Example: table ZPOI, joins null, columns {"ZNAME", ""} and where "ZHIDDEN=0" give
		// "SELECT ZNAME FROM ZPOI  WHERE ZHIDDEN=0"; args fill the ? marks of joins and where, in
		// that order.
		StringBuilder sql = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ");
		// Callers pass blank columns for optional parts (a section column); they are left out.
		java.util.List<String> fields = new java.util.ArrayList<String>();
		// Null columns select every column with *.
		for (String column : columns == null ? new String[]{"*"} : columns) {
			if (column != null && column.trim().length() > 0) {
				fields.add(column);
			}
		}
		sql.append(android.text.TextUtils.join(",", fields));
		// The joins are pasted raw after the table, so they carry their own join keywords and
		// conditions.
		sql.append(" FROM ").append(table).append(' ').append(joins == null ? "" : joins);
		if (where != null && where.trim().length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		if (orderBy != null && orderBy.trim().length() > 0) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		return database.rawQuery(sql.toString(), args);
	}

	public final long insert(String table, ContentValues values) {
		return database.insert(table, null, values);
	}

	public final long replace(String table, ContentValues values) {
		return database.replace(table, null, values);
	}

	public final int update(String table, String where, ContentValues values) {
		// Without arguments, the where clause must hold literal values.
		return database.update(table, values, where, null);
	}

	public final int update(String table, String where, ContentValues values, String[] args) {
		return database.update(table, values, where, args);
	}

	/** True when at least one row went. */
	public final boolean delete(String table, String where, String[] args) {
		return database.delete(table, where, args) > 0;
	}

	public final void execSQL(String sql) {
		database.execSQL(sql);
	}

	public final void execSQL(String sql, String[] args) {
		// The array form of SQLiteDatabase.execSQL rejects null arguments, so a null falls back to
		// the plain form.
		if (args == null) {
			database.execSQL(sql);
		} else {
			database.execSQL(sql, args);
		}
	}

	public final void beginTransaction() {
		database.beginTransaction();
	}

	public final void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public final void endTransaction() {
		database.endTransaction();
	}

	public final void close() {
		database.close();
	}
}
