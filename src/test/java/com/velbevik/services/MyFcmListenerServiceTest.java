/*
 * Feeds data-only RemoteMessages to a freshly created MyFcmListenerService and watches what comes
 * out. A receiver registered for the two in-app actions records each broadcast and, when told to
 * claim, sets result code 1. The NotificationManager shadow shows any notification posted. The
 * tests check that an unclaimed risk alert becomes a notification, a claimed link posts none, and
 * incomplete messages are dropped. They also check that a voyage alert skips the broadcast and how
 * onNewToken stores a token.
 */
package com.velbevik.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.velbevik.tools.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push data messages become the ordered in-app broadcast, or a notification when no screen claims it. */
@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {
	private Application app;
	private NotificationManager notifications;
	/**
	 * Copies of every broadcast the screen receiver got, filled by listen and read by the asserts.
	 */
	private final List<Intent> seen = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void listen(final boolean claim) {
		BroadcastReceiver screen = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(new Intent(intent));
				// A non-zero result code on the ordered broadcast is the claim; the tests expect
				// no notification when it is set.
				if (claim) setResultCode(1);
			}
		};
		IntentFilter filter = new IntentFilter("com.velbevik.dl");
		filter.addAction("com.velbevik.dl.chat");
		app.registerReceiver(screen, filter);
	}

	private void push(String... pairs) {
		Map<String, String> data = new HashMap<>();
		// Arguments are read as key, value pairs, so push() with none sends an empty data map.
		for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
		Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
		// Idling the main looper delivers the broadcast and runs any follow-up work before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void riskAlertNobodyClaimsBecomesANotification() {
		listen(false);
		push("risk_level", "3", "voyage_id", "8", "title", "Storm", "content", "Stay inside", "advice", "Close windows");
		assertEquals(1, seen.size());
		Intent sent = seen.get(0);
		assertEquals(129874346, sent.getIntExtra("fbMode", -1));
		// The broadcast text joins content and advice with two HTML line breaks, while the
		// notification shows only the content.
		assertEquals("Stay inside<br><br>Close windows", sent.getStringExtra("BRODCAST_INFO_INTENT"));
		assertEquals("8", sent.getStringExtra("BRODCAST_INFO_VI_INTENT"));
		Notification n = shadowOf(notifications).getNotification(sent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1));
		assertEquals("Storm", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Stay inside", n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void aLinkClaimedByAScreenPostsNothing() {
		listen(true);
		push("twi_title", "News", "twi_body", "A new beach bar", "poi_url", "https://www.example.com/bar");
		assertEquals(1, seen.size());
		assertEquals(123125, seen.get(0).getIntExtra("fbMode", -1));
		int id = seen.get(0).getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
		// For a link, the broadcast text is the notification id, three hashes, then the URL.
		assertEquals(id + "###https://www.example.com/bar", seen.get(0).getStringExtra("BRODCAST_INFO_INTENT"));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void flightCheckInWithoutTransportAndEmptyMessagesAreDropped() {
		listen(false);
		// A flight check-in action with no transport id, and an empty message, must each produce
		// neither a broadcast nor a notification.
		push("twi_action", "flight_online_checking", "voyage_id", "8");
		push();
		assertTrue(seen.isEmpty());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void voyageAlertIsNotifiedDirectly() {
		listen(false);
		push("voyage_id", "8", "twi_body", "Boarding at 6");
		assertTrue(seen.isEmpty());
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Boarding at 6", n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void aNewTokenIsStoredAndStartsASyncButTheSameOneInOtherCaseDoesNot() {
		MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
		AppPreferences.getInstance(app).putBoolean("PREF_AUTO_SYNC_JN", true);
		AppPreferences.getInstance(app).putString("UFT_WEROIGER", "tok-1");
		AppPreferences.setUserAskSyncJ(app, true);
		// TOK-1 differs from the stored tok-1 only in case and leaves the pending sync request
		// set. tok-2 is new, so it is stored and the request is cleared.
		service.onNewToken("TOK-1");
		assertTrue(AppPreferences.isUserAskSyncJ(app));
		service.onNewToken("tok-2");
		assertEquals("tok-2", AppPreferences.getInstance(app).getString("UFT_WEROIGER"));
		assertFalse("a started sync clears the pending request", AppPreferences.isUserAskSyncJ(app));
	}
}
