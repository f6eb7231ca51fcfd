/*
 * Shows a full-screen guide sign-in dialog in which the user types an email and password. These
 * are validated, and a login request runs in the background through a WaitingButton task. On a 200
 * reply the login body, user id and auth token go into secure preferences, and a second call
 * fetches the user's guides and stores them before handing off to Navigator.checkMapDownload. A
 * second button requests a password reset for the typed email, and each button disables the other
 * while its request is pending. A blurred splash image is built off the main thread for the
 * background, and cancelling the dialog finishes the host activity.
 */
package com.velbevik.view.fragment.auth.guide;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.MtripApplication;
import com.velbevik.Navigator;
import com.velbevik.api.UserApi;
import com.velbevik.core.MapActions;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.BaseLocationFragment;
import com.velbevik.view.fragment.dialog.RegisterGuideFragment;
import com.velbevik.view.web.WebViewHelper;

import org.json.JSONObject;

/**
 * login relative to a guide
 */
public class LoginGuideDialog extends BaseLocationFragment {
	
	/**
	 * instantiates and shows
	 */
	public static void show(FragmentManager fm) {
		// The class name serves as both the removal tag and the show tag, so a repeated call
		// replaces any copy already shown instead of stacking a second one.
		BaseDialogFragment.removeExistingDialog(fm, LoginGuideDialog.class.getName());
		LoginGuideDialog dialogFragment = new LoginGuideDialog();
		dialogFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		dialogFragment.setArguments(new Bundle());
		dialogFragment.show(fm, LoginGuideDialog.class.getName());
	}
	
