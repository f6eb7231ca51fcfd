package com.velbevik.view.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.velbevik.core.AppPaths;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.GuideContainerSplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Runs the stand-in server for the class; settle() lets background work finish. */
public abstract class ShellTest {
	static StubServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = StubServer.startInTarget(new File("target"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** Runs the main looper while background tasks finish, until the condition holds (10 s at most). */
	static void settle(final Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** A fresh install: the splash copies the POI database (the user accepts its first dialogs); app singletons of earlier tests are dropped. */
	static GuideContainerSplashScreenActivity installFromSplash() throws Exception {
		for (Class<?> c : new Class<?>[] {TripDao.class, AppPreferences.class, AppPaths.class, SettingsManager.class, AppSettings.class}) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		final Application app = RuntimeEnvironment.getApplication();
		for (File dir : new File[] {new File("/"), Environment.getDataDirectory(), Environment.getExternalStorageDirectory(), app.getFilesDir(), app.getExternalFilesDir(null), app.getCacheDir(), app.getDatabasePath("x").getParentFile()}) {
			ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19); // a device with 2 GB free
		}
		final GuideContainerSplashScreenActivity splash = Robolectric.buildActivity(GuideContainerSplashScreenActivity.class).setup().get();
		settle(() -> {
			final Dialog dialog = ShadowDialog.getLatestDialog();
			final View ok = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.button1) : null;
			if (ok != null) ok.performClick();
			return AppPreferences.isDbDone(app);
		});
		return splash;
	}
}
