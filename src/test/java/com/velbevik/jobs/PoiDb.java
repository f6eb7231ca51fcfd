package com.velbevik.jobs;

import android.content.Context;

import com.aruba.guide.R;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipInputStream;

/** Puts the bundled POI database asset where the app opens it, as the start does. */
final class PoiDb {
	static Context install() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		reset();
		final String name = "poi_db_main_" + app.getString(R.string.schemaVervion);
		final File file = app.getDatabasePath(name);
		file.getParentFile().mkdirs();
		try (ZipInputStream zip = new ZipInputStream(app.getAssets().open("data/" + name))) {
			zip.getNextEntry();
			Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return app;
	}

	/** Drops the app's cached preferences, trip and dao connections, so the next test opens its own database. */
	static void reset() throws Exception {
		reset(com.velbevik.tools.AppPreferences.class, "instance", null);
		reset(com.velbevik.dao.DatabaseManager.class, "instance", null);
		reset(com.velbevik.model.Trip.class, "mainTrip", null);
		reset(com.velbevik.model.Trip.class, "sharedTemplate", null);
		reset(com.velbevik.model.Trip.class, "templateLoaded", false);
		final java.lang.reflect.Field dao = com.velbevik.dao.TripDao.class.getDeclaredField("instance");
		dao.setAccessible(true);
		if (dao.get(null) != null) {
			((com.velbevik.dao.TripDao) dao.get(null)).close();
			dao.set(null, null);
		}
	}

	private static void reset(final Class<?> type, final String name, final Object value) throws Exception {
		final java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Lets the app's background tasks finish and their results reach the main thread. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}
}
