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

	/** Drops the app's singletons that hold a test's context and database, so the next test opens its own. */
	public static void reset() {
		for (Class<?> c : new Class<?>[]{TripDao.class, DatabaseManager.class, AppPreferences.class, AppPaths.class}) ReflectionHelpers.setStaticField(c, "instance", null);
		Trip.clearCache();
	}

	/** The main database built by SqliteTripDatabase for this test's app (call reset() after the test). */
	public static TripDao mainDatabase() throws Exception {
		reset();
		Context context = RuntimeEnvironment.getApplication();
		File db = context.getDatabasePath("poi_db_main_" + context.getString(R.string.schemaVervion));
		db.getParentFile().mkdirs();
		SqliteTripDatabase.main(new String[]{db.getPath()});
		return TripDao.getInstance(context);
	}
}
