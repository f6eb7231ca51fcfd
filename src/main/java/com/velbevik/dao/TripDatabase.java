/*
 * Stores computed trips in a local SQLite database so that a route, its points and its turn
 * instructions can be reused, and also keeps a table of notification messages. A trip row links a
 * start area and exact stop point to a text key. Route points and instructions are stored under
 * that same key. findTrip finds a key, then findRoutePoints and getInstructions load the rows for
 * it. Every insert goes through insertRow, using the shared columnNames and values lists, so calls
 * must not overlap. After close2 the helper is null and no other method can be used.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velbevik.constants.InstructionType;
import com.velbevik.constants.TravelMode;
import com.velbevik.core.AppPaths;
import com.velbevik.routing.directions.Instruction;
import com.velbevik.routing.directions.RouteCalculator;
import com.velbevik.model.MetroNode;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;

import org.mapsforge.geo.GeoCoordinate;

import java.io.File;
import java.util.ArrayList;

public final class TripDatabase {

	private final String tripTable = "T_RTRIP";
	private final String startLatitudeColumn = "ZSTARTLATITUDE";
	private final String startLongitudeColumn = "ZSTARTLONGITUDE";
	private final String stopLatitudeColumn = "ZSTOPLATITUDE";
	private final String stopLongitudeColumn = "ZSTOPLONGITUDE";
	private final String useMetroColumn = "ZUSEMETRO";
	private final String totalTravelingTimeColumn = "ZTOTALTRAVELINGTIME";
	private final String routeTable = "T_ROUTE";
	private final String latitudeColumn = "ZLATITUDE";
	private final String longitudeColumn = "ZLONGITUDE";
	private final String keyColumn = "ZKEY";
	private final String isStationColumn = "ZIS_STATION";
	/**
	 * Same column name as keyColumn, so trip, route and instruction rows all join on ZKEY.
	 */
	private final String tripKeyColumn = "ZKEY";
	private final String instructionTable = "T_INSTRUCTION";
	private final String messageTable = "T_MESSAGE";
	private final String idColumn = "ZID";
	private final String name1Column = "ZNAME1";
	private final String name2Column = "ZNAME2";
	private final String name3Column = "ZNAME3";
	private final String distanceColumn = "ZDISTANCE";
	private final String instructionColumn = "ZINSTRUCTION";
	private final String instructionLatColumn = "ZINSTRUCTION_LAT";
	private final String instructionLonColumn = "ZINSTRUCTION_LON";
	private final String instructionModeColumn = "ZINSTRUCTION_MODE";
	/**
	 * Scratch lists shared by every insert: a caller fills them by index and passes them straight
	 * to insertRow, and the next insert clears them.
	 */
	final ArrayList<String> columnNames = new ArrayList<String>();
	final ArrayList<String> values = new ArrayList<String>();
	private final int schemaVersion = 5;
	private ContentValues contentValues;
	protected DatabaseHelper helper;

	/**
	 * The trip and route tables name their autoincrement key ID, while the instruction and message
	 * tables use idColumn (ZID).
	 */
	private final String routeIdColumn = "ID";
	private final String instructionIdColumn = "ID";

	/**
	 * A null or empty-looking suffix still produces a file named "rh" plus the suffix, because
	 * DatabaseHelper prepends "rh".
	 */
	public TripDatabase(Context context, String dbSuffix) {
		contentValues = new ContentValues();
		try {
			helper = new DatabaseHelper(context, dbSuffix);
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);

			// The database file may be corrupt: delete it and open a fresh one
			try {
				// The path matches the name DatabaseHelper passes to SQLiteOpenHelper ("rh" plus
				// the suffix) inside the app's database directory. If the second attempt also
				// throws, helper stays null and later calls fail.
				new File(AppPaths.getInstance(context).getDbParentDir() + "/rh" + dbSuffix).delete();
				helper = new DatabaseHelper(context, dbSuffix);
				
			} catch (Exception ex) {
				AndroidUtils.reportException(ex, false);
			}
		}
	}

	public TripDatabase(Context context) {
		this(context, AppSettings.getInstance(context).getAppNameLower());
	}

	/**
	 * Empties trips, routes and instructions but leaves the message table untouched, then closes
	 * the connection.
	 */
	public final void clearAll() {
		final SQLiteDatabase database = helper.getWritableDatabase();
		database.delete(tripTable, null, null);
		database.delete(routeTable, null, null);
		database.delete(instructionTable, null, null);
		database.close();
	}

	/**
	 * Returns an empty list when no row matches and null when a query or read throws. Rows flagged
	 * as stations become MetroNode objects, so saveRoute can restore the flag on a later save.
	 */
	public final ArrayList<GeoCoordinate> findRoutePoints(String routeKey) {
		Cursor cursor = null;
		try {
			// The key is wrapped in % wildcards, so this is a substring match: key "12" also
			// returns the points stored under "123".
			cursor = queryTable(routeTable, new String[] { latitudeColumn, longitudeColumn, isStationColumn },
					keyColumn + " like ?", new String[] { "%" + routeKey + "%" });

			final ArrayList<GeoCoordinate> routePoints = new ArrayList<GeoCoordinate>();
			if (cursor != null) {
				// Rewinds before the loop so the first moveToNext lands on row 0.
				cursor.moveToPosition(-1);
			}

			while (cursor != null) {
				boolean isCursorAtLastRecord = cursor.moveToNext();
				if (!isCursorAtLastRecord) {
					break;
				}

				if (cursor.getInt(2) == 1) {
					routePoints.add(new MetroNode(cursor.getDouble(0), cursor.getDouble(1)));
				} else {
					routePoints.add(new GeoCoordinate(cursor.getDouble(0), cursor.getDouble(1)));
				}
			}
			return routePoints;
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return null;
	}

	private Cursor queryTable(String tableName, String[] columnNames, String whereClause, String[] whereArgs) {
		return helper.getWritableDatabase().query(tableName, columnNames, whereClause, whereArgs, null, null, null);
	}

	public final void findTrip(GeoCoordinate userGeoLocation, GeoCoordinate destinationLocation, boolean useMetro,
			RouteCalculator routeResult) {
		Cursor cursor = null;
		try {
			// Only the trip's start must fall inside this box around the user. The stop must equal
			// the destination exactly, so a destination differing by any fraction of a degree
			// finds nothing.
			final BoundingBox boundingBox = MapUtils.boundingBoxAround(userGeoLocation, 4.0);
			cursor = queryTable(tripTable, new String[] { useMetroColumn, tripKeyColumn, totalTravelingTimeColumn },
					"(" + startLatitudeColumn + " BETWEEN " + boundingBox.minLatitude + " and "
							+ boundingBox.maxLatitude + ") and (" + startLongitudeColumn + " BETWEEN "
							+ boundingBox.minLongitude + " and " + boundingBox.maxLongitude + ") and "
							+ stopLatitudeColumn + "=" + destinationLocation.getLatitude() + " and "
							+ stopLongitudeColumn + "=" + destinationLocation.getLongitude() + " and " + useMetroColumn
							+ "=" + (useMetro ? 1 : 0), null);

			if (cursor != null) {
				final boolean foundResult = cursor.moveToFirst();
				// Only the first matching trip is considered, even if several rows match.
				if (foundResult) {
					final String routeKey = cursor.getString(1);
					// routeResult is left unchanged unless route points exist for the key, so a
					// trip row without points is treated as a miss.
					if (routeExists(routeKey)) {
						routeResult.routeFound = foundResult;
						routeResult.taskId = routeKey;
						routeResult.totalCost = cursor.getFloat(2);
					}
				}
			}

		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
	}

	/**
	 * Uses the same %key% substring match as findRoutePoints, so true means at least one point row
	 * contains the key.
	 */
	private boolean routeExists(String tripKey) {
		Cursor cursor = null;
		try {
			cursor = queryTable(routeTable, new String[] { keyColumn }, keyColumn + " like ?",
					new String[] { "%" + tripKey + "%" });
			if (cursor != null && cursor.getCount() > 0) {
				return true;
			}

		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return false;
	}

	/**
	 * Rows that fail to decode are added as null entries rather than skipped. A query failure
	 * yields an empty list, while an exception thrown during the loop yields null.
	 */
	public final ArrayList<Instruction> getInstructions(String tripKey) {
		Cursor cursor = null;
		try {
			final ArrayList<Instruction> instructions = new ArrayList<Instruction>();
			cursor = queryInstructions(tripKey);
			while (cursor != null && cursor.moveToNext()) {
				instructions.add(readInstruction(cursor));
			}
			return instructions;
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return null;
	}

	private Cursor queryInstructions(String tripKey) {
		try {
			return queryTable(instructionTable,
					new String[] { instructionColumn, distanceColumn, name1Column, name2Column, name3Column,
							instructionLatColumn, instructionLonColumn, keyColumn, idColumn + " as _id",
							instructionModeColumn },
					keyColumn + " like ?", new String[] { String.valueOf(tripKey) });
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

	/**
	 * Column indices follow the projection in queryInstructions: 0 type, 1 distance, 2 to 4 the
	 * three name ids, 5 and 6 location, 9 mode.
	 */
	private static Instruction readInstruction(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		try {
			final Instruction si = new Instruction();
			si.distance = cursor.getDouble(1);
			si.location = new GeoCoordinate(cursor.getDouble(5), cursor.getDouble(6));
			// saveInstructions writes an empty string when turnType or travelMode is null.
			// Enum.valueOf rejects that, so such a row comes back as null from the catch below.
			si.turnType = InstructionType.valueOf(cursor.getString(0));
			si.travelMode = TravelMode.valueOf(cursor.getString(9));
			si.directionId = cursor.getInt(2);
			si.name2Id = cursor.getInt(3);
			si.name3Id = cursor.getInt(4);
			return si;
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return null;
		}
	}

	/**
	 * Sets helper to null, so any later call on this instance throws a NullPointerException.
	 */
	public final void close2() {
		try {
			if (helper != null) {
				helper.getWritableDatabase().close();
				helper.close();
				helper = null;
				SQLiteDatabase.releaseMemory();
			}
			if (contentValues != null) {
				contentValues.clear();
				contentValues = null;
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	/**
	 * Stored order is destination first, then the given points, then the origin, each added only
	 * if the list does not already contain an equal coordinate.
	 */
	public final void saveRoute(ArrayList<GeoCoordinate> routeRoutePoints, String routeKey, GeoCoordinate from,
			GeoCoordinate to) {
		if (routeRoutePoints == null) {
			return;
		}
		final SQLiteDatabase database = helper.getWritableDatabase();
		try {
			// All inserts share one transaction, since insertRow fetches the same writable
			// database from the helper.
			database.beginTransaction();
			if (!routeRoutePoints.contains(to)) {
				insertRoutePoint(routeKey, to);
			}

			for (final GeoCoordinate point : routeRoutePoints) {
				insertRoutePoint(routeKey, point);
			}

			if (!routeRoutePoints.contains(from)) {
				insertRoutePoint(routeKey, from);
			}

		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		} finally {
			if (database != null) {
				// Runs in finally, so the transaction is committed even after an exception,
				// keeping whatever points were inserted before the failure.
				database.setTransactionSuccessful();
				database.endTransaction();
			}
		}
	}

	private void insertRoutePoint(String routeKey, GeoCoordinate routePoint) {
		columnNames.clear();
		values.clear();

		columnNames.add(keyColumn);
		columnNames.add(latitudeColumn);
		columnNames.add(longitudeColumn);
		columnNames.add(isStationColumn);

		// String.valueOf turns a null key into the text "null" instead of failing.
		values.add(String.valueOf(routeKey));
		values.add(routePoint.getLatitude() + "");
		values.add(routePoint.getLongitude() + "");

		if (routePoint instanceof MetroNode) {
			values.add("1");
		} else {
			values.add("0");
		}
		insertRow(routeTable, columnNames, values);
	}

	/**
	 * Pairs columns and values by index, so values must have at least as many entries as columns.
	 * The result is the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	private long insertRow(String tableName, ArrayList<String> columns, ArrayList<String> values) {
		contentValues.clear();
		for (int i = 0; columns.size() > i; i++) {
			contentValues.put(columns.get(i), values.get(i));
		}
		return helper.getWritableDatabase().insert(tableName, null, contentValues);
	}

	/**
	 * The caller owns the returned cursor and must close it. The result is null if the query
	 * throws.
	 */
	public final Cursor getMessages() {
		Cursor notifications = null;
		try {
			notifications = queryTable(messageTable, new String[] { "ZNOTIFICATION_ID", "ZBROADCAST_MODE", "ZTITLE", "ZBUNDLE" }, null, null);
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return notifications;
	}

	public final void saveMessage(int notificationId, int notificationMode, String title, String bundleName) {
		// A message is stored only when at least one of title or bundle is non-blank. A null among
		// them is saved as the text "null".
		if (AppUtils.isBlank(title) && AppUtils.isBlank(bundleName)) {
			return;
		}

		final SQLiteDatabase database = helper.getWritableDatabase();
		try {
			columnNames.clear();
			values.clear();

			columnNames.add("ZNOTIFICATION_ID");
			columnNames.add("ZBROADCAST_MODE");
			columnNames.add("ZTITLE");
			columnNames.add("ZBUNDLE");

			values.add(notificationId + "");
			values.add(notificationMode + "");
			values.add(String.valueOf(title));
			values.add(String.valueOf(bundleName));

			insertRow(messageTable, columnNames, values);

		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		} finally {
			columnNames.clear();
			values.clear();
			if (database != null) {
				// Closes the shared database after each save, so the next call reopens it through
				// the helper.
				database.close();
			}
		}
	}

	/**
	 * With a blank bundle only the row with this notification id is removed. Otherwise every
	 * message with that bundle is removed and the id is ignored.
	 */
	public final void deleteMessagesByBundle(String bundleName, int notificationId) {
		try {
			if (AppUtils.isBlank(bundleName)) {
				deleteMessage(notificationId);
				return;
			}
			deleteRows("T_MESSAGE", "ZBUNDLE = ?", new String[] { bundleName });
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	public final void deleteMessage(int notificationId) {
		try {
			deleteRows("T_MESSAGE", "ZNOTIFICATION_ID=" + notificationId, null);
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}
	
	private boolean deleteRows(String tableName, String whereClause, String[] whereArgs) {
		return helper.getWritableDatabase().delete(tableName, whereClause, whereArgs) > 0;
	}

	/**
	 * Returns true for an empty list. Otherwise it returns true only if every insert produced a
	 * row id above zero.
	 */
	public final boolean saveInstructions(ArrayList<Instruction> instructions, String tripKey) {
		final SQLiteDatabase database = helper.getWritableDatabase();
		boolean saved = true;
		try {
			database.beginTransaction();
			for (final Instruction instruction : instructions) {
				columnNames.clear();
				values.clear();

				columnNames.add(keyColumn);
				columnNames.add(instructionColumn);
				columnNames.add(distanceColumn);
				columnNames.add(name1Column);
				columnNames.add(name2Column);
				columnNames.add(name3Column);
				columnNames.add(instructionLatColumn);
				columnNames.add(instructionLonColumn);
				columnNames.add(instructionModeColumn);

				values.add(String.valueOf(tripKey));

				if (instruction.turnType != null) {
					values.add(instruction.turnType.toString());
				} else {
					values.add("");
				}
				values.add("" + instruction.distance);
				values.add("" + instruction.directionId);
				values.add("" + instruction.name2Id);
				values.add("" + instruction.name3Id);
				GeoCoordinate location = instruction.location;
				// A null location throws here. The catch returns false, and the transaction ends
				// without being marked successful, so no instruction in the batch is kept.
				values.add("" + location.getLatitude());
				values.add("" + location.getLongitude());

				if (instruction.travelMode != null) {
					values.add("" + instruction.travelMode.toString());
				} else {
					values.add("");
				}
				saved &= insertRow(instructionTable, columnNames, values) > 0;
			}
			// Reached only when no exception was thrown. A failed insert that returns -1 still
			// commits, but it makes the result false.
			database.setTransactionSuccessful();
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return false;
		} finally {
			if (database != null) {
				database.endTransaction();
			}
			columnNames.clear();
			values.clear();
		}
		return saved;
	}

	/**
	 * Uses the shared lists without a transaction, so this single insert commits on its own.
	 */
	public final boolean saveTrip(RouteCalculator routeCalculator, String tripKey, boolean useMetro) {
		try {
			columnNames.clear();
			values.clear();

			columnNames.add(useMetroColumn);
			columnNames.add(startLatitudeColumn);
			columnNames.add(startLongitudeColumn);
			columnNames.add(stopLatitudeColumn);
			columnNames.add(stopLongitudeColumn);
			columnNames.add(keyColumn);
			columnNames.add(totalTravelingTimeColumn);

			if (useMetro) {
				values.add("1");
			} else {
				values.add("0");
			}

			// The start columns receive routeCalculator.to and the stop columns
			// routeCalculator.from. findTrip therefore matches the user's area against "to" and
			// the destination against "from".
			values.add("" + routeCalculator.to.getLatitude());
			values.add("" + routeCalculator.to.getLongitude());
			values.add("" + routeCalculator.from.getLatitude());
			values.add("" + routeCalculator.from.getLongitude());
			values.add(String.valueOf(tripKey));
			values.add("" + routeCalculator.totalCost);

			insertRow(tripTable, columnNames, values);

			columnNames.clear();
			values.clear();

		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return false;
		} finally {
			columnNames.clear();
			values.clear();
		}
		return false;
	}

	private final class DatabaseHelper extends SQLiteOpenHelper {

		private final String instructionTableSql;
		private final String routeTableSql;
		private final String tripTableSql;
		private final String messageTableSql;

		DatabaseHelper(Context context, String database) {
			// schemaVersion drives onUpgrade: a database created with an older version number is
			// upgraded when first opened.
			super(context, "rh" + database, null, schemaVersion);
			// Column types are declared but not checked strictly: the key columns are INTEGER
			// while keys are written as text, and SQLite's type affinity decides how each value is
			// stored.
			tripTableSql = "CREATE TABLE IF NOT EXISTS " + tripTable + " (" + routeIdColumn
					+ " INTEGER PRIMARY KEY autoincrement," + useMetroColumn + " INTEGER NOT NULL,"
					+ startLatitudeColumn + " FLOAT NOT NULL," + startLongitudeColumn + " FLOAT NOT NULL,"
					+ stopLatitudeColumn + " FLOAT NOT NULL," + stopLongitudeColumn + " FLOAT NOT NULL,"
					+ totalTravelingTimeColumn + " FLOAT NOT NULL," + tripKeyColumn + " INTEGER NOT NULL  );";

			routeTableSql = "CREATE TABLE IF NOT EXISTS " + routeTable + " (" + routeIdColumn
					+ " INTEGER PRIMARY KEY autoincrement," + isStationColumn + " INTEGER NOT NULL," + latitudeColumn
					+ " FLOAT NOT NULL," + longitudeColumn + " FLOAT NOT NULL," + keyColumn
					+ " INTEGER NOT NULL  );";

			instructionTableSql = "CREATE TABLE IF NOT EXISTS " + instructionTable + " (" + idColumn
					+ " INTEGER PRIMARY KEY autoincrement," + keyColumn + " INTEGER NOT NULL," + name1Column
					+ " VARCHAR NOT NULL," + name2Column + " VARCHAR NOT NULL," + name3Column + " VARCHAR NOT NULL,"
					+ distanceColumn + " FLOAT NOT NULL," + instructionLatColumn + " FLOAT NOT NULL,"
					+ instructionLonColumn + " FLOAT NOT NULL," + instructionModeColumn + " VARCHAR NOT NULL, "
					+ instructionColumn + " VARCHAR NOT NULL  );";

			messageTableSql = "CREATE TABLE IF NOT EXISTS " + messageTable + " (" + idColumn
					+ " INTEGER PRIMARY KEY autoincrement," + "ZNOTIFICATION_ID INTEGER  NOT NULL," + "ZBROADCAST_MODE INTEGER , "
					+ "ZTITLE VARCHAR, ZBUNDLE VARCHAR  );";

		}

		@Override
		public final void onCreate(SQLiteDatabase database) {
			try {
				// Each statement uses IF NOT EXISTS, so running them on a database that already
				// has some of the tables creates only the missing ones.
				database.execSQL(messageTableSql);
				database.execSQL(instructionTableSql);
				database.execSQL(routeTableSql);
				database.execSQL(tripTableSql);
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}
		}

		@Override
		public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			// Only databases older than version 4 are rebuilt, and all their stored data is lost.
			// Moving from 4 to 5 leaves the tables as they are.
			if (oldVersion < 4) {
				try {
					// Each drop runs without IF EXISTS. If one table is missing, the exception
					// skips the remaining drops and the recreation, and the catch only reports it.
					database.execSQL("drop table " + routeTable);
					database.execSQL("drop table " + instructionTable);
					database.execSQL("drop table " + tripTable);
					database.execSQL("drop table " + messageTable);

					database.execSQL(messageTableSql);
					database.execSQL(instructionTableSql);
					database.execSQL(routeTableSql);
					database.execSQL(tripTableSql);
				} catch (Exception ex) {
					AndroidUtils.reportException(ex, false);
				}
			}
		}
	}

}
