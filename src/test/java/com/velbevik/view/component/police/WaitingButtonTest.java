/*
 * Checks the WaitingButton life cycle: validate runs first, then onStart, doInBackground and
 * onResult, while the button is disabled and its second child, a progress indicator, is shown. The
 * task helper appends each callback name, and the result, to calls so that tests can assert the
 * order. Async tasks run inline through the overridden executor, and finish idles the main looper
 * so the callbacks posted there run.
 */
package com.velbevik.view.component.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WaitingButtonTest {

	private final List<String> calls = new ArrayList<>();

	/**
	 * valid is what validate returns and done is what onResult returns, and a true done keeps the
	 * button busy.
	 */
	private WaitingButton.WaitingTask<String> task(final boolean valid, final boolean done) {
		return new WaitingButton.WaitingTask<String>() {
			@Override public boolean validate() { calls.add("validate"); return valid; }
			@Override public void onStart() { calls.add("start"); }
			@Override public String doInBackground() { return "result"; }
			@Override public boolean onResult(String result) { calls.add(result); return done; }
		};
	}

	@Before
	public void runTasksInline() {
		// Running async work on the calling thread finishes the background step inside
		// performClick or startTask, and reset in the After method stops the override carrying
		// into other tests.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void resetExecutor() {
		ShadowPausedAsyncTask.reset();
	}

	private static void finish() {
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aFailedValidationRunsNothing() {
		// A false validation stops at validate, with no start and no background work, and the
		// button stays enabled.
		WaitingButton button = new WaitingButton(RuntimeEnvironment.getApplication());
		button.setWaitingTask(task(false, false));
		button.performClick();
		assertEquals(List.of("validate"), calls);
		assertTrue(button.isEnabled());
	}

	@Test
	public void theButtonIsBusyWhileTheTaskRunsAndFreedWhenItFails() {
		WaitingButton button = new WaitingButton(RuntimeEnvironment.getApplication());
		button.setWaitingTask(task(true, false));
		button.performClick();
		// Right after the click the button is disabled and the indicator is visible, because the
		// result is only delivered once the main looper is idled.
		assertFalse(button.isEnabled());
		assertEquals(View.VISIBLE, button.getChildAt(1).getVisibility());
		finish();
		assertEquals(List.of("validate", "start", "result"), calls);
		// onResult returning false re-enables the button.
		assertTrue(button.isEnabled());
	}

	@Test
	public void aDoneTaskOrAManualEndKeepsTheSpinnerUntilStopLoading() {
		WaitingButton done = new WaitingButton(RuntimeEnvironment.getApplication());
		done.setWaitingTask(task(true, true));
		// startTask starts the task without a click, and onResult returning true leaves the button
		// disabled after the looper is idled.
		done.startTask(false);
		finish();
		assertFalse(done.isEnabled());

		WaitingButton manual = new WaitingButton(RuntimeEnvironment.getApplication());
		// With automatic ending off and startTask(true), the button stays disabled even though
		// validate returns false; only stopLoading enables it and hides the indicator.
		manual.setAutoEndLoading(false);
		manual.setWaitingTask(task(false, false));
		manual.startTask(true);
		finish();
		assertFalse(manual.isEnabled());
		manual.stopLoading();
		assertTrue(manual.isEnabled());
		assertEquals(View.GONE, manual.getChildAt(1).getVisibility());
	}
}
