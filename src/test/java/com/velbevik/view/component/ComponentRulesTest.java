/*
 * Checks three view components under Robolectric. They are RatingTextView's star text, the
 * CyclicSelector that steps through a list with previous and next views and colours a label, and
 * DualToggleController, which keeps one of two toggle buttons checked.
 */
package com.velbevik.view.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velbevik.view.component.navigation.CyclicSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ComponentRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void ratingsRoundToHalfStarsWithinFive() {
		// 3.4 rounds to the nearest half, 3.5, giving three full symbols, one half symbol and one
		// empty one; a value below 0 gives five empty symbols and one above 5 gives five full
		// ones.
		assertEquals("\u2605\u2605\u2605\u2BE8\u2606", RatingTextView.toStars(3.4f));
		assertEquals("\u2606\u2606\u2606\u2606\u2606", RatingTextView.toStars(-2f));
		assertEquals("\u2605\u2605\u2605\u2605\u2605", RatingTextView.toStars(7f));
	}

	@Test
	public void theCyclicSelectorGoesRoundAndMarksTheStartingItem() {
		View previous = new View(context), next = new View(context);
		TextView label = new TextView(context);
		// The selector starts at index 0 and writes the current item into the label, and this
		// subclass supplies fixed colours for the selected and unselected states.
		CyclicSelector<String> selector = new CyclicSelector<String>(Arrays.asList("EUR", "USD", "AWG"), previous, next, 0, label) {
			@Override protected int getSelectedColor(Context c) { return Color.BLACK; }
			@Override protected int getUnselectedColor(Context c) { return Color.GRAY; }
		};
		// Previous from the first item wraps round to the last, index 2, and the label takes the
		// unselected colour; next then wraps back to index 0, the starting item, and the label
		// takes the selected colour again.
		previous.performClick();
		assertEquals(2, selector.getPosition());
		assertEquals("AWG", label.getText().toString());
		assertEquals(Color.GRAY, label.getCurrentTextColor());
		next.performClick();
		assertEquals("EUR", label.getText().toString());
		assertEquals(Color.BLACK, label.getCurrentTextColor());
	}

	@Test
	public void theDualToggleKeepsOneButtonChecked() {
		ToggleButton first = new ToggleButton(context), second = new ToggleButton(context);
		DualToggleController controller = new DualToggleController(first, second);
		// Neither button starts checked, so hasSelection is false.
		assertFalse(controller.hasSelection());
		final int[] clicks = {0};
		controller.setOnSecondClickListener(v -> clicks[0]++);
		// Clicking the second button while the first is checked moves the check to the second and
		// calls the second-click listener once.
		controller.setFirstChecked(true);
		second.performClick();
		assertTrue(controller.isSecondChecked());
		assertFalse(controller.isFirstChecked());
		assertEquals(1, clicks[0]);
	}
}
