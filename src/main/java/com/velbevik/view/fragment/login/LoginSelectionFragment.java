/*
 * Starts a Facebook login as soon as the view is created and turns the server's result code into a
 * listener callback or an error message. onCreate reads the mode values from the arguments and
 * sets the inherited pendingRequestCode to 309. onViewCreated hides the view and calls
 * shareToFacebook(309). The overridden shareFacebookLink handles code 309 by sending the access
 * token to AccountApi on a background task and passing the returned code to handleLoginResult.
 * onActivityCreated logs out an existing Facebook session whenever isLoggedIn reports one.
 */
package com.velbevik.view.fragment.login;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.facebook.login.LoginManager;
import com.velbevik.api.AccountApi;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.FacebookShareFragment;

/**
 * Fragment used to display the different login/registration options available.
 * 
 */
public final class LoginSelectionFragment extends FacebookShareFragment {
    /**
     * Interface to be implemented by container activity or fragment to be called back when the user
     * is successfully logged in.
     * 
     */
    public static interface LoginResultListener {
        /**
         * Method called back when the user is logged in.
         * 
         * @param mode login mode given in the arguments
         * @param facebookSessionMode facebook session mode given in the arguments
         * 
         */
        public void onLoginResult(int mode, int facebookSessionMode);
    }
    
    private int mode;
    private int facebookSession;
    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Bundle args = getArguments();
        if (args != null) {
            // Missing keys fall back to -1. The request code is set only when arguments exist.
            mode = args.getInt("MODE_KEY", -1);
            facebookSession = args.getInt("facebook-session", -1);
            pendingRequestCode = 309;
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if (isLoggedIn()) {
            LoginManager.getInstance().logOut();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected void shareFacebookLink(int requestCode) {
        // Only 309 starts the login API call; any other code just calls showDialog(93) before the
        // base implementation.
        if (requestCode == 309) {
            showDialog(93);
            
            new AsyncTask<Void, Void, Integer>() {
                
                @Override
                protected Integer doInBackground(Void... params) {
                    return loginWithFacebook();
                };
                
                @Override
                protected void onPostExecute(Integer result) {
                    // No UI work or callback happens once the activity is finishing.
                    if (!isActivityFinishing()) {
                        showDialog(93);
                        
                        // 200 and 208 are both treated as success, both here for the analytics
                        // event and in handleLoginResult.
                        if (result == 200
                                || result == 208) {
                            
                            ((BaseMtripActivity) getActivity())
                                    .sendAnalyticsEvent("Account",
                                            "Login", "Facebook", true);
                        }
                        
                        // Every result reaches this call. For example, the -1 returned on an
                        // exception falls to the default case and shows the authentication-failed
                        // message.
                        handleLoginResult(result);
                    }
                }
                
                /** Performs the facebook login API call. */
                private Integer loginWithFacebook() {
                    try {
                        return AccountApi.loginWithFacebook(
                                getActivity().getApplicationContext(), getAccessToken(), getDatabase());
                    }
                    catch (Exception exc) {
                        AndroidUtils.reportException(exc, false);
                    }
                    // -1 matches no case in handleLoginResult, so it is shown as a failed
                    // authentication.
                    return -1;
                }
                
            }.execute();
            
        }
        else {
            showDialog(93);
        }
        
        // The base implementation runs for every request code, after the task has been started.
        super.shareFacebookLink(requestCode);
    }

    /** Handle general login results. */
    protected int handleLoginResult(int result) {
        // Returns 0 on success and otherwise echoes the code, e.g. 205 shows the duplicate-email
        // message and returns 205.
        switch (result) {
        case 200:
        case 208:
            if (getParentFragment() instanceof LoginResultListener) {
                ((LoginResultListener) getParentFragment()).onLoginResult(mode,
                        facebookSession);
            }
            else
            if (getActivity() instanceof LoginResultListener) {
                ((LoginResultListener) getActivity()).onLoginResult(mode,
                        facebookSession);
            }
            
            // The listener is notified first, then the host is dismissed; when neither parent nor
            // activity listens, only the dismiss happens.
            dismissHost();
            return 0;
        case 203:
            ((BaseMtripActivity) getActivity())
                    .showMessagePair(R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect,
                            R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password);
        break;
        case 205:
            ((BaseMtripActivity) getActivity()).showMessagePair(
                    R.string.An_account_with_the_same_email_address_already_exists,
                    R.string.Please_provide_another_email_address);
        break;
        default:
            ((BaseMtripActivity) getActivity()).showMessagePair(
                    R.string.Authentication_failed,
                    R.string.Please_retry);
        }
        
        return result;
    }
    
    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_selection_fragment, container, false);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        view.findViewById(R.id.backBtn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
        });
        
        new DarkTypefaceSpan();
        
        view.findViewById(R.id.instruction1TV).setVisibility(View.GONE);
        
        // INVISIBLE rather than GONE, so the layout still takes its space while the login runs.
        view.setVisibility(View.INVISIBLE);
        
        // The same 309 code is set as pendingRequestCode in onCreate and recognized in
        // shareFacebookLink.
        shareToFacebook(309);
        
    }
    
    /** Simple dark {@link TypefaceSpan}. */
    private class DarkTypefaceSpan extends TypefaceSpan {
        public DarkTypefaceSpan() {
            super("");
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            applyDarkColor(ds);
        }
        @Override
        public void updateMeasureState(TextPaint paint) {
            applyDarkColor(paint);
        }
        /**
         * Both draw and measure states go through here, so text using this span is drawn in
         * darkGreyColor. getActivity() is dereferenced, so the fragment must be attached when the
         * span is drawn.
         */
        private void applyDarkColor(Paint paint) {
            paint.setColor(AndroidUtils.getColorCompat(
                            getActivity().getApplicationContext(), R.color.darkGreyColor));
        }
    }
    
}
