package com.velbevik.view.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.app.Dialog;
import android.view.View;
import org.robolectric.shadows.ShadowDialog;
import android.os.Environment;
import java.io.File;
import org.robolectric.shadows.ShadowStatFs;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.settings.GeneralInfoActivity;
import com.velbevik.view.web.BaseWebViewDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import com.velbevik.dao.TripDao;
import com.velbevik.core.AppPaths;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.AppSettings;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: an info page lists the articles of its category (database installed by the splash) and opens one. */
@RunWith(RobolectricTestRunner.class)
public class GuideArticlesTest extends ShellTest {

	/** A fresh install: the app's singletons from earlier tests in this JVM point at their sandboxes. */
	@Before
	public void freshInstall() {
		for (Class<?> c : new Class<?>[] {TripDao.class, AppPreferences.class, AppPaths.class, SettingsManager.class, AppSettings.class}) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
	}

	@Test
	public void infoPageListsItsArticlesAndOpensOne() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		for (File dir : new File[] {new File("/"), Environment.getDataDirectory(), Environment.getExternalStorageDirectory(), app.getFilesDir(), app.getExternalFilesDir(null), app.getCacheDir(), app.getDatabasePath("x").getParentFile()}) {
			ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19); // a device with 2 GB free
		}
		final GuideContainerSplashScreenActivity splash = Robolectric.buildActivity(GuideContainerSplashScreenActivity.class).setup().get();
		settle(() -> { // the user accepts the splash's first dialogs
			final Dialog dialog = ShadowDialog.getLatestDialog();
			final View ok = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.button1) : null;
			if (ok != null) ok.performClick();
			return AppPreferences.isDbDone(app);
		});
		Navigator.openGeneralInfo(splash, "Practical", "300");
		Intent next;
		while (!GeneralInfoActivity.class.getName().equals((next = shadowOf(splash).getNextStartedActivity()).getComponent().getClassName())) { }
		final GeneralInfoActivity activity = Robolectric.buildActivity(GeneralInfoActivity.class, next).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.moreListView);
		settle(() -> list.getAdapter() != null);
		assertEquals("Practical", ((TextView) activity.findViewById(R.id.titleDescription)).getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		activity.getSupportFragmentManager().executePendingTransactions();
		final Fragment page = activity.getSupportFragmentManager().findFragmentByTag(BaseWebViewDialog.class.toString() + -1);
		assertEquals("Money", ((TextView) page.getView().findViewById(R.id.titleTV)).getText().toString());
	}
}
