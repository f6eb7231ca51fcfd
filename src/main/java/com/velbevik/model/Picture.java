/*
 * Stores, looks up and syncs picture rows in the zpicture table, along with a few lookups on the
 * zgraphic table. The static methods each take a Database, build SQL, and usually catch and report
 * any Throwable through AndroidUtils.reportException, returning a fallback such as null, false, ""
 * or 0. A Picture instance holds one row's values and reaches a POI by up to three ids: the server
 * id in ZPOI, the user share id in ZPOIIDSHARE and the local id string in ZPOIIDLOCAL. save,
 * deleteByFileName and find read and write those rows. queryNotShared and appendJson turn pending
 * uploads into JSON, while queryMedia and markSynced track which media files are already synced.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;

import com.velbevik.core.AppPaths;
import com.velbevik.dao.Database;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.location.LocationProvider;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row model for zpicture, with coordinates and date taken from DatedPoint; save writes
 * getTimeMillis() to ZDATE and find reads it back.
 */
public final class Picture extends DatedPoint {

	/** Meta fields **/
	public int userId;
	/**
	 * Server share id of this picture, read from ZIDSHARE in find and appendJson and sent as "id"
	 * by toJson.
	 */
	public int shareId;
	public long createdAt;
	public long modifiedAt;
	public long sharedAt;
	public long updatedAt;

	/**
	 * Holds different keys depending on the source: the MapPoi constructor stores the map POI's
	 * pk, find stores the owning POI's z_pk, and appendJson stores the picture's own Z_PK.
	 */
	public int localId;
	/**
	 * Picture's own zidmtrip; save writes the zidmtrip column only when this is positive.
	 */
	public int mtripId = 0;

	/**
	 * Sort order among a POI's pictures; queries order by zposition ascending, and nextPosition
	 * returns one past the stored maximum.
	 */
	public int position = 0;
	public int datePicture;

	public boolean dirty2;
	public boolean pending;

	public String imageFileName;
	public String copyrightOwner;
	public String copyright;
	public String caption;
	public String uri;

	/**
	 * -1 means no POI pk is known; save resolves the POI's ids from this pk only when it is
	 * greater than 1.
	 */
	public int poiPk = -1;
	/**
	 * POI server id, stored in ZPOI; -1 or 0 leaves the column out of save and makes toJson fall
	 * back to the share id.
	 */
	public int poiMtripId = -1;
	public int poiShareId = -1;
	public String poiLocalId;
	public boolean alreadySuggested = false;
	public boolean isSuggest = false;

	/**
	 * Empty row used by find and appendJson, which fill the public fields from a cursor.
	 */
	public Picture() {
	}

	/**
	 * Copies the POI's coordinates, pk and all three ids, so save can use the pk branch when the
	 * pk is greater than 1.
	 */
	public Picture(PointOfInterest poi) {
		super(poi.getLatitude(), poi.getLongitude());
		poiPk = poi.poiId;
		poiMtripId = poi.mtripId;
		poiShareId = poi.shareId;
		poiLocalId = poi.localId;
		imageFileName = poi.picture;
	}

	/**
	 * Stores the map POI's pk in localId rather than poiPk, so save keeps poiPk at -1 and uses the
	 * separate id columns instead.
	 */
	public Picture(MapPoi mapPoi) {
		super(mapPoi.getLatitude(), mapPoi.getLongitude());
		localId = mapPoi.pk;
		poiMtripId = mapPoi.mtripId;
		poiShareId = mapPoi.shareId;
		poiLocalId = mapPoi.localId;
		imageFileName = mapPoi.pictureFileName;
	}

	/** Destructive restore deletes the existing record with the same file name first */
	public static boolean save(Picture picture, boolean destructiveRestore, Database db) {
		// Builds one INSERT OR REPLACE statement and passes values as bind arguments. Each
		// optional column name and its "?" or subselect must be appended in the same order, or
		// values land in the wrong columns. Failures are reported and never thrown, and the result
		// is false in both cases.
		try {
			// Removing first means the REPLACE cannot leave an older row for the same file, and
			// deleteByFileName also records the old share id in ZDELETEDOBJECTS.
			if (destructiveRestore) {
				Picture.deleteByFileName(picture.imageFileName, db);
			}
			if (picture.isSuggest) {
				// triggers user sync for uploading suggested picture
				AppPreferences.requestUserSync(db.context);
			}

			// Bind values, kept in step with the column list below and converted to strings by
			// AppUtils.toStringArray before execution.
			ArrayList<Object> args = new ArrayList<Object>();
			StringBuilder sb = new StringBuilder();
			// These thirteen fixed columns match the thirteen placeholders appended further down.
			sb.append("insert OR replace into zpicture ")
					.append("( zposition,zupdatedat,zlongitude,zlatitude,zdate,zuri,zimagefilename")
					.append(",zcopyrightowner,zcopyright,zalreadySuggested,ZISSUGGEST,ZCAPTION,ZISSYNC");
			if (picture.mtripId > 0) {
				sb.append(",zidmtrip");
			}
			// With a POI pk of 2 or more, all three POI id columns are filled from zpoi. Otherwise
			// each id is written only when it is set: a non-blank local id, a positive share id, a
			// positive server id.
			if (picture.poiPk > 1) {
				sb.append(",ZPOIIDLOCAL,ZPOIIDSHARE,ZPOI");
			} else {
				if (!AppUtils.isBlank(picture.poiLocalId)) {
					sb.append(",ZPOIIDLOCAL");
				}
				if (picture.poiShareId > 0) {
					sb.append(",ZPOIIDSHARE");
				}
				if (picture.poiMtripId > 0) {
					sb.append(",ZPOI");
				}
			}
			sb.append(" ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?");
			args.add(picture.position);
			args.add(picture.updatedAt);
			args.add(picture.getLongitude());
			args.add(picture.getLatitude());
			args.add(picture.getTimeMillis());
			args.add(picture.uri);
			args.add(picture.imageFileName);
			args.add(picture.copyrightOwner);
			args.add(picture.copyright);
			args.add(picture.alreadySuggested ? 1 : 0);
			args.add(picture.isSuggest ? 1 : 0);
			args.add(picture.caption);
			// ZISSYNC is written as 1 for every saved row, so queryMedia and hasNoUnsyncedPictures
			// skip it until the flag is changed.
			args.add(1);
			if (picture.mtripId > 0) {
				sb.append(",?");
				args.add(picture.mtripId);
			}
			if (picture.poiPk > 1) {
				// Each subselect looks up the POI row by z_pk; with no matching POI the subselect
				// yields NULL and COALESCE keeps it NULL, so the column is stored empty instead of
				// failing.
				sb.append(",COALESCE((select ZIDLOCAL FROM zpoi WHERE z_pk=? ), null)");
				sb.append(",COALESCE((select ZIDSHARE FROM zpoi WHERE z_pk=? ), null)");
				sb.append(",COALESCE((select ZIDMTRIP FROM zpoi WHERE z_pk=? ), null)");
				// translate the POI pk to its local, share and mtrip ids
				args.add(picture.poiPk);
				args.add(picture.poiPk);
				args.add(picture.poiPk);
			} else {
				if (!AppUtils.isBlank(picture.poiLocalId)) {
					sb.append(",?");
					args.add(picture.poiLocalId);
				}
				if ((picture.poiShareId) > 0) {
					sb.append(",?");
					args.add(picture.poiShareId);
				}
				if ((picture.poiMtripId) > 0) {
					sb.append(",?");
					args.add(picture.poiMtripId);
				}
			}
			// Closes the VALUES list whether or not any optional values were added.
			sb.append(");");

			db.execSQL(sb.toString(), AppUtils.toStringArray(args));
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		}
		return false;
	}

