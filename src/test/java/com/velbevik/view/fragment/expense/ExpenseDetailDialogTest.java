/*
 * Opens ExpenseDetailDialog with a null second argument over a WriteYourMessageActivity and finds
 * its ExpenseFragment form in the dialog's child fragment manager. It checks that saving an amount
 * below one shows an error and leaves the dialog open.
 */
package com.velbevik.view.fragment.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aruba.guide.R;
import com.velbevik.view.postcard.WriteYourMessageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ExpenseDetailDialogTest {

	@Before
	public void runTasksInline() {
		// Async tasks run on the calling thread, so background steps of opening or saving finish
		// within the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void anAmountBelowOneIsRefusedAndNothingIsSaved() {
		final WriteYourMessageActivity host = Robolectric.buildActivity(WriteYourMessageActivity.class).setup().get();
		ExpenseDetailDialog.open(host.getSupportFragmentManager(), null);
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is found by its class's toString tag and the form by its class name.
		final ExpenseDetailDialog dialog = (ExpenseDetailDialog) host.getSupportFragmentManager().findFragmentByTag(ExpenseDetailDialog.class.toString());
		final ExpenseFragment form = (ExpenseFragment) dialog.getChildFragmentManager().findFragmentByTag(ExpenseFragment.class.getName());
		// Even with a null argument the form holds an expense object to fill.
		assertNotNull(form.expense);
		// 0.5 is below the accepted minimum, so the save click sets the fill-every-field error on
		// the amount field's EditText, and the dialog is still attached afterwards.
		form.amountField.setText("0.5");
		dialog.getView().findViewById(R.id.saveBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(host.getString(R.string.Please_fill_every_fields), String.valueOf(form.amountField.getEditText().getError()));
		assertNotNull(host.getSupportFragmentManager().findFragmentByTag(ExpenseDetailDialog.class.toString()));
	}
}
