/*
 * Ties the import machinery to the app's main POI database through a single instance whose
 * TripDatabase wraps the same SQLiteDatabase that TripDao uses. Imported records are bound into
 * compiled statements, cached by key and inserted at once, so flushing and index creation do
 * nothing. The same wrapper answers the import's reads on download records, hidden pois, subjects
 * and transport archives. update drives a whole guide import from its index file.
 */
package com.velbevik.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.velbevik.dao.config.DownloadRecord;
import com.velbevik.dao.config.GuideConfig;
import com.velbevik.dao.entity.BindableQuery;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.entity.query.CityFilterQuery;
import com.velbevik.dao.sqlite.StatementBinder;
import com.velbevik.dao.services.CancelCheck;
import com.velbevik.dao.sqlite.TripDatabase;
import com.velbevik.net.HttpDownloader;
import com.velbevik.tools.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's BindContext: imports write into the main POI database of TripDao, each queued row
 * right away.
 */
public final class DatabaseManager extends BindContext {

	/**
	 * Base of the guide data on the server; a guide's or a city's sku is the path segment after
	 * it.
	 */
	private static final String DATA_URL = "https://guides.example/Guides_data_android/";
	private static DatabaseManager instance;

	private DatabaseManager(Context context) {
		// Shares the open SQLiteDatabase of TripDao's connection, so imported rows land in the
		// file the app reads.
		super(new MainDatabase(TripDao.getInstance(context).db.database));
	}

