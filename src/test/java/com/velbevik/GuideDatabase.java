/*
 * Copies the first entry of the zipped database asset to the app's database path before each test
 * and clears TripDao's private static instance field by reflection before and after, so
 * TripDao.getInstance builds a new one over the fresh file.
 */
package com.velbevik;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipInputStream;

/** Test rule: the bundled guide database installed as the start does, behind a TripDao of its own, closed and dropped after the test. */
public final class GuideDatabase extends ExternalResource {

	@Override
	protected void before() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		final String name = "poi_db_main_" + app.getString(R.string.schemaVervion);
		final File file = app.getDatabasePath(name);
		file.getParentFile().mkdirs();
		try (ZipInputStream zip = new ZipInputStream(app.getAssets().open("data/" + name))) {
			zip.getNextEntry();
			// REPLACE_EXISTING lets a later test overwrite the file a previous one left.
			Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		instance().set(null, null);
	}

	@Override
	protected void after() {
		try {
			// The open instance is closed before the field is cleared; clearing first would make
			// getInstance create and close a new one, leaving the old one open.
			TripDao.getInstance(RuntimeEnvironment.getApplication()).close();
			instance().set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field instance() throws ReflectiveOperationException {
		final Field instance = TripDao.class.getDeclaredField("instance");
		instance.setAccessible(true);
		return instance;
	}
}
