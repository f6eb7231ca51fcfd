package com.velbevik;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipInputStream;

/** Test setup: the bundled guide database installed as the start does, behind a fresh TripDao. */
public final class GuideDatabase {

	public static void install() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		final String name = "poi_db_main_" + app.getString(R.string.schemaVervion);
		final File file = app.getDatabasePath(name);
		file.getParentFile().mkdirs();
		try (ZipInputStream zip = new ZipInputStream(app.getAssets().open("data/" + name))) {
			zip.getNextEntry();
			Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		final Field instance = TripDao.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
