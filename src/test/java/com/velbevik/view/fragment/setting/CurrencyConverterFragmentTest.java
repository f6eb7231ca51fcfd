/*
 * Opens CurrencyConverterFragment over GuideVoyageActivity with guide data from the GuideDatabase
 * rule. It types digits through the on-screen number keys and checks the converted result and the
 * symbol in both directions.
 */
package com.velbevik.view.fragment.setting;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.GuideDatabase;
import com.velbevik.view.travel.GuideVoyageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Converter between the guide's currency (AWG, rate 1.79) and the locale's (USD, rate 1.0), rates from the guide data. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyConverterFragmentTest {
	/**
	 * The rule provides the guide data, and the conversion rates are read from it.
	 */
	@Rule
	public final GuideDatabase guide = new GuideDatabase();

	@Test
	public void typedAmountIsConvertedWithTheDataRatesBothWays() {
		final GuideVoyageActivity activity = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
		final FragmentManager fm = activity.getSupportFragmentManager();
		CurrencyConverterFragment.show(fm);
		fm.executePendingTransactions();
		final View root = fm.findFragmentByTag(CurrencyConverterFragment.class.toString()).getView();
		final TextView input = (TextView) root.findViewById(R.id.searchFieldTV);
		final TextView result = (TextView) root.findViewById(R.id.convertorResultTV);
		// Input starts in the locale's currency, shown as $.
		assertEquals("$", ((TextView) root.findViewById(R.id.symbolFieldTV)).getText().toString());
		// Each key appends a digit, so 1 then 0 gives 10, and 10 times 1.79 is 17.90, shown with
		// two decimals.
		root.findViewById(R.id.number1IV).performClick();
		root.findViewById(R.id.number0IV).performClick();
		assertEquals("10", input.getText().toString());
		assertEquals("17.90", result.getText().toString());
		// Switching reverses the direction: 10 divided by 1.79 is 5.586, shown as 5.59, and the
		// symbol becomes Afl.
		root.findViewById(R.id.switchConverterIV).performClick();
		assertEquals("5.59", result.getText().toString());
		assertEquals("Afl", ((TextView) root.findViewById(R.id.symbolFieldTV)).getText().toString());
	}
}
