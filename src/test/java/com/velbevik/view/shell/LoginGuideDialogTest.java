/*
 * Drives LoginGuideDialog shown from the catalogue activity. The login helper fills email and
 * password, presses sign-in and returns the dialog view. The tests then check the server's request
 * log and the screen. A refused login posts to the auth endpoint and shows an error toast with the
 * fields still enabled. A password shorter than eight characters sets a field error with no
 * request. The forgot-password button posts a reset request and confirms it in a dialog.
 */
package com.velbevik.view.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velbevik.view.component.EditTextMtrip;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.fragment.auth.guide.LoginGuideDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: signing in from the catalogue's login dialog; the stand-in server refuses every account. */
@RunWith(RobolectricTestRunner.class)
public class LoginGuideDialogTest extends ShellTest {

	static View login(final String email, final String password) throws Exception {
		final GuideIAMtripActivity activity = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
		LoginGuideDialog.show(activity.getSupportFragmentManager());
		activity.getSupportFragmentManager().executePendingTransactions();
		// This dialog is looked up by its class's getName, not its toString as the other dialogs
		// here are.
		final View view = activity.getSupportFragmentManager().findFragmentByTag(LoginGuideDialog.class.getName()).getView();
		((EditTextMtrip) view.findViewById(R.id.emailET)).setText(email);
		((EditTextMtrip) view.findViewById(R.id.passwordET)).setText(password);
		// Sign-in is pressed on every call, even with the empty password the reset test passes.
		view.findViewById(R.id.waitingSignInBtn).performClick();
		return view;
	}

	@Test
	public void refusedLoginShowsItsError() throws Exception {
		final View view = login("traveller@mail.example", "secret-password");
		// Waits until a toast exists, then reads the message from the toast's own view.
		settle(() -> ShadowToast.getLatestToast() != null);
		assertEquals(view.getContext().getString(R.string.An_error_has_occured__please_try_later), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.messageTV)).getText().toString());
		assertTrue(server.log.contains("POST accounts.example/api/v1/user/auth"));
		// The email field is enabled again after the failure, so the user can retry.
		assertTrue(view.findViewById(R.id.emailET).isEnabled());
	}

	@Test
	public void shortPasswordIsRefusedBeforeAnyRequest() throws Exception {
		// Clears the log first, so the check below sees only requests made by this login.
		server.log.clear();
		final View view = login("traveller@mail.example", "short");
		// The never-true condition means settle cannot stop early, so any request sent by the
		// click has had its chance to appear.
		settle(() -> false);
		// The error sits on the inner EditText of the EditTextMtrip, and its text is the
		// eight-character password message.
		assertEquals(view.getContext().getString(R.string.You_must_provide_a_valid_password_with_at_least_8_characters), ((EditTextMtrip) view.findViewById(R.id.passwordET)).getEditText().getError().toString());
		assertFalse(server.log.stream().anyMatch(l -> l.contains("/user/auth")));
	}

	@Test
	public void passwordResetIsSentAndConfirmed() throws Exception {
		final View view = login("traveller@mail.example", "");
		// The reset uses the email already typed, so the empty password plays no part.
		view.findViewById(R.id.waitingForgotPasswordBtn).performClick();
		// Waits until the latest dialog has the standard message view that the confirmation dialog
		// fills.
		settle(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
		assertTrue(server.log.contains("POST accounts.example/api/v1/user/request_user_password_reset"));
		final TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		// The expected text is the resource string with the typed email filled in.
		assertEquals(view.getContext().getString(R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING, "traveller@mail.example"), message.getText().toString());
	}
}
