/*
 * Writes a generic link row. The table and column names given to the constructor build the insert
 * SQL, and the values bind in the same order, one per column, so callers must pass exactly one
 * value for each column name.
 */
package com.velbevik.dao.entity;

import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

/** A row linking an item to a configuration of the guide (e.g. ZSORTKEYCONFITEM). */
public final class ConfItem extends SqlRecord {
	private final String table;
	private final String[] columns;
	private final Object[] values;

	public ConfItem(String table, String[] columns, Object... values) {
		this.table = table;
		this.columns = columns;
		this.values = values;
	}

	@Override
	public String getCacheKey() {
		// Keying the cached statement by table lets all link rows of one table share a statement.
		// This holds while each caller uses one column list per table, as the callers shown do.
		return table;
	}

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		for (int i = 0; i < values.length; i++) {
			// Numbers bind as long, null binds as a null string, and anything else binds as its
			// toString. A Boolean would therefore bind as text, so callers pass flags as 1 or 0.
			if (values[i] instanceof Number) {
				binder.bindLong(i + 1, ((Number) values[i]).longValue());
			} else {
				binder.bindString(i + 1, values[i] == null ? null : values[i].toString());
			}
		}
	}

	@Override
	public String insertSql() {
		StringBuilder names = new StringBuilder(), marks = new StringBuilder();
		// For table T and columns {"A","B"}, this gives "insert or replace into T (A,B) VALUES
		// (?,?)".
		for (int i = 0; i < columns.length; i++) {
			names.append(i == 0 ? "" : ",").append(columns[i]);
			marks.append(i == 0 ? "?" : ",?");
		}
		return "insert or replace into " + table + " (" + names + ") VALUES (" + marks + ")";
	}
}