	/** This doesn't delete file, just the record and marks as deleted */
	public static boolean deleteByFileName(String imageFileName, Database db) {
		// Returns true even when an error occurs; failures only go to reportException.
		try {
			// A positive share id means the server knows this picture, so a tombstone row is
			// written for sync before the local row goes away.
			int oldId = findShareId(imageFileName, db);
			if (oldId > 0) {
				// model name without the table prefix
				String className = "zPicture".substring(1, 8);
				// The substring keeps characters 1 to 7 of "zPicture", which gives "Picture",
				// stored as ZOBJECTCLASS together with the share id and the current time in
				// seconds.
				ContentValues cv = new ContentValues();
				cv.put("ZOBJECTCLASS", className);
				cv.put("ZOBJECTSHAREID", oldId);
				cv.put("ZCREATEDAT", AppUtils.currentSeconds());
				if (db != null) {
					db.insert("ZDELETEDOBJECTS", cv);
				}
			}
			// Deletes every row with that file name. String.valueOf turns a null name into the
			// text "null" before quoting.
			db.delete("ZPICTURE", " ZIMAGEFILENAME = " + DatabaseUtils.sqlEscapeString(String.valueOf(imageFileName)));
			ContentValues values = new ContentValues();
			// POIs whose zpicture column still names this file get it reset to an empty string, so
			// no POI keeps pointing at a deleted row.
			values.put("zpicture", "");
			db.update("ZPOI", "zpicture = " + DatabaseUtils.sqlEscapeString(String.valueOf(imageFileName)), values);
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		}
		return true;
	}

	/**
	 * Returns the ZIDSHARE of the row with this file name, or -1 for a blank name, no row or an
	 * error.
	 */
	private static int findShareId(String imageFileName, Database db) {
		Cursor cursor = null;
		try {
			if (AppUtils.isBlank(imageFileName)) {
				return -1;
			}
			String[] columns = { "ZIDSHARE" };
			String[] args = { imageFileName };
			cursor = db.query("ZPICTURE", columns, "ZIMAGEFILENAME = ? ", args);
			if (cursor != null && cursor.getCount() > 0) {
				return cursor.getInt(0);
			}
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}

		return -1;
	}

	/**
	 * Returns an open cursor of the POI's pictures, ordered by position and then date, with Z_PK
	 * aliased to _id. The caller must close it, and it is null on error.
	 */
	public static Cursor queryByPoi(int poiPK, Database db) {
		try {

			StringBuilder sb = new StringBuilder();

			sb.append("SELECT Z_PK AS _id");
			sb.append(" ,ZIMAGEFILENAME");
			sb.append(" ,ZPOI");
			sb.append(", zuri");
			sb.append(", zidmtrip");
			sb.append(" FROM zpicture ");
			sb.append(" ");
			sb.append(" WHERE ");
			sb.append(" ");
			// AND binds tighter than OR, so a row matches on any of three pairs: server id, share
			// id or local id. Each pair first checks that the picture's own id is set, so zero or
			// empty ids never match an unrelated POI.
			sb.append(" ZPOI>0");
			sb.append(" AND ZPOI=(select zidmtrip FROM zpoi WHERE z_pk=? ) ");
			sb.append(" ");
			sb.append(" OR zpoiidshare>0");
			sb.append(" AND zpoiidshare=(select zidshare FROM zpoi WHERE z_pk=? ) ");
			sb.append(" ");
			sb.append(" OR ifnull(zpoiidlocal,'')!=''");
			sb.append(
					" AND zpoiidlocal=(select zidlocal FROM zpoi WHERE z_pk=?) ");
			sb.append(" ORDER BY ");
			sb.append(" zposition asc , zdate asc");
			sb.append(" ");
			sb.append(" ");

			// The POI pk is bound three times, once for each subselect.
			String[] args = { String.valueOf(poiPK), String.valueOf(poiPK),
					String.valueOf(poiPK), };
			Cursor cursor = db.rawQuery(sb.toString(), args);
			return cursor;
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
			return null;
		}
	}

