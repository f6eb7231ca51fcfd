/*
 * Copies the first entry of the zipped asset data/poi_db_main_<schemaVervion> to the app's
 * database path, overwriting any earlier copy. It then clears TripDao's static instance so no
 * cached dao is handed out afterwards. settle runs the main looper's pending work with a
 * two-second bound and sleeps briefly between rounds, giving background tasks time to post their
 * results.
 */
package com.velbevik.maps;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipInputStream;

/** Puts the bundled POI database asset where the app opens it, and lets background work settle. */
public final class MapDb {
	public static Context install() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		final String name = "poi_db_main_" + app.getString(R.string.schemaVervion);
		final File file = app.getDatabasePath(name);
		file.getParentFile().mkdirs();
		try (ZipInputStream zip = new ZipInputStream(app.getAssets().open("data/" + name))) {
			// Only the first zip entry is read. After getNextEntry the stream yields that entry's
			// data, which Files.copy writes out.
			zip.getNextEntry();
			Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		final Field instance = TripDao.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return app;
	}

	public static void settle() throws InterruptedException {
		// Thirty rounds of idling plus a 20 ms sleep add up to at least 600 ms of waiting.
		for (int i = 0; i < 30; i++) {
			org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
			Thread.sleep(20);
		}
	}
}
