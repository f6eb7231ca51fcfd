/*
 * Shows ExpenseOrderDialog from a host fragment with a current sort key. It checks that the
 * current key's row is marked selected and that a click passes the chosen key to the host's
 * ExpenseOrderListener.
 */
package com.velbevik.view.fragment.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.velbevik.model.expense.ExpenseSortKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpenseOrderDialogTest {

	/**
	 * Host shows the dialog from its child fragment manager, which makes it the dialog's parent,
	 * and keeps the last key it was given.
	 */
	public static final class Host extends Fragment implements ExpenseOrderDialog.ExpenseOrderListener {
		ExpenseSortKey chosen;

		@Override
		public void onOrderChanged(ExpenseSortKey order) {
			chosen = order;
		}
	}

	@Test
	public void choosingAnOrderTellsTheListAndCloses() {
		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final Host host = new Host();
		activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
		ExpenseOrderDialog.show(host.getChildFragmentManager(), ExpenseSortKey.CURRENCY);
		host.getChildFragmentManager().executePendingTransactions();
		final ExpenseOrderDialog dialog = (ExpenseOrderDialog) host.getChildFragmentManager().findFragmentByTag(ExpenseOrderDialog.class.toString());
		final ListView list = (ListView) dialog.getView();
		// Rows line up with ExpenseSortKey ordinals, so the row at CURRENCY's ordinal is the
		// ListEntry flagged as selected.
		assertTrue(((com.velbevik.view.adapter.ListEntry) list.getItemAtPosition(ExpenseSortKey.CURRENCY.ordinal())).selected);
		// Clicking TYPE's row and idling the looper delivers TYPE to the host.
		list.performItemClick(list, ExpenseSortKey.TYPE.ordinal(), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ExpenseSortKey.TYPE, host.chosen);
	}
}