	@Override
	public boolean isLocationAllowed() {
		// Tells the location base class that this screen does not use location, which is why
		// onLocationResult below does nothing.
		return false;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Only a cancel (back press or outside tap) reaches here; the dismiss() calls in
		// openRegister and the -504 path do not, so they leave the activity running.
		super.onCancel(dialog);
		// finishing activity just by canceling dialog
		getActivity().finish();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final View layoutMainLL = getView().findViewById(R.id.layoutMainLL);
		// The form starts hidden so it does not flash in place before the slide animation or the
		// background image is ready.
		layoutMainLL.setVisibility(View.INVISIBLE);
		// On KitKat or newer the form slides in and is made visible once the animation's duration
		// has passed; on older versions it stays hidden until onPostExecute sets the background.
		final boolean animate = AndroidUtils.isKitKatOrNewer();
		if(animate) {
			final Animation bottomDown = AnimationUtils.loadAnimation(getContext(),
					R.anim.bottom_down);
			layoutMainLL.startAnimation(bottomDown);
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					layoutMainLL.setVisibility(View.VISIBLE);
				}
			}, bottomDown.getDuration());
		}
		// Decodes and blurs the splash bitmap off the UI thread; the untyped task passes the
		// bitmap back as an Object that onPostExecute casts.
		new AsyncTask() {
			
			@Override
			protected Object doInBackground(Object... params) {
				final Bitmap bkg = AndroidUtils.getBitmapFromResource(getResources(),
						R.drawable.mtrip_splash_screen);
				final Bitmap blurBitmap = MapActions.blurBitmap(bkg, getContext());
				return blurBitmap;
			}

			@Override
			protected void onPostExecute(Object result) {
				final Bitmap blurBitmap = (Bitmap) result;
				super.onPostExecute(blurBitmap);
				// The blur can finish after the user has left, so the activity and view are
				// checked before either is touched.
				final boolean isActivityGone = isActivityGone();
				if(!isActivityGone) {
					if (blurBitmap != null && getView() != null) {
						UiHelper.setBackgroundSafe(
								getView().findViewById(R.id.bkgLoginIV),
								new BitmapDrawable(getResources(), blurBitmap));
					}
					// Without the animation this is the only place the form becomes visible, even
					// when the blur returned null.
					if(!animate) {
						layoutMainLL.setVisibility(View.VISIBLE);
					}
				}
			}
		}.execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Resize mode shrinks the window when the keyboard opens, so the email and password fields
		// stay reachable instead of being covered.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return inflater.inflate(R.layout.dialog_luxe_login_guide, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final EditTextMtrip emailET = (EditTextMtrip) view.findViewById(R.id.emailET);
		final EditTextMtrip passwordET = (EditTextMtrip) view.findViewById(R.id.passwordET);
		final TextView forgotPwdBtn = (TextView) view.findViewById(R.id.forgotPwdBtn);
		// The label is wrapped in underline markup and turned into a Spanned so it reads as a
		// link.
		final String underlineForgotPwdBtn = WebViewHelper.underline(getString(R.string.Forgot_password));
		forgotPwdBtn.setText(AndroidUtils.htmlToSpanned(underlineForgotPwdBtn));
		final View registerBtn = view.findViewById(R.id.registerBtn);
		registerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openRegister();
			}

		});
		final WaitingButton forgotPasswordBtn = (WaitingButton) view.findViewById(R.id.waitingForgotPasswordBtn);
		final WaitingButton signInBtn = (WaitingButton) view.findViewById(R.id.waitingSignInBtn);
		signInBtn.setWaitingTask(new WaitingButton.WaitingTask<ApiResponse<String>>() {

			@Override
			public boolean validate() {
				((BaseMtripActivity) getActivity()).sendAnalyticsEvent("Container", "Sign In", "Sign In");
				// An empty email makes valid false, while a badly formed one returns false at
				// once; the password is checked only after the email passes.
				boolean valid = emailET.isNotEmpty();
				if (!valid) {
					emailET.setError(getString(R.string.Please_enter_a_valid_email));
				} else if (!AndroidUtils.isEmailValid(emailET.getText().toString())) {
					emailET.setError(getString(R.string.Please_enter_a_valid_email));
					return false;
				} else {
					valid = passwordET.isNotEmpty();
					if (!valid) {
						passwordET.setError(getString(R.string.Please_fill_every_fields));
					} else if (passwordET.getText().toString().length() < 8) {
						passwordET.setError(getString(R.string.You_must_provide_a_valid_password_with_at_least_8_characters));
						return false;
					} else if (!((BaseMtripActivity) getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in)) {
						valid = false;
					}
				}
				return valid;
			}

			@Override
			public ApiResponse<String> doInBackground() {
				return requestLogin();
			}

			// Returns the login response or the guides response, with the server message moved
			// into body on failure; any exception is reported and null is returned, which onResult
			// treats as failure.
			private ApiResponse<String> requestLogin() {
				ApiResponse<String> responseObject = null;
				try {
					Context context = getContext();
					AppPreferences appPreferences = ((BaseMtripActivity) getActivity()).getPreferences();
					// Clears the stored body, id, token and guides first, so a failed attempt
					// leaves nothing from an earlier session behind.
					appPreferences.removeKeys(
							"MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER",
							"MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2",
							"MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY",
							"MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest");
					responseObject = UserApi.logIn(emailET.getText().toString(),
							passwordET.getText().toString(), context);

					// A blank body skips all parsing and the raw response goes straight to
					// onResult.
					if (responseObject != null && responseObject.body != null
							&& !AppUtils.isBlank(responseObject.body)) {
						int status = responseObject.code;
						if (status == 200) {
							// On success the whole login body is kept before auth_data is parsed
							// out of it.
							appPreferences.putSecureString(
									"MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest",
									responseObject.body);
							JSONObject jsonObject = new JSONObject(responseObject.body)
									.optJSONObject("auth_data");

							final String uuid = jsonObject.optString("uuid");
							// Setting the tracker user id has its own try, so a failure there is
							// reported without aborting the login.
							try {
								if (!AppUtils.isBlank(uuid)) {
									((MtripApplication) getActivity().getApplication()).getDefaultTracker().set(
											"&uid", uuid);
								}
							} catch (Exception e) {
								AndroidUtils.reportException(e, false);
							}

							appPreferences.putSecureString(
									"MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER",
									uuid);
							final String userAuthToken = jsonObject.optString("user_auth_token");
							appPreferences
									.putSecureString(
											"MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2",
											userAuthToken);

							// The guides response replaces the login response, so from here on
							// onResult sees the guides call's code and body.
							responseObject = UserApi.fetchGuides(userAuthToken, uuid, context);
							if (responseObject == null || responseObject.body == null) {
								// -504 marks a guides reply with no body; onResult shows the
								// generic error and then dismisses the dialog for this code.
								responseObject.code = -504;
							} else {
								final JSONObject obj = new JSONObject(responseObject.body);
								// status is always 200 on this path, so only a 200 from the guides
								// call counts; the guides array is stored as its JSON text.
								if (responseObject.code == status) {
									appPreferences.putSecureString(
											"MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY",
											obj.optJSONArray("guides").toString());
								} else {
									JSONObject jsonObjectResult = obj.optJSONObject("result");
									if (jsonObjectResult != null) {
										responseObject.body = jsonObjectResult.optString("message");
									}
									// For example, a 401 from the guides call with a result
									// message leaves that message in body and sets code to -500,
									// so onResult reports failure and shows the message.
									responseObject.code = -500;
								}
							}
						} else {
							// On a non-200 login the HTTP code is kept and body is replaced by the
							// server's result message, which onResult then shows.
							JSONObject jsonObject = new JSONObject(responseObject.body);
							JSONObject jsonObjectResult = jsonObject.optJSONObject("result");
							responseObject.body = jsonObjectResult.optString("message");
						}
					}
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
					return null;
				}
				return responseObject;
			}

			@Override
			public boolean onResult(ApiResponse<String> result) {
				// After the activity is gone, nothing here touches the UI.
				final boolean isGone = isActivityGone();
				if (isGone) {
					return false;
				}
				try {
					// Only a 200 code counts as success; null, -500, -504 and any server error
					// code go to the failure branch.
					boolean succes = result != null && result.code == 200;
					if (succes) {
						((BaseMtripActivity) getActivity()).sendAnalyticsEvent(
								"Container",
								"Sign In Pass",
								"Sign In");
						// On success control passes to the map download check, and the dialog is
						// left for that flow to replace.
						Navigator.checkMapDownload((BaseMtripActivity) getActivity(), true);

					} else {
						((BaseMtripActivity) getActivity()).sendAnalyticsEvent(
								"Container",
								"Sign In Fail",
								"Sign In");
						// A server message is preferred; the generic error is shown only when the
						// device is still connected.
						if (result != null && !AppUtils.isBlank(result.body)) {
							TripUtils.showErrorMessage(getActivity(), result.body);
						} else if (((BaseMtripActivity) getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
							TripUtils.showErrorResource(getActivity(),
									R.string.An_error_has_occured__please_try_later);
							if (result != null && result.code == -504) {
								LoginGuideDialog.this.dismiss();
							}
						}

					}
				} catch (Exception e) {
					AndroidUtils.reportException(e, isGone);
				} finally {
					// Re-enables the controls that onStart disabled, whatever the outcome, unless
					// the activity has gone away meanwhile.
					if (!isActivityGone()) {
						forgotPasswordBtn.setEnabled(true);
						passwordET.setEnabled(true);
						emailET.setEnabled(true);
						registerBtn.setEnabled(true);
					}
				}
				return false;
			}

			@Override
			public void onStart() {
				forgotPasswordBtn.setEnabled(false);
				registerBtn.setEnabled(false);
				passwordET.setEnabled(false);
				emailET.setEnabled(false);
			}
		});
		forgotPasswordBtn.setWaitingTask(new WaitingButton.WaitingTask<ApiResponse<String>>() {

			@Override
			public boolean validate() {
				((BaseMtripActivity) getActivity()).sendAnalyticsEvent("Container", "Forgot Password",
						"Sign In");
				isTestMode();
				boolean valid = emailET.isNotEmpty();
				if (!valid) {
					emailET.setError(getString(R.string.Please_enter_a_valid_email));
				} else if (!AndroidUtils.isEmailValid(emailET.getText().toString())) {
					emailET.setError(getString(R.string.Please_enter_a_valid_email));
					return false;
				}
				return valid;
			}

			@Override
			public ApiResponse<String> doInBackground() {
				isTestMode();
				// The reset request uses the email exactly as typed, which validate has already
				// checked for format.
				return UserApi.requestPasswordReset(emailET.getText().toString(), getContext());
			}

			@Override
			public boolean onResult(ApiResponse<String> result) {
				// Sign-in was disabled in onStart so both requests cannot run at once; it is
				// re-enabled here for every result.
				signInBtn.setEnabled(true);
				// A -1000 code shows the server message only when one is present; otherwise
				// nothing is shown.
				if (result != null && result.code == -1000) {
					if (!AppUtils.isBlank(result.body)) {
						TripUtils.showErrorMessage(getActivity(), result.body);
					}
				} else {
					final String emailAddress = emailET.getText().toString();
					// A 200 confirms that the email was sent, naming the address the user typed.
					if (result.code == 200) {
						Navigator.showOkMessageDialog(
								(BaseMtripActivity) getActivity(),
								getString(
										R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING,
										emailAddress));
					} else {
						// Any other code shows the server message, or a connection-failure dialog
						// with a support contact filled in when the body is blank.
						boolean isBlankErrorMesage = AppUtils.isBlank(result.body);
						if (!isBlankErrorMesage) {
							TripUtils.showErrorMessage(getActivity(), result.body);
						} else {
							Navigator
									.showOkMessageDialog(
											(BaseMtripActivity) getActivity(),
											getString(
													R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
													"support@app.example"));
						}
					}
				}
				return false;
			}

			@Override
			public void onStart() {
				signInBtn.setEnabled(false);
			}

		});
	}
	
	private void openRegister() {
		((BaseMtripActivity) getActivity()).sendAnalyticsEvent("Container", "Create Profile", "Sign In");
		// Opens registration first and then dismisses this dialog; dismiss does not go through
		// onCancel, so the activity stays open for the registration screen.
		RegisterGuideFragment.show(getActivity().getSupportFragmentManager());
		dismiss();
	}
	
	private static boolean isTestMode() {
		return false;
	}
	
	@Override
	public void onLocationResult(int id, int statusCode, Location location) {
		// default impl
	}
	
}
