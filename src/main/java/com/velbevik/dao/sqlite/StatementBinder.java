package com.velbevik.dao.sqlite;

/**
 * One prepared insert statement: records bind a row (indexes from 1), addBatch queues it and flush
 * writes the queued rows.
 */
public interface StatementBinder {
	void bindInt(int index, int value) throws Exception;

	void bindLong(int index, long value) throws Exception;

	void bindDouble(int index, double value) throws Exception;

	void bindString(int index, String value) throws Exception;

	void addBatch() throws Exception;

	void flush() throws Exception;

	void clearBindings() throws Exception;
}