	public static synchronized DatabaseManager getInstance(Context context) {
		if (instance == null) {
			// The application context keeps the singleton from holding on to a screen;
			// synchronized stops two threads from building two instances.
			instance = new DatabaseManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Imports the guide's configuration: its index (GuideConfig) from the import dir when it is
	 * there, else from the guide's data on the server; the files it lists are downloaded and
	 * imported in the background.
	 */
	public final boolean update(String[] languages, String sku, String importDir, boolean mainPass, boolean preshow, boolean serverReachable,
			boolean localOnly, CancelCheck check, DownloadItem item, double[] totalEstimate) throws Exception {
		// An index file under importDir/sku is read directly; only when it is absent is the index
		// fetched from the server.
		File index = new File(importDir, sku + "/index.json");
		String json = index.isFile() ? AppUtils.readFileText(index.getPath())
				: HttpDownloader.fetch(DATA_URL + sku + "/index.json", false, null, null, 60000, 60000);
		// Blank text, whether from an empty file or an empty fetch, ends the import with false
		// before any parsing.
		if (AppUtils.isBlank(json)) {
			return false;
		}
		// The index is parsed into a GuideConfig and synced with this manager as the bind context;
		// exceptions from sync reach the caller, so true only means an index was found and synced.
		JsonMapperHolder.getMapper().readValue(json, GuideConfig.class)
				.sync(languages, sku, null, this, mainPass, preshow, serverReachable, localOnly, check, item, null, totalEstimate);
		return true;
	}

	/** Queues the record; with flush the queued rows are written at once. */
	public final void save(BindableQuery record, boolean flush) throws Exception {
		// Passes -1 as the index, as insertJson does.
		insert(record, -1);
		if (flush) {
			// Here flush reaches commitBatch, which writes nothing, because each row was already
			// inserted when it was queued.
			flush();
		}
	}

	private static final class MainDatabase implements TripDatabase {
		private final SQLiteDatabase db;
		/**
		 * Compiled statements are kept by the query's cache key, so records of one kind reuse one
		 * statement.
		 */
		private final HashMap<String, StatementBinder> statements = new HashMap<String, StatementBinder>();

		MainDatabase(SQLiteDatabase db) {
			this.db = db;
		}

		/**
		 * A record with blank SQL is skipped with false. The method is synchronized because the
		 * map and each cached statement's bindings are shared: two threads binding at once would
		 * mix their values into one insert.
		 */
		@Override
		public synchronized boolean queueStatement(BindableQuery query, int index, BindContext context) throws Exception {
			String sql = query.getSql();
			if (AppUtils.isBlank(sql)) {
				return false;
			}
			StatementBinder statement = statements.get(query.getCacheKey());
			if (statement == null) {
				statement = new RowStatement(db.compileStatement(sql));
				statements.put(query.getCacheKey(), statement);
			}
			query.bind(statement, index, context);
			// In RowStatement, addBatch runs the insert and clears the bindings, leaving the
			// statement ready for the next record.
			statement.addBatch();
			return true;
		}

		@Override
		public boolean queueStatements(BindableQuery[] queries, int index, BindContext context) throws Exception {
			for (int i = 0; queries != null && i < queries.length; i++) {
				// Each record takes the owner index before it is bound. The result of
				// queueStatement is not checked, so a record with blank SQL is skipped silently,
				// and a null array queues nothing.
				queries[i].setIndex(index);
				queueStatement(queries[i], index, context);
			}
			return true;
		}

		@Override
		public HashMap<String, DownloadRecord> loadDownloads(String sku) {
			HashMap<String, DownloadRecord> records = new HashMap<String, DownloadRecord>();
			// Loads the rows of this sku plus the rows with no sku (NULL or empty); when two
			// records share a key, the row read last is kept.
			Cursor c = db.rawQuery("SELECT ZTIMESTAMP, ZIDMTRIP, ZLANGUAGE, ZISMAIN, ZCITYID, ZSUBJECT, ZFILE, ZSKU FROM ZDATADOWNLOAD WHERE ZSKU=? OR ifnull(ZSKU,'')=''", new String[]{String.valueOf(sku)});
			try {
				while (c.moveToNext()) {
					DownloadRecord record = new DownloadRecord();
					record.timestamp = c.getLong(0);
					record.tripId = c.getInt(1);
					record.language = c.getString(2);
					// ZISMAIN counts as main only when it is exactly 1.
					record.isMain = c.getInt(3) == 1;
					record.cityId = c.getInt(4);
					record.subjectId = c.getInt(5);
					record.file = c.getString(6);
					record.sku = c.getString(7);
					records.put(record.key(), record);
				}
			} finally {
				c.close();
			}
			return records;
		}

		/** The shipped database already holds its indexes. */
		@Override
		public boolean createIndexes() {
			return true;
		}

		/** Rows are written as they are queued. */
		@Override
		public boolean commitBatch() {
			return true;
		}

		@Override
		public void updateHiddenPois(String sku, String ids, boolean desactivate) {
			if (AppUtils.isBlank(ids)) {
				return;
			}
			// Limits each update to pois whose city belongs to the guide with this sku, through
			// the filter's one ? mark.
			String cityFilter = " and zcity in (select zcity.zidmtrip from zguide left join zcity on zcity.zguide=zguide.zidmtrip where zguide.zsku=?)";
			String[] idValues = ids.split(",");
			String[] args = new String[idValues.length + 1];
			StringBuilder marks = new StringBuilder();
			// The sku fills the city filter's mark and the ids follow, in the order of the marks
			// in the SQL; ids "12, 15" give args {sku, "12", "15"} and marks "?,?".
			args[0] = sku;
			for (int i = 0; i < idValues.length; i++) {
				args[i + 1] = idValues[i].trim();
				marks.append(i == 0 ? "?" : ",?");
			}
			if (desactivate) {
				// In deactivate mode every guide poi with a positive id is hidden first, and then
				// only the listed ones are shown again; the ZHIDDEN checks skip rows already in
				// the target state.
				db.execSQL("update ZPOI set ZHIDDEN=1 where zidmtrip>0 and ZHIDDEN!=1" + cityFilter, new Object[]{sku});
				db.execSQL("update ZPOI set ZHIDDEN=0 where ZHIDDEN!=0" + cityFilter + " and zidmtrip in (" + marks + ")", args);
			} else {
				// Otherwise the listed pois keep their state, and every other poi of the guide is
				// hidden.
				db.execSQL("update ZPOI set ZHIDDEN=1 where ZHIDDEN!=1" + cityFilter + " and zidmtrip not in (" + marks + ")", args);
			}
		}

		@Override
		public boolean hasAllColumnsTrue(String sku, boolean ancillaries, boolean countries) {
			Cursor c = db.rawQuery(CityFilterQuery.buildQuery(sku, ancillaries, countries, true), null);
			try {
				// True only when the query's first row has columns and each of them reads 1; a row
				// of 1, 1, 0 gives false, and so does no row at all.
				boolean result = c.moveToFirst() && c.getColumnCount() > 0;
				for (int i = 0; result && i < c.getColumnCount(); i++) {
					result = c.getInt(i) == 1;
				}
				return result;
			} finally {
				c.close();
			}
		}

		@Override
		public ArrayList<Integer> getSubjectIds(String sku, boolean checkActive) {
			ArrayList<Integer> subjects = new ArrayList<Integer>();
			// Distinct ids of the subjects in the guide's subject configuration whose subject is
			// active.
			Cursor c = db.rawQuery("select distinct ZSUBJECTCONFITEM.zsubject from zguide left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject where ZGUIDE.zsku=? and zsubject.zisactive=1", new String[]{String.valueOf(sku)});
			try {
				while (c.moveToNext()) {
					subjects.add(c.getInt(0));
				}
			} finally {
				c.close();
			}
			return subjects;
		}

		@Override
		public void rollbackTransaction() {
		}

		/** The street and the station name archives of the guide's city, by the city sku. */
		@Override
		public String[] getTransportUrls(String sku, boolean tableCopy) {
			String base = DATA_URL;
			String citySku = sku;
			Cursor c = db.rawQuery("SELECT distinct zcity.zsku FROM zguide LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip WHERE zguide.zsku=?", new String[]{String.valueOf(sku)});
			try {
				// The guide sku stays in use unless the guide's cities have exactly one distinct,
				// non-null sku.
				if (c.getCount() == 1 && c.moveToFirst() && c.getString(0) != null) {
					citySku = c.getString(0);
				}
			} finally {
				c.close();
			}
			// With tableCopy the street archive is null, and only the station archive is given.
			return new String[]{tableCopy ? null : base + citySku + "/transportNameStreet.json.zip", base + citySku + "/transportNameStation.json.zip"};
		}

		/**
		 * Failures are reported as false instead of thrown.
		 */
		@Override
		public boolean runUpdate(String sql) {
			try {
				db.execSQL(sql);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Every call throws, since this database keeps no list of remote items.
		 */
		@Override
		public ArrayList<DownloadItem> loadRemoteItems(String sku) throws Exception {
			throw new Exception("No remote items in the app database");
		}

		@Override
		public boolean supports(String dataType) {
			return true;
		}

		@Override
		public String[] resolveNames(String[] files, String masterFile) {
			return files;
		}

		@Override
		public void open() {
		}

		@Override
		public void close() {
		}
	}

	/** A compiled insert; addBatch runs it with the bound row. */
	private static final class RowStatement implements StatementBinder {
		private final SQLiteStatement statement;

		RowStatement(SQLiteStatement statement) {
			this.statement = statement;
		}

		@Override
		public void bindInt(int index, int value) {
			// SQLite binds integers as long, so an int is bound with bindLong.
			statement.bindLong(index, value);
		}

		@Override
		public void bindLong(int index, long value) {
			statement.bindLong(index, value);
		}

		@Override
		public void bindDouble(int index, double value) {
			statement.bindDouble(index, value);
		}

		@Override
		public void bindString(int index, String value) {
			// A null string binds SQL NULL, where bindString would refuse it.
			if (value == null) {
				statement.bindNull(index);
			} else {
				statement.bindString(index, value);
			}
		}

		@Override
		public void addBatch() {
			// Runs the insert now and clears the bindings, so a field that the next record leaves
			// unbound is NULL rather than the last record's value.
			statement.executeInsert();
			statement.clearBindings();
		}

		/**
		 * Nothing is pending, because addBatch has already inserted each row.
		 */
		@Override
		public void flush() {
		}

		@Override
		public void clearBindings() {
			statement.clearBindings();
		}
	}
}
