/*
 * Checks where SyncLauncher records a sync request while offline. An auto sync sets only the
 * UserAskSyncJ flag, and a content sync sets only UserAskSync.
 */
package com.velbevik.dao.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.velbevik.tools.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncLauncherTest {

	private Context context;

	@Before
	public void offline() {
		context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadowed ConnectivityManager reports no connection.
		// Both flags start false, so each test sees only the flag its own request sets.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppPreferences.setUserAskSync(context, false);
		AppPreferences.setUserAskSyncJ(context, false);
	}

	@Test
	public void offlineAutoSyncIsKeptAsAJournalRequest() {
		// Offline, the auto sync request is kept as the J flag alone.
		SyncLauncher.startAutoSync(context);
		assertTrue(AppPreferences.isUserAskSyncJ(context));
		assertFalse(AppPreferences.isUserAskSync(context));
	}

	@Test
	public void offlineContentSyncIsKeptAsAUserRequest() {
		// Offline, the content sync request is kept as the plain user flag alone.
		SyncLauncher.requestSyncAction10(context);
		assertTrue(AppPreferences.isUserAskSync(context));
		assertFalse(AppPreferences.isUserAskSyncJ(context));
	}
}