	/**
	 * Pictures of the active POIs of a category, in the guide's language,
	 * most popular POIs first.
	 */
	public static Cursor queryForCategory(int categoryId, Database db) {
		// Starts from zpoi so only POIs in the category whose zidmtrip is bound here take part.
		// The caller owns the returned cursor, which is null on error.
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT zpicture.Z_PK AS _id, zpicture.ZIMAGEFILENAME, zpicture.ZPOI, zpicture.zuri, zpicture.zidmtrip FROM zpoi ");
			sb.append(" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ");
			sb.append(" left join zguide on zguide.zguidetype='app' ");
			sb.append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ");
			// Default language: from the app guide's language configuration entry marked as
			// default, or, when that entry has no language, from a lookup of the first default
			// entry of the first 'app' guide.
			sb.append(" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) ");
			// Uses the language flagged ZUSERLANGUAGE = 1 when its code also appears in the
			// guide's language configuration, and falls back to the default language otherwise.
			sb.append(" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  ");
			// A picture with no ZLANGUAGE matches in any language; a tagged picture matches only
			// when its code equals the chosen language's code.
			sb.append(" LEFT JOIN zpicture ON ZPOI.zpicture = zpicture.zidmtrip  AND  case when ifnull(zpicture.ZLANGUAGE,'') !=''  then zpicture.ZLANGUAGE = LANGUAGE.ZCODE else 1=1 end ");
			// Drops POIs without a picture file, inactive POIs and hidden POIs, where a NULL
			// ZHIDDEN counts as visible.
			sb.append(" WHERE  ifnull( zpicture.ZIMAGEFILENAME , '') != ''  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND ZCATEGORY.zidmtrip = ? ");
			sb.append(" order by  zpoi.zpopularityrank desc ,zpicture.zposition asc ");
			String[] args = { String.valueOf(categoryId), };
			Cursor cursor = db.rawQuery(sb.toString(), args);
			return cursor;
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		}
		return null;
	}

	/**
	 * Parameter sourceId is matched against ZIMAGEFILENAME; the result is true only when the first
	 * matching row has a positive z_pk.
	 */
	public static boolean existsByFileName(String sourceId, Database db) {
		boolean exists = false;
		Cursor cursor = null;
		try {
			String query = " SELECT zpicture.z_pk FROM zpicture WHERE zpicture.ZIMAGEFILENAME="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(sourceId));
			cursor = db.rawQuery(query, (String[]) null);
			if (cursor != null) {
				// * Set index at the beginning * //
				boolean first = cursor.moveToFirst();

				if (first && cursor.getInt((0)) > 0) {
					exists = first;
				}
			}
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return exists;
	}

	/**
	 * Loads the first row whose file name equals sourceId, or returns null.
	 */
	public static Picture findByFileName(Database db, String sourceId) {
		return find(db, sourceId, -1, false);
	}

	/**
	 * Selects the row either by Z_PK when byPk is true, or by quoted file name. A blank name with
	 * a pk of 0 or less returns null without querying, and so do an empty result or an error.
	 */
	private static Picture find(Database db, String sourceId, int zpk,
			boolean byPk) {
		Picture t = null;
		Cursor cursor = null;
		try {
			if (!AppUtils.isBlank(sourceId) || (zpk > 0)) {
				// ZPOIZPK finds the local pk of the owning POI by matching the server id, the
				// share id or a non-empty local id.
				StringBuilder query = new StringBuilder(
						"select ( select z_pk from zpoi where zidmtrip=zpicture.zpoi OR zidshare=zpicture.zpoiidshare OR ifnull(zpicture.zpoiidlocal,'')!='' AND zidlocal=zpicture.zpoiidlocal ) AS ZPOIZPK, ");
				query.append(" ZPICTURE.ZPOSITION as ZPICTURE_ZPOSITION,");
				query.append(" ZPICTURE.ZPOI as ZPICTURE_ZPOI,");
				query.append(" ZPICTURE.ZPOIIDSHARE as ZPICTURE_ZPOIIDSHARE,");
				query.append(" ZPICTURE.ZPOIIDLOCAL as ZPICTURE_ZPOIIDLOCAL,");
				query.append(" ZPICTURE.ZLONGITUDE as ZPICTURE_ZLONGITUDE,");
				query.append(" ZPICTURE.ZLATITUDE as ZPICTURE_ZLATITUDE,");
				query.append(
						" ZPICTURE.ZIMAGEFILENAME as ZPICTURE_ZIMAGEFILENAME,");
				query.append(
						" ZPICTURE.ZCOPYRIGHT as ZPICTURE_ZCOPYRIGHT,");
				query.append(" ZPICTURE.ZCAPTION as ZPICTURE_ZCAPTION,");
				query.append(" ZPICTURE.ZDATE as ZPICTURE_ZDATE,");
				query.append(
						" ZPICTURE.ZALREADYSUGGESTED as ZPICTURE_ZALREADYSUGGESTED,");
				query.append(
						" ZPICTURE.ZISSUGGEST as ZPICTURE_ZISSUGGEST,");
				query.append(" ZPICTURE.ZIDSHARE as ZPICTURE_ZIDSHARE,");
				query.append(" ZPICTURE.ZIDMTRIP as ZPICTURE_ZIDMTRIP,");
				query.append(" ZPICTURE.Z_PK as ZPICTURE_Z_PK ");
				query.append(" from ZPICTURE where ");
				// zpk is an int, so appending it directly yields a plain number with no quoting
				// needed.
				if (byPk) {
					query.append("ZPICTURE.Z_PK =").append(zpk);
				} else {
					query.append("ZPICTURE.ZIMAGEFILENAME = ")
							.append(DatabaseUtils.sqlEscapeString(String.valueOf(sourceId)));
				}
				cursor = db.rawQuery(query.toString(), (String[]) null);
				if (cursor == null) {
					return null;
				}
				boolean first = cursor.moveToFirst();
				if (!first) {
					return null;
				}

				t = new Picture();

				t.localId = cursor
						.getInt(cursor.getColumnIndex("ZPOIZPK"));
				// local db pk for this Picture
				t.poiPk = cursor
						.getInt(cursor.getColumnIndex("ZPICTURE_Z_PK"));
				// foreign mtrip server pk for this Picture
				t.mtripId = cursor
						.getInt(cursor.getColumnIndex("ZPICTURE_ZIDMTRIP"));

				t.position = cursor.getInt(
						cursor.getColumnIndex("ZPICTURE_ZPOSITION"));
				t.imageFileName = cursor.getString(
						cursor.getColumnIndex("ZPICTURE_ZIMAGEFILENAME"));

				t.setLongitude(cursor.getDouble(
						cursor.getColumnIndex("ZPICTURE_ZLONGITUDE")));
				t.setLatitude(cursor.getDouble(
						cursor.getColumnIndex("ZPICTURE_ZLATITUDE")));
				t.setTimeMillis(cursor.getLong(
						cursor.getColumnIndex("ZPICTURE_ZDATE")));

				t.poiMtripId = cursor.getInt(
						cursor.getColumnIndex("ZPICTURE_ZPOI"));
				t.poiShareId = cursor.getInt(
						cursor.getColumnIndex("ZPICTURE_ZPOIIDSHARE"));
				t.poiLocalId = cursor.getString(
						cursor.getColumnIndex("ZPICTURE_ZPOIIDLOCAL"));

				t.caption = cursor
						.getString(cursor.getColumnIndex("ZPICTURE_ZCAPTION"));
				t.copyright = cursor.getString(
						cursor.getColumnIndex("ZPICTURE_ZCOPYRIGHT"));

				t.alreadySuggested = cursor.getInt(cursor
						.getColumnIndex("ZPICTURE_ZALREADYSUGGESTED")) == 1;

				t.isSuggest = cursor.getInt(cursor
						.getColumnIndex("ZPICTURE_ZISSUGGEST")) == 1;
				t.shareId = cursor.getInt(
						cursor.getColumnIndex("ZPICTURE_ZIDSHARE"));

			}
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return t;
	}

	/**
	 * Sets each POI's picture to the file name of its first picture.
	 */
	public static void linkPoiPictures(Database db) {
		// The subselect picks the file name with the lowest zposition among pictures whose ZPOI
		// equals the POI's ZIDMTRIP. The outer WHERE updates only a POI whose z_pk equals the ZPOI
		// value of its first such picture.
		db.execSQL("UPDATE ZPOI SET zpicture =(SELECT zpicture.zimagefilename "
				+
				"FROM zpicture WHERE ZPOI.ZIDMTRIP=ZPICTURE.ZPOI order by zpicture.zposition asc "
				+
				"LIMIT 1) WHERE ZPOI.z_pk = (SELECT zpicture.ZPOI FROM zpicture WHERE ZPOI.ZIDMTRIP=ZPICTURE.ZPOI order by zpicture.zposition asc)");
	}

	/**
	 * Loads the row with this Z_PK through find; an id of 0 or less returns null.
	 */
	public static Picture findById(Database db, int id) {
		return find(db, null, id, true);
	}

	/** Position of the row with the given file name, searched from the end; 0 if none */
	public static int indexOfFileName(String syncedFileName, Cursor c) {
		// A null cursor, a null name or an empty cursor all give 0, the same value as a match on
		// the first row.
		if (c == null || syncedFileName == null) {
			return 0;
		}
		if (c.getCount() <= 0) {
			return 0;
		}
		// The cursor must contain a ZIMAGEFILENAME column, as the cursors from queryByPoi and
		// queryForCategory do.
		int columnIndex = c.getColumnIndex("ZIMAGEFILENAME");
		// Walks from the last row backwards and compares without regard to case. For names a, B,
		// b, looking up "b" returns 2, the last match. The cursor is left on the matched row, or
		// before the first row when nothing matches.
		c.moveToLast();
		String name = c.getString(columnIndex);
		boolean equalsIgnoreCase = name.equalsIgnoreCase(syncedFileName);
		if (equalsIgnoreCase) {
			return c.getPosition();
		}
		while (c.moveToPrevious()) {
			name = c.getString(columnIndex);
			equalsIgnoreCase = name.equalsIgnoreCase(syncedFileName);
			if (equalsIgnoreCase) {
				return c.getPosition();
			}
		}
		return 0;
	}

	/**
	 * Follows guide to city to POI to picture by SKU and stops at the first picture with a
	 * positive z_pk.
	 */
	public static boolean hasPicturesForGuide(Database db, String guideSku) {
		boolean hasPictures = false;
		Cursor cursor = null;
		try {
			String query = " SELECT zpicture.z_pk FROM zguide "
					+ " left join zcity city on city.zguide=zguide.zidmtrip "
					+ " left join zpoi on zpoi.zcity=city.zidmtrip "
					+ " left join zpicture on zpoi.zidmtrip=zpicture.zpoi"
					+ " where zguide.zsku=? AND zpicture.z_pk>0 "
					+ " LIMIT 1 ";
			cursor = db.rawQuery(query, new String[] { guideSku });
			if (cursor != null) {
				// * Set index at the beginning * //
				boolean first = cursor.moveToFirst();
				if (first && cursor.getInt((0)) > 0) {
					hasPictures = first;
				}
			}
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return hasPictures;
	}

	public static String getCopyrightInfo(Database db, String imageFileName) {
		StringBuilder result = new StringBuilder();
		// group_concat without GROUP BY makes this an aggregate query. SQLite then returns one row
		// even when no picture matches, with NULL columns, and that case leads to the empty-string
		// branch below.
		final String query = "select zcopyrightowner,zcopyright,zuri,group_concat( DISTINCT ZSOURCETYPE.ZNAME ) from zpicture "
				+ "left join zsource on zsource.zmodelid=zpicture.zidmtrip "
				+ " LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP "
				+ "WHERE zpicture.zimagefilename= ? ";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query,
					new String[] { imageFileName });
			if (cursor != null) {
				boolean first = cursor.moveToFirst();
				if (first) {
					// first is always true here, so this reads column 1, zcopyright. The text is
					// column 1 with underscores turned into spaces, a newline, column 0, a host
					// label and then the source type names.
					String copyrightOwner = cursor.getString(first ? 1 : 0);
					if (copyrightOwner != null
							&& copyrightOwner.length() > 0) {
						result.append(copyrightOwner.replace("_", " "));
						result.append("\n");
						result.append(cursor.getString(0));
						result.append(" ");
						String uri = cursor.getString(2);
						// Checks run in order, so a URI containing both "wikipedia" and "flickr"
						// gets "wikipedia.org ". A URI matching none adds no host label.
						if (uri.toLowerCase().contains("wikipedia")) {
							result.append("wikipedia.org ");
						} else if (uri.toLowerCase().contains("wikimedia")) {
							result.append("wikimedia.org ");
						} else if (uri.toLowerCase().contains("flickr")) {
							result.append("flickr.com ");
						}
						result.append(cursor.getString(3));
						return result.toString();
					} else {
						return "";
					}
				}
			}
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return result.toString();
	}

	/***
	 * Copyright owner of the selected guide's header image, or an empty string.
	 */
	public static String getHeaderCopyright(Database db) {
		Cursor cursor = null;
		try {
			String query = "SELECT zcopyrightowner FROM zgraphic WHERE zgraphic.ZCOPYRIGHT='creative_common' AND zgraphic.zimagefilename =(select zsku||"
					+ " '_header_img.jpg' FROM zguide where zguide.zisselected=1 order by zidmtrip asc LIMIT 1)";
			cursor = db.rawQuery(query, (String[]) null);
			if (cursor != null) {
				boolean first = cursor.moveToFirst(); // first record
				if (first) {
					String str = cursor.getString(0);
					// A missing, blank or "-" owner gives an empty string, so callers can test for
					// emptiness alone.
					if (AppUtils.isBlank(str) || "-".equalsIgnoreCase(str.trim())) {
						return "";
					}
					return str;
				}
			}

		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}

		return "";
	}

	public static String getTransportMapName(Database db) {
		Cursor cursor = null;
		try {
			// Matches names starting with transport_map_jpeg or transport_map_png that also
			// contain the guide name. The name is inserted into the LIKE pattern unescaped.
			String query = "(ZGRAPHIC.zimagefilename LIKE 'transport_map_jpeg%' OR ZGRAPHIC.zimagefilename LIKE 'transport_map_png%' ) "
					+ "AND ZGRAPHIC.zimagefilename LIKE '%" + City.getGuideName(db) + "%'";
			cursor = db.query("ZGRAPHIC", new String[] { "ZIMAGEFILENAME" }, query, null);
			if (cursor == null) {
				return "";
			}
			boolean first = cursor.getCount() > 0;
			if (first) {
				return cursor.getString(0);
			}
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}

		return "";
	}

	/**
	 * Returns the caption of a row with this file name, or null when there is none or on error.
	 */
	public static String getCaption(Database db, String sourceId) {
		Cursor cursor = null;
		try {
			String query = "ZPICTURE.zimagefilename = " + DatabaseUtils.sqlEscapeString(String.valueOf(sourceId));
			cursor = db.query("ZPICTURE", new String[] { "ZCAPTION" }, query,
					null);
			if (cursor == null) {
				return null;
			}
			boolean first = cursor.getCount() > 0;
			if (first) {
				return cursor.getString(0);
			}
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}

		return null;
	}

	/**
	 * Appends one JSON object per picture from queryNotShared to the caller's array, in cursor
	 * order. An error stops the loop but keeps the objects already appended.
	 */
	public static void appendJson(Database db, JSONArray array) {
		Cursor cursor = null;
		try {
			cursor = Picture.queryNotShared(db);
			boolean found = true;
			// moveToNext starts before the first row and returns false after the last, so every
			// row is visited once.
			while (cursor != null && (found = cursor.moveToNext()) == true) {
				Picture picture = new Picture();
				picture.localId = cursor.getInt(cursor.getColumnIndex("ZPICTURE_Z_PK"));
				picture.position = cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZPOSITION"));
				picture.imageFileName = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZIMAGEFILENAME"));

				picture.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZPICTURE_ZLONGITUDE")));
				picture.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZPICTURE_ZLATITUDE")));

				picture.setTimeMillis(cursor.getLong(cursor.getColumnIndex("ZPICTURE_ZDATE")));

				// ZPICTURE_ZATTRACTION is the alias queryNotShared gives to zpicture.ZPOI.
				picture.poiPk = cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZATTRACTION")); //from share query

				picture.caption = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZCAPTION"));
				picture.copyright = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZCOPYRIGHT"));

				picture.alreadySuggested = cursor
						.getInt(cursor.getColumnIndex("ZPICTURE_ZALREADYSUGGESTED")) == 1;

				picture.isSuggest = cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZISSUGGEST")) == 1;
				picture.shareId = cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZIDSHARE"));

				// Columns 0 to 2 are the joined POI's zidmtrip, zidshare and ZIDLOCAL, the first
				// three columns listed in queryNotShared.
				final int poiMtripId = cursor.getInt(0);
				final int poiShareId = cursor.getInt(1);
				final String poiLocalId = cursor.getString(2);

				// toJson also writes sharedAt, createdAt, modifiedAt and datePicture, which this
				// loop never sets, so they go out as 0. It may return null on a JSONException.
				array.put(picture.toJson(poiMtripId, poiShareId, poiLocalId));
			}
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
	}

	/**
	 * Rows qualify when the picture has a POI server id, the joined POI has neither a positive
	 * server nor share id, and the picture was never shared or changed after sharing. "Never
	 * shared" means zidshare is 0 or zsharedAt is NULL; "changed" means zupdatedAt is greater than
	 * zsharedAt.
	 */
	public static Cursor queryNotShared(Database db) {
		return db.query("zpicture", getJoinClause(),
				new String[] { "ZPOI.zidmtrip", "ZPOI.zidshare", "ZPOI.ZIDLOCAL", "zpicture.Z_PK AS ZPICTURE_Z_PK",
						"zpicture.ZPOSITION AS ZPICTURE_ZPOSITION", "zpicture.ZPOI AS ZPICTURE_ZATTRACTION",
						"zpicture.ZUPDATEDAT AS ZPICTURE_ZUPDATEDAT", "zpicture.ZLONGITUDE AS ZPICTURE_ZLONGITUDE",
						"zpicture.ZLATITUDE AS ZPICTURE_ZLATITUDE", "zpicture.ZURI AS ZPICTURE_ZURI",
						"zpicture.ZIMAGEFILENAME AS ZPICTURE_ZIMAGEFILENAME",
						"zpicture.ZCOPYRIGHTOWNER AS ZPICTURE_ZCOPYRIGHTOWNER",
						"zpicture.ZCOPYRIGHT AS ZPICTURE_ZCOPYRIGHT", "zpicture.ZCAPTION AS ZPICTURE_ZCAPTION",
						"zpicture.ZDATE AS ZPICTURE_ZDATE", "zpicture.ZISSUGGEST AS ZPICTURE_ZISSUGGEST",
						"zpicture.ZALREADYSUGGESTED AS ZPICTURE_ZALREADYSUGGESTED",
						"ZPICTURE.ZIDSHARE AS ZPICTURE_ZIDSHARE" },
				" zpicture.ZPOI>0  "
						+ " AND (ZPOI.zidmtrip<=0 AND ZPOI.zidshare<=0) "
						+ " AND (  zpicture.zidshare =0 " + " OR zpicture.zsharedAt is null "
						+ " OR zpicture.zupdatedAt > zpicture.zsharedAt )",
				null, null);
	}

	/**
	 * Exactly one POI key is written, in priority order. For example, server id 0, share id 7 and
	 * local id "L1" gives "user_poi_id": 7. With neither id positive, the local id is written even
	 * when it is null.
	 */
	private JSONObject toJson(int poiMtripId, int poiShareId, String poiLocalId) {

		JSONObject json = new JSONObject();
		try {
			if (poiMtripId > 0) {
				json.put("poi_id", poiMtripId);
			} else if (poiShareId > 0) {
				json.put("user_poi_id", poiShareId);
			} else {
				json.put("poi_local_id", poiLocalId);
			}
			json.put("id", shareId);
			json.put("shared_at", sharedAt);
			json.put("created_at", createdAt);
			json.put("updated", modifiedAt);
			json.put("position", position);
			json.put("alreadySuggested", alreadySuggested);
			json.put("isSuggest", isSuggest);
			// Coordinates are sent only when DatedPoint's isValid accepts this point.
			if (isValid()) {
				json.put("latitude", getLatitude());
				json.put("longitude", getLongitude());
			}
			json.put("date_picture", datePicture);
			json.put("legend", caption);
			json.put("name", imageFileName);
			if (userId > 0) {
				json.put("user_id", userId);
			}
		} catch (JSONException e) {
			// Any JSON error discards the partial object and returns null.
			return null;
		}
		return json;

	}

	/**
	 * Links a picture to its POI through the POI's server id, which ZPICTURE.ZPOI holds.
	 */
	public static String getJoinClause() {
		return " LEFT JOIN ZPOI ON ZPOI.ZIDMTRIP=ZPICTURE.ZPOI ";
	}

	/**
	 * localId is matched against zidmtrip, the server id, not against Z_PK.
	 */
	public static void markSynced(String type, int localId, Database db) {
		ContentValues cv = new ContentValues();
		cv.put("ZISSYNC", 1);
		String tableName = "zpicture";
		// Only the type "graphic", in any letter case, selects zgraphic; every other value, null
		// included, updates zpicture.
		if ("graphic".equalsIgnoreCase(type)) {
			tableName = "zgraphic";
		}
		// Setting ZISSYNC to 1 removes the row from queryMedia and hasNoUnsyncedPictures.
		db.update(tableName, "zidmtrip = " + localId, cv);
	}

	/**
	 * Query for syncing both Pictures and Graphics
	 */
	public static Cursor queryMedia(Database db, boolean forDownload, String guideSku) {
		try {
			// Lists not-yet-synced media as type, file name and zidmtrip. The rows are pictures of
			// active, visible POIs in the guide's city, plus every unsynced graphic with a
			// positive id. The caller closes the cursor, which is null on error.
			StringBuilder sb = new StringBuilder();
			// Picture
			sb.append("SELECT 'picture' AS type ");
			sb.append("  ,zpicture.ZIMAGEFILENAME");
			sb.append(",zpicture.ZIdMTRIP AS ZIdMTRIP");
			sb.append(" FROM zpoi POIMTRIP ");
			sb.append("      LEFT JOIN zguide ON zguide.zsku = " + DatabaseUtils.sqlEscapeString(String.valueOf(guideSku)) + " ");
			sb.append("      LEFT JOIN ");
			sb.append("      zcity CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip ");
			// For download, a picture is included when it is the one a POI names in its zpicture
			// column; otherwise every picture attached to the POI by server id is included.
			sb.append(forDownload ? " left join zpicture on zpicture.zidmtrip=POIMTRIP.zpicture "
					: " left join zpicture on zpicture.zpoi=POIMTRIP.zidmtrip ");
			sb.append(" WHERE zpicture.ZISSYNC!=1 AND zpicture.zidmtrip > 0");
			sb.append("   AND zpicture.zpoi > 0");
			sb.append(" AND POIMTRIP.zidmtrip > 0 ");
			sb.append("   AND POIMTRIP.zcity = CITYGUIDE.zidmtrip ");
			sb.append("   AND POIMTRIP.zisactive = 1 ");
			sb.append("   AND ifnull(POIMTRIP.ZHIDDEN, 0) != 1 ");
			// UNION
			sb.append("UNION ");
			// Graphic
			sb.append(" SELECT  'graphic'  AS type ,ZGRAPHIC.ZIMAGEFILENAME,ZGRAPHIC.ZIdMTRIP AS ZIdMTRIP  ");
			sb.append(" FROM ZGRAPHIC ");
			sb.append(" WHERE ZGRAPHIC.ZISSYNC!=1 AND ZGRAPHIC.zidmtrip > 0 ");

			// UNION also removes duplicate rows across both parts before ordering by id, highest
			// first.
			sb.append("ORDER BY ZGRAPHIC.ZIdMTRIP DESC;");
			Cursor cursor = db.rawQuery(sb.toString(), (String[]) null);
			return cursor;
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

	/**
	 * True when the guide has no picture or graphic left to sync.
	 */
	public static boolean hasNoUnsyncedPictures(Database db, String guideSku) {
		Cursor cursor = null;
		try {
			// Uses the same filters as the non-download branch of queryMedia, but only needs to
			// know whether any row exists.
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT zpicture.ZIdMTRIP AS ZIdMTRIP  ");
			sb.append(" FROM zpoi POIMTRIP ");
			sb.append("      LEFT JOIN zguide ON zguide.zsku = " + DatabaseUtils.sqlEscapeString(String.valueOf(guideSku)) + " ");
			sb.append("      LEFT JOIN ");
			sb.append("      zcity CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip ");
			sb.append(" left join zpicture on zpicture.zpoi=POIMTRIP.zidmtrip "); // pictures for guides
			sb.append(" WHERE zpicture.ZISSYNC!=1 AND zpicture.zidmtrip > 0");
			sb.append("   AND zpicture.zpoi > 0");
			sb.append(" AND POIMTRIP.zidmtrip > 0 ");
			sb.append("   AND POIMTRIP.zcity = CITYGUIDE.zidmtrip ");
			sb.append("   AND POIMTRIP.zisactive = 1 ");
			sb.append("   AND ifnull(POIMTRIP.ZHIDDEN, 0) != 1 ");

			sb.append(" UNION ");

			// Graphic
			sb.append("SELECT  ZGRAPHIC.ZIdMTRIP AS ZIdMTRIP  ");
			sb.append(" FROM ZGRAPHIC ");
			sb.append(" WHERE ZGRAPHIC.ZISSYNC!=1 AND ZGRAPHIC.zidmtrip > 0 ");
			// Wrapping the union in "limit 1" stops after the first unsynced id.
			cursor = db.rawQuery(" select * from (" + sb.toString() + ") limit 1 ", (String[]) null);
			if (cursor != null) {
				// * Set index at the beginning * //
				boolean first = cursor.moveToFirst();
				// The first row having a positive id means something is still unsynced. An empty
				// result gives true.
				if (first && cursor.getInt((0)) > 0) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
			// An error also answers true, the same as having nothing left to sync.
			return true;
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
	}

	/**
	 * True when a row with this file name has a positive zidmtrip, meaning the server has assigned
	 * an id. Null or empty names give false without querying.
	 */
	public static boolean isSaved(Database db, String sourceId) {
		if (sourceId == null || sourceId.length() <= 0) {
			return false;
		}
		boolean exists = false;
		Cursor cursor = null;
		try {
			cursor = db.query("ZPICTURE", new String[] { "zidmtrip" },
					"ZIMAGEFILENAME = " + DatabaseUtils.sqlEscapeString(sourceId), null);
			if (cursor == null) {
				return false;
			}
			int possibleRemoteId = cursor.getInt(0);
			exists = possibleRemoteId > 0;
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return exists;
	}

	/**
	 * True only when ZISSUGGEST of the row for this file name is exactly 1; null or empty names
	 * give false without querying.
	 */
	public static boolean isSuggested(Database db, String sourceId) {
		if (sourceId == null || sourceId.length() <= 0) {
			return false;
		}
		Cursor cursor = null;
		try {
			cursor = db.query("ZPICTURE", new String[] { "ZISSUGGEST" },
					"ZIMAGEFILENAME = " + DatabaseUtils.sqlEscapeString(sourceId), null);
			if (cursor == null) {
				return false;
			}
			int possibleRemoteId = cursor.getInt(0);
			boolean isSuggested = possibleRemoteId == 1;
			return isSuggested;
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return false;
	}

	/**
	 * Returns the position after the highest one stored for the file name
	 */
	public static int nextPosition(Database db, String imageFileName) {
		int nextPosition = 0;
		boolean noAPictureSynced = AppUtils.isBlank(imageFileName);
		if (noAPictureSynced) {
			return nextPosition;
		}
		Cursor cursor = null;
		try {
			cursor = db.query("zpicture", new String[] { "ZPOSITION" },
					"ZIMAGEFILENAME" + " = " + DatabaseUtils.sqlEscapeString(imageFileName),
					null, "ZPOSITION desc");
			if (cursor == null) {
				return nextPosition;
			}
			boolean first = cursor.moveToFirst(); // first record
			if (!first) {
				return nextPosition;
			}
			// The query sorts by ZPOSITION descending, so the first row holds the highest value.
			// For stored 0, 2 and 5 the result is 6; a negative maximum, no rows or a blank name
			// give 0.
			int lastPosition = cursor.getInt(0);
			if (lastPosition < 0) {
				return nextPosition;
			}
			return lastPosition
					+ (first ? 1 : 0);
		} catch (Throwable t) {
			AndroidUtils.reportException(t, noAPictureSynced);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return nextPosition;
	}

	/**
	 * Builds one DownloadItem per active subject in the guide's subject configuration that has at
	 * least one POI with a picture in the guide's city. Each item holds the subject's archive
	 * location and its subject id.
	 */
	public static ArrayList<DownloadItem> getDownloadItems(Database db, String sku) {
		ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
		Cursor cursor = null;
		try {
			StringBuilder query = new StringBuilder();
			query.append(
					"SELECT distinct  'https://iosdata.example/export/v2/Pictures/'||zcity.zsku||'/'||zguide.zsourceconf||'/'||zsubjectconfitem.zsubject||'/pictures.zip' ,zsubjectconfitem.zsubject");
			query.append(" FROM zguide ");
			query.append(
					" LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip ");
			query.append(
					" LEFT JOIN zsubjectconfitem ON zsubjectconfitem.zsubjectconf=zguide.zsubjectconf ");
			query.append(
					" LEFT JOIN zsubject ON zsubject.zidmtrip=zsubjectconfitem.zsubject ");
			// The correlated subselect keeps a subject only when some POI of this city and subject
			// has a positive zpicture and a positive zidmtrip.
			query.append(" WHERE zguide.zsku= ? AND zsubject.zisactive=1 " +
					" AND ( SELECT zpoi.zidmtrip " +
					"FROM zpoi WHERE zpoi.zcity=zcity.zidmtrip AND zsubject.zidmtrip=zpoi.zsubject AND zpoi.zpicture>0 AND zpoi.zidmtrip>0 limit 1 ) >0 ;");
			final String finalQuery = query.toString();
			cursor = db.rawQuery(finalQuery, new String[] { sku });
			while (cursor != null) {
				boolean moved = cursor.moveToNext();
				if (!moved) {
					break;
				}
				DownloadItem item = new DownloadItem(cursor.getString(0), cursor.getInt(1));
				items.add(item);

			}

		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return items;
	}

	/**
	 * Compares how many 'poi_pictures' download records the SKU has with how many subjects
	 * getDownloadItems would list. The SKU is bound twice, once per count.
	 */
	public static boolean isPoiPicturesDownloaded(Database db, String sku) {
		Cursor cursor = null;
		try {
			StringBuilder query = new StringBuilder();
			query.append(
					"select (select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='poi_pictures' AND ZDATADOWNLOAD.zsku=? ) ,"
							+ "(select count(ZSUBJECTCONFITEM.zsubject) from zguide LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubjectconf=zguide.zsubjectconf  "
							+
							" LEFT JOIN zsubject ON zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  " +
							"LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip where zguide.zsku=?  " +
							"AND zsubject.zisactive=1 AND ( SELECT zpoi.zidmtrip " +
							"FROM zpoi WHERE zpoi.zcity=zcity.zidmtrip AND zsubject.zidmtrip=zpoi.zsubject " +
							"AND zpoi.zpicture>0 AND zpoi.zidmtrip>0 limit 1 ) >0  )");
			final String finalQuery = query.toString();
			cursor = db.rawQuery(finalQuery, new String[] { sku, sku });
			if (cursor == null) {
				return false;
			}
			boolean first = cursor.moveToFirst();
			if (!first) {
				return false;
			}
			int downloadedCount = cursor.getInt(0);
			int subjectCount = cursor.getInt(first ? 1 : 0);
			// Downloads are complete once the record count reaches the subject count; for example,
			// 3 records against 4 subjects gives false. An error or an empty cursor also gives
			// false.
			boolean areDownloaded = downloadedCount >= subjectCount;

			return areDownloaded;

		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return false;
	}

	/**
	 * skus is a comma-separated list of quoted SKUs, such as 'a','b'. It is inserted into the SQL
	 * as written, then stripped of quotes and split to build the header file names.
	 */
	static void deleteFiles(String skus, Database db) {
		new Diagnostics('\0');
		Cursor cursor = null;
		try {
			// The inner "limit 1" keeps a single city, so only pictures of the first matching
			// guide's city are listed for deletion.
			final String query = "select zpicture.ZIMAGEFILENAME from " +
					"zpicture " +
					" where zpoi in ( select zidmtrip from zpoi  where zcity = " +
					" ( " +
					" SELECT zcity.zidmtrip " +
					"FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip WHERE  zguide.zsku in ( " + skus + ") limit 1" +
					"))";
			cursor = db.rawQuery(query, (String[]) null);

			AppPaths paths = AppPaths.getInstance(db.context);
			String pictureDir = paths.getPicturesDir();
			while (cursor != null && cursor.moveToNext()) {
				new File(pictureDir + "/" + cursor.getString(0)).delete();
			}

			String graphicsDir = paths.getGraphicsDir();
			String[] split = skus.replace("'", "").split(",");
			for (String sku : split) {
				String headerImageName = paths.withHeaderSuffix(sku);
				new File(graphicsDir + "/" + headerImageName).delete();
				// Removes the header image with and without "@2x" in its name; File.delete returns
				// false for a missing file, and that result is ignored.
				new File(graphicsDir + "/" + headerImageName.replace("@2x", "")).delete();
			}

		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
	}

	/**
	 * Moves this picture to the last known location, if there is one
	 */
	public final void updateLocation() {
		// Leaves the coordinates unchanged when LocationProvider has no last location.
		Location location = LocationProvider.getInstance().getLastLocation();
		if (location != null) {
			this.setLatitude(location.getLatitude());
			this.setLongitude(location.getLongitude());
		}
	}

	/**
	 * Copies only latitude and longitude; the date is left as it was.
	 */
	public final void setFromCoordinate(org.mapsforge.geo.GeoCoordinate geoPoint) {
		this.setLatitude(geoPoint.getLatitude());
		this.setLongitude(geoPoint.getLongitude());
	}

	@Override
	public final String toString() {
		// Prints localId, file name, poiPk and mtripId, for example "12 |zimagefilename: a.jpg |
		// zpoi : -1 | zidmtrip: 0".
		StringBuilder sr = new StringBuilder();
		sr.append(localId).append(" |zimagefilename: ").append(imageFileName)
				.append(" | zpoi : ").append(poiPk)
				.append(" | zidmtrip: ").append(mtripId);
		String string = sr.toString();
		return string;
	}

}
