package stubserver;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.sqlite.SqliteTripDatabase;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppPreferences;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the app's jobs need in a test: the stand-in server, and a fresh main database behind the app's singletons. */
public final class AppRun {
	private AppRun() {}

	public static StubServer server() throws Exception {
		return StubServer.startInTarget(new File("target"));
	}

	/** The main database built by SqliteTripDatabase for this test's app; singletons of earlier tests are dropped. */
	public static TripDao mainDatabase() throws Exception {
		for (Class<?> c : new Class<?>[]{TripDao.class, DatabaseManager.class, AppPreferences.class, AppPaths.class}) ReflectionHelpers.setStaticField(c, "instance", null);
		Trip.clearCache();
		Context context = RuntimeEnvironment.getApplication();
		File db = context.getDatabasePath("poi_db_main_" + context.getString(R.string.schemaVervion));
		db.getParentFile().mkdirs();
		SqliteTripDatabase.main(new String[]{db.getPath()});
		return TripDao.getInstance(context);
	}
}
