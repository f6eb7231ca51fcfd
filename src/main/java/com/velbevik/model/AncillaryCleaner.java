package com.velbevik.model;

import com.velbevik.dao.Database;
import com.velbevik.tools.AndroidUtils;

/** Drops a travel's links to its ancillaries before they are imported again. */
public final class AncillaryCleaner {

	public static void clearForTravel(int travelId, Database db) {
		try {
			db.delete("ZGROUPANCILLARY", "ZGROUPID=?", new String[]{String.valueOf(travelId)});
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}
}
