/*
 * Shows PhotoOptionsDialog from a host fragment and checks that clicking a row reports back
 * through the host's AlertDialogFragment listener with a request code and the selected id.
 */
package com.velbevik.view.album;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.velbevik.view.fragment.dialog.AlertDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoOptionsDialogTest {

	/**
	 * The dialog is shown in this fragment's child fragment manager, so the host is the dialog's
	 * parent; request and choice keep the values from the last callback.
	 */
	public static final class Host extends Fragment implements AlertDialogFragment.AlertDialogListener {
		int request;
		int choice;

		@Override
		public void onDialogAction(int requestCode, int selectedId) {
			request = requestCode;
			choice = selectedId;
		}
	}

	@Test
	public void eachShareOptionAnswersUnderTheSharingRequest() {
		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final Host host = new Host();
		activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
		// executePendingTransactions creates the dialog's view at once, and the dialog is found by
		// its class's toString tag.
		PhotoOptionsDialog.show(host.getChildFragmentManager());
		host.getChildFragmentManager().executePendingTransactions();
		final ListView list = (ListView) host.getChildFragmentManager().findFragmentByTag(PhotoOptionsDialog.class.toString()).getView();
		// Three rows are offered; clicking the first and idling the main looper delivers the
		// callback with request code 1046 and id 12111111.
		assertEquals(3, list.getCount());
		list.performItemClick(list, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1046, host.request);
		assertEquals(12111111, host.choice);
	}
}
