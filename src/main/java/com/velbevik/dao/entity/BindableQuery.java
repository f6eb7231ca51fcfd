package com.velbevik.dao.entity;

import com.velbevik.dao.BindContext;
import com.velbevik.dao.sqlite.StatementBinder;

/** A row that a TripDatabase writes through a cached statement of its SQL. */
public interface BindableQuery {
	String getSql();

	/** Queries with the same key share one prepared statement, so they bind the same layout. */
	String getCacheKey();

	void setIndex(int index);

	void bind(StatementBinder binder, int index, BindContext context) throws Exception;
}
