/*
 * Types a message in PostCardActivity, presses send and inspects the chooser intent it starts. The
 * wrapped send intent must have an image MIME type and carry the typed text. AsyncTasks run inline
 * and the main looper is idled, so the send work completes before the intent is read.
 */
package com.velbevik.view.postcard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.aruba.guide.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PostCardActivityTest {

	@Before
	public void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void sendOffersTheMessageToTheAppsThatTakeAnImage() {
		final PostCardActivity activity = Robolectric.buildActivity(PostCardActivity.class,
				new Intent().putExtra("ID_POI_KEY", -1).putExtra("MODE_KEY", "MORE_PICTURE")).setup().get();
		((EditText) activity.findViewById(R.id.messageET)).setText("Greetings from Aruba");
		// The click may hand work to an AsyncTask, which the inline executor runs at once.
		activity.findViewById(R.id.sendBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The activity starts a chooser rather than the send intent itself, so the send intent is
		// unwrapped from the chooser's EXTRA_INTENT.
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", send.getType());
		assertEquals("Greetings from Aruba", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
