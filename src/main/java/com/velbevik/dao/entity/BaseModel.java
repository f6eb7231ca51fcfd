/*
 * Binds an accommodation, held in public fields, to the thirteen parameters of an
 * insert-or-replace into ZACCOMMODATION. The fields carry no JSON mapping, so they must be set
 * before bind runs. Any row that conflicts on a unique key is replaced rather than rejected.
 */
package com.velbevik.dao.entity;

import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

/** An accommodation of a voyage (ZACCOMMODATION): its poi or the user's, dates and booking. */
public abstract class BaseModel extends SqlRecord {
	public int id, voyageId, userId, creatorId, poiId, userPoiId;
	public long startDate, endDate;
	public String name, checkInTime, checkOutTime, comments, roomType, reservationCode;

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		// Parameter order follows the column list of insertSql. userPoiId goes to ZPOIIDSHARE and
		// voyageId to ZVOYAGEID, so moving a column means moving its bind as well.
		binder.bindInt(1, id);
		binder.bindInt(2, poiId);
		binder.bindInt(3, userPoiId);
		binder.bindInt(4, voyageId);
		binder.bindInt(5, creatorId);
		binder.bindString(6, name);
		binder.bindLong(7, startDate);
		binder.bindLong(8, endDate);
		binder.bindString(9, checkInTime);
		binder.bindString(10, checkOutTime);
		binder.bindString(11, comments);
		binder.bindString(12, roomType);
		binder.bindString(13, reservationCode);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZACCOMMODATION (ZIDMTRIP, ZPOI, ZPOIIDSHARE, ZVOYAGEID, ZCREATORID, ZNAME, ZSTARTDATE, ZENDDATE, ZCHECKINTIME, ZCHECKOUTTIME, ZCOMMENTS, ZTYPE_OF_ROOM, ZRESERVATION_CODE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}
}
