/*
 * Drives a login screen that signs a user in with a typed email and password, or with branch
 * credentials held in the two fields' tags, then opens a trip screen chosen by the intent's
 * MODE_KEY extra. initServices builds the form and gives two WaitingButtons task objects whose
 * validate, onStart, doInBackground and onResult hooks hold the login and password-reset logic.
 * The login task's onResult hands its ApiResponse to handleLoginResult, whose finally block calls
 * updateFormState to re-enable what disableInputs turned off. onDestroy nulls the view fields, and
 * several callbacks check isFinishing or null before touching them.
 */
package com.velbevik.view.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.api.AccountApi;
import com.velbevik.core.MapActions;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.web.LoginDialogFragment;

/**
 * Acts as the LoginDialogFragment dismiss listener so that onLoginDismissed can reveal mainLayout,
 * which initServices leaves INVISIBLE.
 */
@SuppressLint("StaticFieldLeak")
public class BaseLoginActivity extends BaseMtripActivity implements LoginDialogFragment.LoginDismissListener {
	/**
	 * Its R.string.branch_key tag, when it reads 1, picks the expired-invitation message on status
	 * 201; updateFormState resets that tag to -1 after any non-200 result.
	 */
	protected WaitingButton validationButton;
	/**
	 * Email address or branch ID.
	 */
	protected EditTextMtrip emailField;
	/**
	 * The password or branch Key.
	 */
	protected EditTextMtrip couponField;
	protected WaitingButton forgotPasswordButton;
	protected View passwordLayout;
	protected View nameLayout;
	private View bookingRefLayout;
	/**
	 * Package-private so LayoutShowRunnable can make it visible after the slide-in animation.
	 */
	View mainLayout;

