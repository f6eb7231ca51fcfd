/*
 * Declares the store a guide's configuration is imported into. Statements are queued with
 * queueStatement or queueStatements, committed with commitBatch, or dropped with
 * rollbackTransaction. open and close bracket its use. The other methods read or update guide data
 * by sku, such as the download records, subject ids, hidden pois and transport urls.
 */
package com.velbevik.dao.sqlite;

import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.DownloadRecord;
import com.velbevik.dao.entity.BindableQuery;
import com.velbevik.dao.entity.DownloadItem;

import java.util.ArrayList;
import java.util.HashMap;

/** The store a guide's configuration is imported into. */
public interface TripDatabase {
	boolean queueStatement(BindableQuery query, int index, BindContext context) throws Exception;

	boolean queueStatements(BindableQuery[] queries, int index, BindContext context) throws Exception;

	/**
	 * Returns the stored download records of the guide, keyed by String.
	 */
	HashMap<String, DownloadRecord> loadDownloads(String sku);

	boolean createIndexes() throws Exception;

	/**
	 * Writes the statements queued so far.
	 */
	boolean commitBatch() throws Exception;

	void updateHiddenPois(String sku, String ids, boolean desactivate);

	boolean hasAllColumnsTrue(String sku, boolean ancillaries, boolean countries);

	ArrayList<Integer> getSubjectIds(String sku, boolean checkActive);

	void rollbackTransaction() throws Exception;

	String[] getTransportUrls(String sku, boolean tableCopy) throws Exception;

	boolean runUpdate(String sql);

	ArrayList<DownloadItem> loadRemoteItems(String sku) throws Exception;

	boolean supports(String dataType);

	String[] resolveNames(String[] files, String masterFile) throws Exception;

	void open() throws Exception;

	void close() throws Exception;
}
