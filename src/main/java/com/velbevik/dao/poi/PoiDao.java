package com.velbevik.dao.poi;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;

/** Queries of the user's shared pois and of the guide pois they are related to. */
public final class PoiDao {

	/** Relates the shared poi to the guide poi of that id, at that position of its list. */
	public static boolean saveRelation(int poiShareId, int relatedPoiIdMtrip, int position, Database db) {
		ContentValues values = new ContentValues();
		values.put("ZPOI_SHARE_ID", poiShareId);
		values.put("ZPOI_ID_MTRIP_RELATION", relatedPoiIdMtrip);
		values.put("ZPOSITION", position);
		return db.replace("ZUSER_POI_RELATIONS", values) > 0;
	}

	/** The related guide pois in list order: _id (z_pk), subject name, poi name. */
	public static Cursor queryByShareId(Database db, int poiShareId) {
		return db.rawQuery("SELECT ZPOI.Z_PK AS _id, ZSUBJECT.ZNAME, ZPOI.ZNAME FROM ZUSER_POI_RELATIONS"
				+ " JOIN ZPOI ON ZPOI.ZIDMTRIP=ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION"
				+ " LEFT JOIN ZSUBJECT ON ZPOI.ZSUBJECT=ZSUBJECT.ZIDMTRIP"
				+ " WHERE ZUSER_POI_RELATIONS.ZPOI_SHARE_ID=? ORDER BY ZUSER_POI_RELATIONS.ZPOSITION", new String[]{String.valueOf(poiShareId)});
	}

	/** The one row (_id: z_pk) of the poi shared under that id. */
	public static Cursor queryPoiCursor(Database db, int poiShareId) {
		return db.rawQuery("SELECT Z_PK AS _id FROM ZPOI WHERE ZIDSHARE=? LIMIT 1", new String[]{String.valueOf(poiShareId)});
	}
}
