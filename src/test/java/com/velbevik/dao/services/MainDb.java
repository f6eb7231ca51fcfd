package com.velbevik.dao.services;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.sqlite.SqliteTripDatabase;

import java.lang.reflect.Field;

/** Static state that outlives a test: a fresh main database with a TripDao opened on it, and JobIntentService's queues. */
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

	/** JobIntentService keeps each service's work queue, bound to the first test's JobScheduler, in a static map. */
	static void forgetWorkQueues() throws Exception {
		Field queues = android.support.v4.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		queues.setAccessible(true);
		((java.util.Map<?, ?>) queues.get(null)).clear();
	}
}