	/**
	 * Every event goes to the parent first; only action 21232331 also opens a mail composer
	 * through an ACTION_SENDTO intent with a mailto URI.
	 */
	@Override
	public final void handleDelayedEvent(int action, String key, Object data) {
		super.handleDelayedEvent(action, key, data);
		if (action == 21232331) {
			this.startActivity(new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "developer@travelapp.example", null)));
		}
	}

	@Override
	public final void onReady() {
		super.onReady();
	}

	@Override
	public final void handleBackPressed() {
		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 is the default when the extra is missing, so it matches neither mode below.
			int mode = intent.getIntExtra("MODE_KEY", -1);
			boolean voyageMode;
			if (mode == 48976) {
				Navigator.openLoadVoyage((Context) this, false);
				return;
			}
			if (mode == 48974686) {
				Navigator.openVoyage((Context) this);
				return;
			}
			// Reached only when mode is neither of the two values above; the dialog is then shown
			// instead of finishing when the check passes, and finish runs otherwise or when there
			// is no intent.
			voyageMode = intent.getIntExtra("MODE_KEY", -1) == 48976 || intent.getIntExtra("MODE_KEY", -1) == 48974686;
			if (!voyageMode && !AppUtils.isBlank("null")) {
				this.showDialogFragment();
				return;
			}
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		validationButton = null;
		couponField = null;
		emailField = null;
		forgotPasswordButton = null;
		passwordLayout = null;
		nameLayout = null;
		bookingRefLayout = null;
		mainLayout = null;
	}


	@Override
	public final void onLoginDismissed() {
		if (mainLayout != null) {
			mainLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected final void initServices(Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		AnalyticsLogger.logActivityView("Login");
		this.setContentView(R.layout.guide_mtrip_login);
		this.mainLayout = findViewById(R.id.layoutMainLL);
		Intent intent = getIntent();
		boolean voyageMode = intent != null && (intent.getIntExtra("MODE_KEY", -1) == 48976 || intent.getIntExtra("MODE_KEY", -1) == 48974686);

		bookingRefLayout = findViewById(R.id.booking_ref_login_ll);
		if (bookingRefLayout != null) {
			bookingRefLayout.setVisibility(View.GONE);
		}

		// Stays hidden until the slide-in animation ends, the blurred background is applied, or
		// the login dialog is dismissed.
		mainLayout.setVisibility(View.INVISIBLE);
		if (voyageMode || AppUtils.isBlank("null")) {
			// On KitKat or newer the layout slides in and LayoutShowRunnable shows it once the
			// animation's duration has elapsed; older versions show it when the background bitmap
			// is set.
			boolean animate = AndroidUtils.isKitKatOrNewer();
			if (animate) {
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
				mainLayout.startAnimation(animation);
				new Handler().postDelayed(new LayoutShowRunnable(this), animation.getDuration());
			}
			// Blurs the splash drawable in doInBackground and, in onPostExecute on the UI thread,
			// sets it as the bkgLoginIV background.
			new AsyncTask() {
				@Override
				protected final void onPostExecute(Object o) {
					Bitmap bitmap = (Bitmap) o;
					super.onPostExecute(bitmap);
					UiHelper.setBackgroundSafe(findViewById(R.id.bkgLoginIV), new BitmapDrawable(getResources(), bitmap));
					if (!animate) {
						mainLayout.setVisibility(View.VISIBLE);
					}

				}

				@Override
				protected final Object doInBackground(Object[] data) {
					return MapActions.blurBitmap(
							AndroidUtils.getBitmapFromResource(getResources(),
									R.drawable.mtrip_splash_screen),
							getApplicationContext());
				}

			}.execute(new Void[0]);
		}

		emailField = findViewById(R.id.nameET);
		couponField = findViewById(R.id.couponET);
		passwordLayout = findViewById(R.id.passwordLL);
		nameLayout = findViewById(R.id.nameLL);
		EditTextMtrip bookingIdField = findViewById(R.id.bookindIdET);

		View helpLabel = findViewById(R.id.helpITV);
		helpLabel.setVisibility(View.GONE);

		final View bookingNumberLL = findViewById(R.id.bookingNumberLL);
		bookingNumberLL.setVisibility(View.GONE);
		// In voyage mode the top toolbar appears and its back button routes through
		// handleBackPressed.
		if (voyageMode) {
			View ll = findViewById(R.id.toolBarTopLL);
			if (ll != null) {
				ll.setVisibility(View.VISIBLE);
				findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
			}
		}

		int requestedMode;
		if (intent != null) {
			requestedMode = intent.getIntExtra("MODE_KEY", -1);
		} else {
			requestedMode = -1;
		}
		// Final copy so the anonymous tasks can capture it; it is -1 when there is no intent.
		final int mode = requestedMode;
		
		validationButton = findViewById(R.id.waitingValidationBtn);
		forgotPasswordButton = findViewById(R.id.waitingForgotPasswordBtn);
		WaitingButton requestDetailsButton = findViewById(R.id.waitingRequestDetailsLoginBtn);
		WaitingButton registerButton = findViewById(R.id.waitingRegisterBtn);
		validationButton.setWaitingTask(new WaitingButton.WaitingTask() {

			/**
			 * Shows the matching message for the login result and finalizes the form state.
			 */
			@Override
			public final boolean onResult(Object data) {
				ApiResponse result = (ApiResponse) data;
				return handleLoginResult(result, mode);
			}

			@Override
			public final void onStart() {
				// Locks the form while the login runs; handleLoginResult's finally block unlocks
				// it through updateFormState.
				disableInputs();
			}

			@Override
			public final boolean validate() {
				return validateInputs();
			}

			@Override
			public final Object doInBackground() {
				Context context = getApplicationContext();
				ApiResponse result = new ApiResponse<>();
				// Branch login is chosen when either typed field is blank and both fields carry
				// tags, e.g. an email typed with an empty password still sends the tag values;
				// otherwise the typed texts are sent.
				if ((AppUtils.isBlank(emailField.getText().toString()) || AppUtils.isBlank(couponField.getText().toString()))
						&& emailField.getTag() != null && couponField.getTag() != null) {
					result.code = AccountApi.loginWithBranch(context, emailField.getTag().toString(), couponField.getTag().toString(),
							TripDao.getInstance(getApplicationContext()));
				} else {
					result.code = AccountApi.loginWithEmailPassword(context, emailField.getText().toString(), couponField.getText().toString(),
							TripDao.getInstance(getApplicationContext()));
				}
				// Only mode 44 needs the trip check, because handleLoginResult unboxes result.body
				// as a Boolean in that mode.
				if (mode == 44 && result.isSuccessful()) {
					result.body = Trip.hasTrips(TripDao.getInstance(getApplicationContext()));
				}
				return result;
			}
		});

		WaitingButton.WaitingTask forgotPasswordTask = new WaitingButton.WaitingTask() {

			@Override
			public final boolean onResult(Object result) {
				// Status 200 confirms the mail was sent to the typed email, 201 reports an account
				// error, -1 a connection failure, and any other value an unknown email; the result
				// is false in every case.
				final int status = (Integer) result;
				boolean b;
				if (!BaseLoginActivity.this.isFinishing()) {
					if (validationButton != null) validationButton.setEnabled(true);
					String email = emailField.getText().toString();
					if (status == 200) {
						Navigator.showOkMessageDialog(
								BaseLoginActivity.this,
								BaseLoginActivity.this.getString(R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING,
										new Object[]{email}));
					} else if (status == 201) {
						Navigator.showOkMessageDialog(
								BaseLoginActivity.this,
								BaseLoginActivity.this.getString(R.string.There_s_an_error_with_your_account__We_can_t_send_the_e_mail__));
					} else if (status != -1) {
						Navigator.showOkMessageDialog(
								BaseLoginActivity.this,
								BaseLoginActivity.this.getString(R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account,
										new Object[]{email}));
					} else {
						Navigator.showOkMessageDialog(
								BaseLoginActivity.this,
								BaseLoginActivity.this.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
										"developer@travelapp.example"));
					}
					b = false;
				} else {
					b = false;
				}
				return b;
			}

			@Override
			public final void onStart() {
				// Disabling the login button keeps a login from starting during the reset request;
				// onResult enables it again.
				if (BaseLoginActivity.this.validationButton != null) {
					validationButton.setEnabled(false);
				}
			}

			@Override
			public final boolean validate() {
				boolean valid;
				// A length check of at least two characters, with no email format check.
				if (emailField != null && emailField.getText().toString().length() >= 2) {
					valid = true;
				} else {
					showOkDialog(
							R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
					valid = false;
				}
				return valid;
			}

			@Override
			public final Object doInBackground() {
				return AccountApi.sendPasswordReset(emailField.getText().toString(), getApplicationContext());
			}

		};
		forgotPasswordButton.setWaitingTask(forgotPasswordTask);

		if (requestDetailsButton != null) requestDetailsButton.setVisibility(View.GONE);
		if (registerButton != null) registerButton.setVisibility(View.GONE);
		findViewById(R.id.skipLoginBtn).setVisibility(View.GONE);


        /* Restore information (if any stored) */
		final Context appContext = getApplicationContext();
		// Prefills the email of stored credentials so a returning user types only the password.
		if (AppPreferences.hasUserCredentials(appContext)) {
			emailField.setText(
					AppPreferences.getInstance(appContext).loadUser(appContext).getEmail(appContext));
		}

		EditorActionListener editorActionListener = new EditorActionListener(this);
		// The send action on the password field reaches EditorActionListener, which starts the
		// login task.
		couponField.setImeOptions(EditorInfo.IME_ACTION_SEND);
		couponField.setOnEditorActionListener(editorActionListener);
		if (!voyageMode && !AppUtils.isBlank("null")) {
			showDialogFragment();
		}
	}

	/**
	 * Disables forgot password, email field and password field.
	 */
	protected final void disableInputs() {
		forgotPasswordButton.setEnabled(false);
		emailField.setEnabled(false);
		couponField.setEnabled(false);
	}

	/**
	 * @return True if the login succeeded and the next screen was opened.
	 */
	protected final boolean handleLoginResult(final ApiResponse<Object> result, final int mode) {
		boolean done = false;
		// This early return sits before the try, so updateFormState does not run for a finishing
		// activity.
		if (isFinishing()) {
			return false;
		}
		try {
			Context context = getApplicationContext();
			final int status = result.code;
			// Both 200 and 220 count as success here, but updateFormState treats only 200 as
			// success and re-enables the form for 220.
			if (status == 200 || status == 220) {
				sendAnalyticsEvent("user", "login", "");
				// Only modes 48 and 44 open a next screen; any other mode returns false, though
				// the finally block still runs first.
				switch (mode) {
					case 48:
						Navigator.openLoadTripWithParent(this, getIntent());
						break;
					case 44:
						// Set by the login task's doInBackground only for mode 44; true opens the
						// trip editor, false the trip-loading screen.
						boolean tripsArePresent = (Boolean) result.body;
						if (tripsArePresent) {
							Navigator.openTripInEditMode(this, false);
						} else {
							Navigator.openLoadTripWithParent(this, getIntent());
						}
						break;
					default:
						return false;
				}
				done = true;
			} else {
				if (status == 201) {
					if ((validationButton.getTag(R.string.branch_key) != null) && Integer.valueOf(
							validationButton.getTag(R.string.branch_key)
									.toString()) == 1) {
						Navigator.showOkDialog(this,
								getString(R.string.The_invitation_link_has_expired___Please_access_the_app_by_using_the_email_and_password_located_in_the_invitation_email__),
								getString(R.string.Whoops__));
					} else {
						Navigator.showOkDialog(this,
								getString(R.string.Sorry__it_appears_the_password_you_entered_for_STRING_is_incorrect,
										new Object[]{emailField.getText().toString()}),
								getString(R.string.Whoops__));
					}
					done = false;
				} else {
					if (status == 203) {
						showMessagePair(R.string.Sorry__it_appears_the_email_address_you_entered_is_incorrect__,
								R.string.Whoops__);
						done = false;
					} else {
						if (status == 230) {
							showMessagePair(
									R.string.Please_enter_your_name_and_booking_ID_exactly_as_displayed_in_your_booking_confirmation__,
									R.string.The_information_entered_is_incorrect);
							done = false;
						} else {
							// 505 shows a settings dialog with a retry label and returns at once;
							// the finally block still runs.
							if (status == 505) {
								sendSettingsMessageDialogDelay(UiHelper.getSettingsLabel(context),
										getString(R.string.try_again),
										getString(R.string.You_are_not_connected_to_the_Internet),
										7);
								return false;
							}
							Navigator.showOkDialog(this,
									getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
											"developer@travelapp.example"),
									getString(R.string.Whoops__));
							done = false;
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception is reported and the value of done reached so far is returned, after the
			// finally block.
			AndroidUtils.reportException(e, false);
			return done;
		} finally {
			// Runs after every return in try and catch, and when the activity is finishing its
			// return false overrides them; e.g. status 200 in mode 48 yields true unless the
			// activity is finishing by then.
			if (updateFormState(result)) {
				return false;
			}
		}
		return done;
	}

	/**
	 * Finalize the form's state, setting things ready for the next task (as enable/disable buttons).
	 *
	 * @param result The result of the login-action. It could be a null object.
	 * @return true if activity is finishing, false otherwise.
	 */
	private boolean updateFormState(final ApiResponse<Object> result) {
		// Any result other than code 200, null included, resets the branch tag and re-shows and
		// re-enables the forgot-password button, password and name rows and both fields.
		boolean b;
		if (isFinishing()) {
			b = true;
		} else {
			if (result == null || result.code != 200) {
				validationButton.setTag(R.string.branch_key, -1);

				if (forgotPasswordButton != null) forgotPasswordButton.setVisibility(View.VISIBLE);
				if (forgotPasswordButton != null) forgotPasswordButton.setEnabled(true);
				if (passwordLayout != null) {
					passwordLayout.setVisibility(View.VISIBLE);
				}
				if (nameLayout != null) {
					nameLayout.setVisibility(View.VISIBLE);
				}
				if (emailField != null) emailField.setEnabled(true);
				if (couponField != null) couponField.setEnabled(true);
			}
			b = false;
		}

		return b;
	}

	/**
	 * Registers this activity as the dialog's dismiss listener, which is how mainLayout becomes
	 * visible again.
	 */
	private void showDialogFragment() {
		LoginDialogFragment.showLoginDialog(getSupportFragmentManager(), this);
	}

	protected final boolean validateInputs() {
		boolean result;
		boolean valid_fields = false;

		// A field passes when isValid holds or it carries a tag (branch credentials); only the
		// first failing field gets a dialog, and ensureConnected is asked only when both pass.
		if (!emailField.isValid() && emailField.getTag() == null) {
			showOkDialog(R.string.You_must_provide_a_valid_email_address_or_username);
		} else {
			if (!couponField.isValid() && couponField.getTag() == null) {
				showOkDialog(R.string.You_must_provide_a_valid_password);
			} else {
				// all is ok, lets validate net connection
				valid_fields = ensureConnected(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
			}
		}
		if (!valid_fields) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}

}
