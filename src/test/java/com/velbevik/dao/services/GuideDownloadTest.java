/*
 * Runs guide loading and the wallpaper download step against the `StubServer` from `AppRun`, and
 * checks both the request the server logged and the files written. The server is started once for
 * the class and reset after each test.
 */
package com.velbevik.dao.services;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velbevik.api.InAppConfigLoader;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.sync.DownloadTasks;
import com.velbevik.model.Guide;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppRun;
import stubserver.StubServer;

/** Job 1, the download: the download service's product and wallpaper steps fetch the guide's store config and header image from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GuideDownloadTest {
	static StubServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = AppRun.server();
	}

	@After
	public void reset() {
		AppRun.reset();
	}

	@Test
	public void storeConfigAndHeaderImageAreDownloaded() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		AppRun.mainDatabase();
		boolean aruba = false;
		// Loads every guide and sets the flag if any has the clean key "aruba".
		for (Guide g : InAppConfigLoader.loadAllGuides(true, "aruba", ctx)) aruba |= "aruba".equals(g.getCleanKey());
		assertTrue(aruba);
		// The server log must hold the store-config request for the "aruba" guide.
		assertTrue(server.log.contains("GET iosdata.guidedata.example/aruba/in_app/inAppConfig.dat"));
		// `File.length` is 0 for a missing file, so a value above 0 means the file exists and is
		// not empty.
		assertTrue(new File(AppPaths.getInstance(ctx).getCameraLogDir()).length() > 0);

		// The lambda given here always answers true; the call must return true, and the header
		// image must then exist under the graphics directory.
		assertTrue(DownloadTasks.downloadWallpaper(new DownloadItem("aruba", true, false, -1), () -> true, ctx));
		AppPaths paths = AppPaths.getInstance(ctx);
		assertTrue(new File(paths.getGraphicsDir(), paths.withHeaderSuffix("aruba")).length() > 0);
	}
}
