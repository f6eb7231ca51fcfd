package com.velbevik.dao.config;

import com.velbevik.dao.entity.BindableQuery;

/**
 * An imported row: its insert SQL and how it binds. The owning record's id (setIndex) reaches the
 * records that need it, e.g. the tags of a poi.
 */
public abstract class SqlRecord implements BindableQuery {

	public abstract String insertSql();

	@Override
	public String getSql() {
		return insertSql();
	}

	@Override
	public String getCacheKey() {
		return getClass().getName();
	}

	@Override
	public void setIndex(int index) {
	}
}
