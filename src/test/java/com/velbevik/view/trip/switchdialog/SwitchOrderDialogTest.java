/*
 * Hosts SwitchOrderDialog in a minimal BaseMtripActivity that records the id passed to
 * handleDelayedEvent. The test runs the dialog's OrderRunnable by hand, then checks that the host
 * received id 1049 and that the dialog's tag no longer finds a fragment.
 */
package com.velbevik.view.trip.switchdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velbevik.view.BaseMtripActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A finished reorder answers the host under the dialog's id 1049, which makes the switch screen reload its days, and closes. */
@RunWith(RobolectricTestRunner.class)
public class SwitchOrderDialogTest {

	public static final class Host extends BaseMtripActivity {
		/**
		 * The value -1 means no answer yet, so the 1049 check cannot pass unless
		 * handleDelayedEvent actually ran.
		 */
		int answer = -1;

		@Override
		public void handleBackPressed() {
		}

		@Override
		public void handleDelayedEvent(int id, String data, Object state) {
			answer = id;
		}
	}

	@Test
	public void finishedReorderAnswersTheHostAndCloses() {
		final Host host = Robolectric.buildActivity(Host.class).setup().get();
		SwitchOrderDialog.show(host.getSupportFragmentManager());
		host.getSupportFragmentManager().executePendingTransactions();
		final SwitchOrderDialog dialog = (SwitchOrderDialog) host.getSupportFragmentManager().findFragmentByTag(SwitchOrderDialog.class.toString());

		// Running the runnable on the test thread makes its effect immediate. Only the dismissal's
		// fragment transaction then needs flushing.
		new OrderRunnable(dialog).run();
		host.getSupportFragmentManager().executePendingTransactions();

		assertEquals(1049, host.answer);
		assertNull(host.getSupportFragmentManager().findFragmentByTag(SwitchOrderDialog.class.toString()));
	}
}
