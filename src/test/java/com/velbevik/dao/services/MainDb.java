package com.velbevik.dao.services;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.sqlite.SqliteTripDatabase;

import java.lang.reflect.Field;

/** A fresh main database built by SqliteTripDatabase, and a TripDao opened on it (the singleton outlives a test). */
final class MainDb {
	static TripDao open(Context context) throws Exception {
		String name = "poi_db_main_" + context.getString(R.string.schemaVervion);
		context.getDatabasePath(name).getParentFile().mkdirs();
		SqliteTripDatabase.main(new String[]{context.getDatabasePath(name).getPath()});
		Field instance = TripDao.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return TripDao.getInstance(context);
	}
}
