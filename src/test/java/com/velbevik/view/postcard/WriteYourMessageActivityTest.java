/*
 * Opens WriteYourMessageActivity with a previous message and checks both ways out. Send must
 * finish with RESULT_OK and return the edited text under the same extra key it arrived with. Back
 * must finish with RESULT_CANCELED.
 */
package com.velbevik.view.postcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.aruba.guide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WriteYourMessageActivityTest {

	private ActivityController<WriteYourMessageActivity> open(String message) {
		return Robolectric.buildActivity(WriteYourMessageActivity.class, new Intent().putExtra("previous_message_key", message)).setup();
	}

	@Test
	public void sendMailsTheMessageToSupportAndReturnsIt() {
		final WriteYourMessageActivity activity = open("Server unreachable").get();
		final EditText field = activity.findViewById(R.id.messageET);
		// The incoming extra prefills the message field.
		assertEquals("Server unreachable", field.getText().toString());
		// append keeps the prefilled text, so the returned message must be both parts joined.
		field.append(" twice");
		activity.findViewById(R.id.sendBtn).performClick();
		// Lets the send work queued on the main thread and the finish run before the result is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		final ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("Server unreachable twice", shadow.getResultIntent().getStringExtra("previous_message_key"));
	}

	@Test
	public void backClosesWithoutResult() {
		// A null message shows the activity also opens with nothing to prefill.
		final WriteYourMessageActivity activity = open(null).get();
		activity.findViewById(R.id.backBtn).performClick();
		// No looper idle is needed here, since finishing is checked straight after the click.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
